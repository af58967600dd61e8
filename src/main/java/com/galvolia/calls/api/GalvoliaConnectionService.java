/*
 * Android telecom connection service that builds a new Connection for each incoming or outgoing
 * call request and keeps the latest one in a shared static field. Incoming connections become
 * active when answered. Outgoing connections disconnect and destroy themselves on a local hangup,
 * and incoming ones do so on both hangup and reject, then clear the shared field. The remote
 * address comes from the request extras: "from" for incoming calls and "to" for outgoing ones.
 * Outgoing connections are put into the dialing state before they are returned.
 */
package com.galvolia.calls.api;

import android.net.Uri;
import android.os.Handler;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

public class GalvoliaConnectionService extends ConnectionService {
    private static String TAG = "GalvoliaConnectionService" ;
    /**
     * Each new request overwrites this field, and any disconnect or reject sets it to null, even
     * when a later connection has already replaced it.
     */
    private static Connection activeConnection;
    @Override
    public Connection onCreateIncomingConnection(
            PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {

        Connection connection = new Connection() {

            @Override
            public final void onAbort() {
                super.onAbort();
            }

            @Override
            public final void onAnswer() {
                setActive();
            }

            @Override
            public final void onDisconnect() {
                // Marks the cause as a local hangup before destroy() releases the connection.
                setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                destroy();
                activeConnection = null;
            }

            @Override
            public final void onReject() {
                // A rejected incoming call is reported with the REJECTED cause instead of LOCAL.
                setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
                destroy();
                activeConnection = null;

            }
            @Override
            public final void onShowIncomingCallUi(){
                super.onShowIncomingCallUi();
            }
        };
        // Assumes the request extras hold a "from" string to parse into the caller address.
        connection.setAddress(Uri.parse(request.getExtras().getString("from")), TelecomManager.PRESENTATION_ALLOWED);

        CallContextProvider.getInstance();
        activeConnection = connection;
        return connection;
    }


    @Override
    public Connection onCreateOutgoingConnection(
            PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {

        Connection connection = new Connection() {

            @Override
            public final void onAbort() {
                super.onAbort();
            }

            @Override
            public final void onAnswer() {
                super.onAnswer();
            }

            @Override
            public final void onDisconnect() {
                setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                destroy();
                activeConnection = null;
            }

            @Override
            public final void onReject() {
                super.onReject();
            }


            @Override
            public final void onStateChanged(int state) {
                // Only the dialing state schedules a delayed task on a Handler, 500 ms later.
                if (state == STATE_DIALING) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {

                        }
                    }, 500);
                }
            }
        };


        connection.setAddress(Uri.parse(request.getExtras().getString("to")), TelecomManager.PRESENTATION_ALLOWED);
        CallContextProvider.getInstance();
        // The connection is already dialing when telecom receives it.
        connection.setDialing();

        activeConnection = connection;
        return connection;
    }
}
