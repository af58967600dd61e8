// Stand-in for WebRTC's PeerConnection (ICE, DTLS and RTP are native): keeps the tracks (sent and received),
// descriptions and remote candidates, writes SDP naming its tracks, reads the remote SDP's tracks, and reports through
// its observer at once. ICE is CONNECTED while both descriptions are set, DISCONNECTED when the remote
// side withdraws its last candidate.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PeerConnection {
    public enum IceConnectionState { CONNECTED, DISCONNECTED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    private static int nextPort = 50000;
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final Set<String> remoteTrackIds = new HashSet<>();
    private SessionDescription localDescription, remoteDescription;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Only the first stream id is kept, while WebRTC's sender keeps every stream id it is given.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds.get(0));
        senders.add(sender);
        return sender;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers);
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        // onCreateSuccess runs at once on the caller's thread, while WebRTC calls the SdpObserver
        // later from its signaling thread.
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeSdp()));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        // This answers even when no remote offer has been set, while WebRTC's createAnswer fails
        // unless an offer is the remote description.
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, writeSdp()));
    }

    // One m-line per sender: "m=<kind> ...", "a=mid:<index>", "a=msid:<streamId> <trackId>".
    private String writeSdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < senders.size(); i++) {
            RtpSender sender = senders.get(i);
            sdp.append("m=").append(sender.track().kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("a=mid:").append(i).append("\r\n")
                    .append("a=msid:").append(sender.streamId).append(' ').append(sender.track().id()).append("\r\n");
        }
        return sdp.toString();
    }

    // The first local description gathers one host candidate.
    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        boolean first = localDescription == null;
        localDescription = sdp;
        observer.onSetSuccess();
        if (first) {
            // The one candidate is reported before this method returns, while WebRTC gathers its
            // candidates asynchronously, often several of them.
            this.observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + nextPort++ + " typ host"));
        }
        checkConnected();
    }

    // Each track the SDP names for the first time arrives through Observer.onTrack.
    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        // Any text is accepted as SDP, while WebRTC rejects a malformed remote description.
        remoteDescription = sdp;
        String kind = "";
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                if (ids.length == 2 && remoteTrackIds.add(ids[1])) {
                    MediaStreamTrack track = kind.equals("video") ? new VideoTrack(ids[1]) : new AudioTrack(ids[1]);
                    RtpReceiver receiver = new RtpReceiver(track);
                    receivers.add(receiver);
                    this.observer.onTrack(new RtpTransceiver(receiver));
                }
            }
        }
        observer.onSetSuccess();
        checkConnected();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) return false;
        remoteCandidates.add(candidate);
        checkConnected();
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        remoteCandidates.removeAll(Arrays.asList(candidates));
        // Here the link drops only when the remote candidate list empties, while in WebRTC
        // DISCONNECTED follows failed connectivity checks.
        if (connected && remoteCandidates.isEmpty()) {
            connected = false;
            observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        }
        return true;
    }

    private void checkConnected() {
        // Two set descriptions are enough to count as connected here, while WebRTC connects only
        // after ICE checks succeed between the two sides' candidates.
        if (connected || localDescription == null || remoteDescription == null) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /**
     * This frees nothing and tells the observer nothing, while WebRTC's dispose() closes the
     * connection and frees its native objects.
     */
    public void dispose() {
    }
}
