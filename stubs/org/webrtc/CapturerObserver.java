// Stand-in for WebRTC's CapturerObserver (a capturer's frames go to it; none are made here).
package org.webrtc;

public interface CapturerObserver {
}
