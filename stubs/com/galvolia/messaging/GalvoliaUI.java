// Stand-in for the Galvolia SDK's own messaging screens (its server can't be had here): keeps each request, opens nothing.
package com.galvolia.messaging;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GalvoliaUI {
    /** Each screen asked for, as "name arg arg ...". */
    public static final List<String> launched = new ArrayList<>();

    public static void launchContacts(Context context, int forwardId, int selectionMode, int flag, Bundle bundle) {
        launched.add("contacts " + forwardId + " " + selectionMode + " " + flag);
    }

    public static void launchMessageView(Context context, String peer, long groupId) {
        launched.add("messages " + peer + " " + groupId);
    }
}
