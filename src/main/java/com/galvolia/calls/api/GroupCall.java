/*
 * Keeps the participants of one group call in two maps, publishers and subscribers, and turns the
 * native conference callbacks it receives as a Galvolia listener into updates of those maps and
 * calls on a weakly held GroupCallListener. join must come first: it registers the object with
 * Galvolia, takes audio focus, routes audio to the speaker and starts the call. leave undoes this,
 * hangs up and releases every publisher, and sets groupCallId to 0, after which all callbacks are
 * ignored. sort is separate from the call state and computes a tiled layout of participant views.
 */
package com.galvolia.calls.api;

import android.content.Context;
import android.media.MediaPlayer;

import com.galvolia.api.Galvolia;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class GroupCall implements Galvolia.ConfListener, GalvoliaCall.GalvoliaGroupCall {
    /**
     * Both maps use participantKey; publishers made by createPublisher are stored under session 0.
     */
    private HashMap<Long, GroupParticipant> publishers = new HashMap();
    private HashMap<Long, GroupParticipant> subscribers = new HashMap();
    /**
     * Once set, a cleared reference makes the next participant event call leave.
     */
    private WeakReference<GalvoliaCall.GroupCallListener> groupCallListener = null;
    /**
     * Zero means no active call; callbacks return at once and join does nothing apart from storing
     * the listener.
     */
    private long groupCallId = 0;
    GalvoliaCallActivity activity = null;
    private AudioFocusManager.AudioFocusRequest audioFocus = null;
    private AudioDeviceManager audioDevice = null;
    private boolean joined = false;
    GroupParticipant pendingParticipant = null;
    private MediaPlayer inCallPlayer = null;

    protected GroupCall(GalvoliaCallActivity activity, long groupid) {
        this.activity = activity;
        groupCallId = groupid;

    }

    private GroupParticipant getParticipant(long sessionId, long uid, boolean publisher) {
        if(publisher)
            return getPublisher(sessionId, uid);

        return subscribers.get(participantKey(sessionId, uid));
    }

    /**
     * Packs uid into the high 32 bits and session into the low bits, e.g. uid 3, session 5 gives
     * (3 << 32) | 5 = 12884901893. Pairs stay distinct only while session is non-negative and
     * below 2^32, because a negative session's sign bits are ORed over the uid.
     */
    private static Long participantKey(long session, long uid) {
        long k = uid;
        k <<=32;
        k |= session;
        return new Long(k);
    }

    private void putParticipant(long sessionId, long uid, boolean publisher, GroupParticipant p) {
        HashMap<Long, GroupParticipant> h = (publisher)?publishers:subscribers;

        h.put(participantKey(sessionId, uid), p);
    }

    private GroupParticipant getPublisher(long sessionId, long uid) {
        return publishers.get(participantKey(sessionId, uid));
    }

    @Override
    public final void Galvolia_onConfCall(long groupId, long uid, int len, long ts, int flag, long id, long sessionId, String to,
                                  String type, int prebuf) {
        // Zero before a real call id is given and after leave, so late native events are dropped.
        if (0 == groupCallId)
            return;

        // Media events go only to publishers. The key uses groupId in the session slot, the same
        // as Galvolia_onConfParitcipant.
        GroupParticipant p = getPublisher(groupId, uid);
        if (null == p)
            return;

        p.onConfCall(len, ts, flag, sessionId, to, type, prebuf);
    }

    @Override
    public final void Galvolia_onConfParitcipant(long groupid, long uid, String fn, String token, long flags, long ts) {
        if (0 == groupCallId)
            return;

        // Bit 0x100 chooses the publisher map and bit 0x1 tells a join from a departure; e.g.
        // flags 0x101 is a publisher joining and 0x100 a publisher leaving.
        boolean publishing = ((0x100L & flags) > 0);
        boolean joining = ((1L & flags) > 0);
        boolean newPublisher = false;
        boolean gotPublished = false;


        GroupParticipant p = getParticipant(groupid, uid, publishing);

        // A departure of an unknown participant has nothing to remove or report.
        if (!joining && null == p)
            return;

        if (joining) {
            // A new participant is stored before the listener hears of it, so later onConfCall
            // events for the same groupid and uid can find it.
            if (null == p) {
                p = new GroupParticipant(groupid, uid, publishing, fn, token, ts);
                p.groupCall = this;
                putParticipant(groupid, uid, publishing, p);

                newPublisher = true;
            } else {
                // already known, listener is not notified again
                gotPublished = true;
            }

            p.updateFlags(flags, ts);
            if (gotPublished)
                return;
        } else {
            // Publishers get onRemoved before being dropped from the map; subscribers are removed
            // without it, but p still holds the removed object for the listener.
            if (publishing) {
                p = getPublisher(groupid, uid);
                if (p != null)
                    p.onRemoved();
            }

            HashMap<Long, GroupParticipant> h = (publishing)?publishers:subscribers;
            h.remove(participantKey(groupid, uid));
        }

        // A listener that was set but has since been collected ends the call; if join was never
        // called, no listener is notified.
        GalvoliaCall.GroupCallListener gl = null;
        if (null != groupCallListener) {
            gl = groupCallListener.get();
            if (null == gl) {
                leave();
                return;
            }
        }

        if (null == gl)
            return;

        // newPublisher is true for both kinds of new joins and false for departures, so it also
        // marks new subscribers.
        if (publishing) {
            gl.GalvoliaGroupcall_OnPublisher(p, newPublisher);
        } else {
            gl.GalvoliaGroupcall_OnSubscriber(p, newPublisher);
        }
    }

    /**
     * The native hangup is always sent, but only a local publisher (session 0) leaves the map
     * here; others stay until a departure callback removes them.
     */
    protected final void hangupParticipant(GroupParticipant p) {
        Galvolia.groupcall_hangup(p.sessionId, p.userId);
        if(0 != p.sessionId)
            return;

        if(null == getPublisher(0, p.userId))
            return;

        publishers.remove(participantKey(0, p.userId));
    }

    @Override
    public final GalvoliaCall.GalvoliaParticipant createPublisher(long uid) {

        // At most one local publisher per uid; a second request returns null and sends nothing to
        // the native side.
        if(null != getPublisher(0, uid))
            return null;

        GroupParticipant p = new GroupParticipant(0, uid, true, "", "", 7L);
        p.groupCall = this;
        putParticipant(0, uid, true, p);

        Galvolia.groupcall_create_participant(uid, 7L);
        return p;
    }

    @Override
    public final void join(GalvoliaCall.GroupCallListener l) {
        // The listener is replaced even when already joined, so calling join again only swaps the
        // listener.
        groupCallListener = new WeakReference(l);
        if (joined || 0 == groupCallId)
            return;

        joined = true;
        Galvolia.addListener(this);
        audioFocus = AudioFocusManager.requestFocus(activity);
        audioDevice = AudioDeviceManager.create(CallContextProvider.getContext(), true, false);
        audioDevice.selectAudioDevice(GalvoliaCall.AudioDevice.SPEAKER);
        // Device changes are received but not acted on; the speaker choice above stays.
        audioDevice.start(new AudioDeviceManager.AudioDeviceListener() {
            @Override
            public void onAudioDeviceChanged(GalvoliaCall.AudioDevice device, Set<GalvoliaCall.AudioDevice> availableAudioDevices) {
            }
        });

        Galvolia.groupcall_start(groupCallId);
    }

    @Override
    public final void leave() {
        // Does nothing unless join got past its guard.
        if (!joined)
            return;

        Galvolia.groupcall_stop(groupCallId);

        // Publishers are copied into an array first, so the loop does not walk the HashMap while
        // hangup and release run; its five spare slots stay empty. Subscribers are only cleared,
        // not hung up.
        GroupParticipant pp[] = new GroupParticipant[5 + publishers.size()];
        Set<Map.Entry<Long, GroupParticipant>> set = publishers.entrySet();
        Iterator<Map.Entry<Long, GroupParticipant>> iterator = set.iterator();
        int n = 0;
        while(iterator.hasNext()) {
            Map.Entry<Long, GroupParticipant> mentry = iterator.next();
            pp[n] = mentry.getValue();
            n++;
        }

        for(int i=0; i<n; i++) {
            pp[i].hangup();
            pp[i].release();
        }

        // From here on callbacks and join return early.
        groupCallId = 0;
        publishers.clear();
        subscribers.clear();

        groupCallListener = null;
        stopInCallSound();
        if (null != audioDevice)
        {
            audioDevice.stop();
            audioDevice = null;
        }

        AudioFocusManager.abandonFocus(audioFocus);
        CallContextProvider.getInstance().groupCall = null;
    }

    @Override
    public final void setAudioDevice(GalvoliaCall.AudioDevice device, boolean userActionAudioDistchange) {
    }


    @Override
    public final void playInCallSound(Context context, int resId, boolean loop) {
        // Only one in-call sound plays at a time; a running one is stopped and released first.
        if (null != inCallPlayer) {
            stopInCallSound();
        }
        inCallPlayer = RingtonePlayer.playRawResource(context, resId, loop);
    }

    @Override
    public final void stopInCallSound() {
        if (null != inCallPlayer) {
            inCallPlayer.stop();
            inCallPlayer.release();
            inCallPlayer = null;
        }
    }

    /* Participant  sorting */

    @Override
    public final ArrayList<?> sort(GalvoliaCall.GalvoliaParticipantSortListener listener, ArrayList<?> participants, float vw, float vh, int width, int height, GalvoliaCall.GalvoliaParticipantSortParams params) {

        // Null params fall back to the default parameters.
        if(null == params)
            params = new GalvoliaCall.GalvoliaParticipantSortParams();

        // Sorting a copy leaves the caller's list unchanged.
        ArrayList<?> input = new ArrayList(participants);

        Collections.sort(input, new ParticipantSorter.ParticipantComparator(listener));

        int n = input.size();

        int nV = 0;
        int nH = 0;
        float mhar = 0;
        float mvar = 0;

        Object o;
        GalvoliaCall.GalvoliaParticipant p;

        // Counts landscape (nH) and portrait (nV) videos, keeping the widest landscape ratio in
        // mhar and the narrowest portrait ratio in mvar, with 0 meaning none seen yet. Null
        // entries and unresolved participants are skipped here, though n still counts them.
        for(int i=0; i < input.size(); i++) {
            o = input.get(i);
            if(null == o) {
                continue;
            }

            p = listener.ParticipantSort_onGetParticipant(o);
            if(null == p) {
                continue;
            }

            float ar = p.getAspectRatio();

            if(p.isVideoLandscape()) {
                nH++;
                if(0 == mhar) {
                    mhar = ar;
                } else if(ar > mhar) {
                    mhar = ar;
                }
            } else {
                nV++;
                if(0 == mvar) {
                    mvar = ar;
                } else if(ar < mvar) {
                    mvar = ar;
                }
            }
        }

        // apply max aspect ratio
        if(params.maxHorzAspectRatio > 0.9999 && mhar > params.maxHorzAspectRatio ) {
            mhar = params.maxHorzAspectRatio;
        }

        if(params.minVertAspectRation > 0.2 && mvar < params.minVertAspectRation ) {
            mvar = params.minVertAspectRation;
        }

        // map vertical / horizontal aspect ratio to max width / height
        if(mhar < 1) {
            mhar = 1;
        }

        // A portrait ratio above 1 or below 0.1, including 0 when there is no portrait video,
        // becomes 1.
        if(mvar > 1 || mvar < 0.1) {
            mvar = 1;
        }

        // Reciprocal of the aspect ratio: a full-width row's height per unit of width.
        float hwidth = 1/mhar;
        float vwidth = 1/mvar;

        // videos shown alone in a row; the rest are placed side by side in pairs
        int singleV = (n < 4) ? nV : (nV & 1);
        int singleH = (n < 4) ? nH : (nH & 1);
        int pairV = (nV - singleV)/2;
        int pairH = (nH - singleH)/2;

        if(4 == n && 2 == nV) {
            // two vertical videos share one row, the horizontal ones get a row each
            pairV = 1;
            singleV = 0;
            pairH = 0;
            singleH = 2;
        }

        // total height in units of the view height
        float ww = 0;

        if(singleV > 0) ww = singleV*vwidth + 0.0f;
        if(singleH > 0) ww += singleH*hwidth;
        if(pairV > 0) ww += pairV*vwidth/2.0f;
        if(pairH > 0) ww += pairH*hwidth/2.0f;

        // Scales the summed heights to fill vh. Example: two 16:9 landscape videos give hwidth
        // 0.5625, singleH 2, ww 1.125 and wwh = vh * 0.5625 / 1.125 = vh / 2 per row.
        float wwv = vwidth*vh/ww;
        float wwh = vh*hwidth/ww;


        ArrayList<Object> list = new ArrayList<Object>(input.size());

        int index = 0;
        float top =  0;

        // Takes the head of the sorted list each time, filling rows from the top with consecutive
        // indices.
        while(input.size() > 0) {
            boolean tryCombine = false;

            Object obj = input.get(0);
            input.remove(0);

            p = listener.ParticipantSort_onGetParticipant(obj);
            boolean landscape = p.isVideoLandscape();

            if(landscape && pairH > 0)
                tryCombine = true;


            if(!landscape && pairV > 0) {
                tryCombine = true;
            }


            Object obj2 = null;

            // A partner is only looked for while pairs of this orientation remain.
            if(tryCombine)
                obj2 = ParticipantSorter.pickParticipant(listener, input, !landscape);

            // Without a partner the participant takes a full-width row of its orientation's
            // height.
            if(null == obj || null == obj2) {
                float h = landscape?wwh:wwv;
                listener.ParticipantSort_onSetCoordinates(obj, index, 0, top, vw, h);
                list.add(obj);
                top += h;
                index++;
                continue;
            }


            // A pair shares one row of half the single-row height, matching the half weight pairs
            // got in ww; the first one goes left and the second at x = rWidth.
            float rHeight = landscape?wwh:wwv;
            rHeight = rHeight*0.5f;
            float rWidth = vw*0.5f;
            listener.ParticipantSort_onSetCoordinates(obj, index, 0, top, rWidth, rHeight);
            list.add(obj);

            listener.ParticipantSort_onSetCoordinates(obj2, index+1, rWidth, top, rWidth, rHeight);
            list.add(obj2);

            top += rHeight;
            index += 2;

            if(landscape)
                pairH--;
            else
                pairV--;
        }

        return list;
    }

}
