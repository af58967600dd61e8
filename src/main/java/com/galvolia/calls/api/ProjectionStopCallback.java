/*
 * Media projection callback handed to the screen capturer, keeping a reference to its capture
 * manager.
 */
package com.galvolia.calls.api;

import android.media.projection.MediaProjection;

final class ProjectionStopCallback extends MediaProjection.Callback {
    final CaptureManager manager;

    ProjectionStopCallback(CaptureManager m) {
        manager = m;
    }

    @Override
    public final void onStop() {}
}
