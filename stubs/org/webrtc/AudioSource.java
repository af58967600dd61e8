// Stand-in for WebRTC's AudioSource (the microphone is native): a plain handle.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
