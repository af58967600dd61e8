// Stand-in for WebRTC's RendererCommon (only the renderer events type is named).
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }
}
