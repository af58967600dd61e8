/*
 * Orders call participants for display: ParticipantComparator ranks them, and pickParticipant
 * takes one with a matching video orientation out of a list. Both read participant details only
 * through GalvoliaParticipantSortListener, so list entries can be any object the listener can map.
 */
package com.galvolia.calls.api;

import java.util.ArrayList;
import java.util.Comparator;

public final class ParticipantSorter {

    /**
     * Removes and returns the first non-null entry whose video orientation matches. With portrait
     * true it needs isVideoLandscape() to be false, and with portrait false it needs true. Returns
     * null when nothing matches, leaving the list unchanged.
     */
    static Object pickParticipant(GalvoliaCall.GalvoliaParticipantSortListener sortListener, ArrayList<?> list, boolean portrait) {
        int i = 0;
        for (i = 0; i < list.size(); i++) {
            Object object = list.get(i);
            if (null == object) continue;

            GalvoliaCall.GalvoliaParticipant participant = sortListener.ParticipantSort_onGetParticipant(object);
            if (!(participant.isVideoLandscape() ^ portrait)) continue;

            list.remove(i);
            return object;
        }

        return null;
    }

    public static final class ParticipantComparator implements Comparator<Object> {

        private GalvoliaCall.GalvoliaParticipantSortListener sortListener = null;

        ParticipantComparator(GalvoliaCall.GalvoliaParticipantSortListener sortListener) {
            this.sortListener = sortListener;
        }

        @Override
        public int compare(Object one, Object two) {

            GalvoliaCall.GalvoliaParticipant participant1 = sortListener.ParticipantSort_onGetParticipant(one);
            GalvoliaCall.GalvoliaParticipant participant2 = sortListener.ParticipantSort_onGetParticipant(two);

            // Sort keys in order: everyone else before the local participant, then the most recent
            // talk timestamp first, then video before no video, then name in ascending order.
            if (!participant1.isMe() && participant2.isMe()) return -1;
            if (participant1.isMe() && !participant2.isMe()) return 1;

            if (participant1.getTalkTimestamp() > participant2.getTalkTimestamp()) return -1;
            if (participant1.getTalkTimestamp() < participant2.getTalkTimestamp()) return 1;

            // participants with video come first
            if (participant1.hasVideo() && !participant2.hasVideo()) return -1;
            if (!participant1.hasVideo() && participant2.hasVideo()) return 1;

            return participant1.getName().compareTo(participant2.getName());
        }
    }

}
