/*
 * Shares one PhoneStateListener, created on first use from the CallContextProvider context, that
 * reports phone call state changes to registered CallStateListener objects. Listeners live in a
 * set backed by a WeakHashMap, so one that is collected elsewhere drops out and is no longer
 * called.
 */
package com.galvolia.calls.api;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public final class PhoneStateMonitor extends PhoneStateListener {
    private PhoneStateMonitor(Context context) {
        super();
        instance = this;
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static synchronized PhoneStateMonitor getInstance() {
        if (null != instance)
            return instance;

        return new PhoneStateMonitor(CallContextProvider.getContext());
    }

    /**
     * Call-state updates are requested from TelephonyManager when the set is empty, which is the
     * first registration or a time when every earlier listener has been collected; a listener that
     * is already present is not added twice.
     */
    public static void addListener(CallStateListener l) {
        getInstance();
        if(0 == listeners.size())
            telephonyManager.listen(instance, PhoneStateListener.LISTEN_CALL_STATE);
        listeners.add(l);
    }

    public interface CallStateListener {
        public void onStateChanged(int state);
    }

    @Override
    public final void onCallStateChanged (int state, String number) {
        // Forwards the raw state to each listener still in the set, then runs the base
        // implementation.
        if(0 == listeners.size())
            return;

        Iterator<CallStateListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onStateChanged(state);
        }
        super.onCallStateChanged(state, number);
    }

    private static TelephonyManager telephonyManager = null;
    private boolean listening = false;
    private static PhoneStateMonitor instance = null;
    private static Context context = null;
    private static Set<CallStateListener> listeners = Collections.newSetFromMap(new WeakHashMap<PhoneStateMonitor.CallStateListener, Boolean>());

};
