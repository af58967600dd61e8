// Stand-in for the Galvolia SDK (messaging and call service client; its server can't be had here): keeps what it is given, makes no events of its own.
package com.galvolia.api;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Galvolia {
    // Call statuses besides 8, which carries the calls' signalling
    public static final int CALLSTATUS_ANSWER = 3;
    public static final int CALLSTATUS_HANGUP = 9;

    /** The listeners added, and every request to the server as "name arg arg ...", in order. */
    public static final List<Object> listeners = new CopyOnWriteArrayList<>();
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, UserProfile> profiles = new HashMap<>();
    private static final Galvolia instance = new Galvolia();
    private static long lastCallId = 0;

    public static Galvolia getInstance() {
        return instance;
    }

    private static void request(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) sb.append(sb.length() > 0 ? " " : "").append(part);
        requests.add(sb.toString());
    }

    public void init(Context context) {
        request("init", context.getPackageName());
    }

    /** Any of the listener kinds below. */
    public static void addListener(Object listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void setSecureConnection(boolean secure) {
        request("setSecureConnection", secure);
    }

    public static void setAccessToken(String token) {
        request("setAccessToken", token);
    }

    public static void setDatabase(String name, int flags) {
        request("setDatabase", name, flags);
    }

    public static void setPushToken(String token) {
        request("setPushToken", token);
    }

    public static void start() {
        request("start");
    }

    public static void setAppInForeground(Context context, int screenId, boolean foreground) {
        request("setAppInForeground", screenId, foreground);
    }

    public static void setUserProfile(UserProfile profile, boolean refresh) {
        profiles.put(profile.address, profile);
    }

    public static UserProfile getUserProfile(String address) {
        return profiles.get(address);
    }

    /** Places a call and returns its id. */
    public static long call(String address, boolean video) {
        request("call", address, video);
        return ++lastCallId;
    }

    public static void answer(boolean video) {
        request("answer", video);
    }

    /** 0 hangs up the current call. */
    public static void hangup(long callId) {
        request("hangup", callId);
    }

    public static void setCallStatus(int status, String info) {
        request("setCallStatus", status, info);
    }

    public static void groupcall_start(long groupId) {
        request("groupcall_start", groupId);
    }

    public static void groupcall_stop(long groupId) {
        request("groupcall_stop", groupId);
    }

    public static void groupcall_create_participant(long uid, long flags) {
        request("groupcall_create_participant", uid, flags);
    }

    /** Publishes (session 0) or subscribes to a participant's media. */
    public static void groupcall_call(long sessionId, long uid, boolean audio, boolean video) {
        request("groupcall_call", sessionId, uid, audio, video);
    }

    public static void groupcall_send(long sessionId, long uid, String signal) {
        request("groupcall_send", sessionId, uid, signal);
    }

    public static void groupcall_hangup(long sessionId, long uid) {
        request("groupcall_hangup", sessionId, uid);
    }

    public static class UserProfile {
        public String address, name, status;
    }

    public static class MessageParams {
    }

    public static class FileInfo {
    }

    public static class Location {
    }

    public interface MessageListener {
        boolean Galvolia_onMessage(MessageParams params, byte[] data);

        void Galvolia_onMessageStatus(MessageParams params);

        void Galvolia_onActivity(MessageParams params, int activity);

        void Galvolia_onLocation(MessageParams params, Location location);

        void Galvolia_onFile(MessageParams params, FileInfo file);
    }

    public interface ConnectionListener {
        void Galvolia_onConnectionStatus(int status);
    }

    public interface CallListener {
        void Galvolia_onCall(long callId, String address, boolean video, boolean incoming);

        /** CALLSTATUS_ANSWER, 8 (info is a signal) or CALLSTATUS_HANGUP, for the current call. */
        void Galvolia_onCallStatus(int status, String info);
    }

    public interface ConfListener {
        void Galvolia_onConfCall(long groupId, long uid, int len, long ts, int flag, long id, long sessionId, String to,
                                 String type, int prebuf);

        void Galvolia_onConfParitcipant(long groupid, long uid, String fn, String token, long flags, long ts);
    }

    /** Reads stored messages; none are stored here. */
    public static class ReadDbSession {
        public ReadDbSession(String address, MessageListener listener) {
        }

        public void enableReadReceipt(boolean enable) {
        }

        public int read(int count) {
            return 0;
        }
    }
}
