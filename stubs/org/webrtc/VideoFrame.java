// Stand-in for WebRTC's VideoFrame (pixel buffers are native): a plain frame.
package org.webrtc;

public class VideoFrame {
}
