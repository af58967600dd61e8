package com.galvolia.calls.api;

import org.webrtc.PeerConnection;

/**
 * PeerConnectionWrapper wraps WebRTC's PeerConnection and keeps track of
 * its state.
 */
public final class PeerConnectionWrapper {

    final PeerConnection peerConnection;

    /**
     * Every wrapper starts in audio mode.
     */
    int state = Mode.MODE_AUDIO;

    /** Constants for the mode of a wrapper. */
    static final class Mode {
        public static final int MODE_AUDIO  = 1;
        public static final int MODE_VIDEO  = 2;
        /**
         * Modes are 1 to 3, listed in MODES.
         */
        public static final int MODE_SCREEN = 3;

        private static final int[] MODES = new int[]{MODE_AUDIO, MODE_VIDEO, MODE_SCREEN};

        protected Mode() {
        }
    }

    public PeerConnectionWrapper(PeerConnection peerConnection) {
        // Fails at construction so that peerConnection is never null afterwards.
        if (peerConnection == null) {
            throw new NullPointerException("The peer connection is null.");
        }

        this.peerConnection = peerConnection;
    }
}
