// Stand-in for WebRTC's MediaConstraints: no constraints are read here.
package org.webrtc;

public class MediaConstraints {
}
