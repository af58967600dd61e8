// Stand-in for WebRTC's RtpSender: keeps its track, stream and parameters.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;
    final String streamId;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track, String streamId) {
        this.track = track;
        this.streamId = streamId;
    }

    public MediaStreamTrack track() {
        return track;
    }

    /**
     * This returns the held object itself, while WebRTC returns a fresh copy on each call.
     */
    public RtpParameters getParameters() {
        return parameters;
    }

    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
