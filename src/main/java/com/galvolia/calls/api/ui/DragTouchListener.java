/*
 * Lets a view be dragged with a finger while still answering short taps as clicks. On down it
 * stores the touch point and the gap between the view's position and that point. On each move it
 * places the view at the finger plus that gap, and on up it judges by time and distance whether
 * the gesture was a click. The four fields carry state from the down event to the later events of
 * the same gesture.
 */
package com.galvolia.calls.api.ui;

import android.view.MotionEvent;
import android.view.View;

public final class DragTouchListener implements View.OnTouchListener {
        /**
         * View position minus raw screen touch position at down; for example, a view at x=200
         * touched at raw 250 gives -50, so a move to raw 300 places the view at 250 and keeps the
         * grab point under the finger.
         */
        float offsetX;
        float offsetY;
        /**
         * Raw screen coordinates are used because the view itself moves, which would shift
         * view-relative coordinates.
         */
        float downRawX;
        float downRawY;

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    offsetX = view.getX() - event.getRawX();
                    offsetY = view.getY() - event.getRawY();

                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    return true; // Consumed

                case MotionEvent.ACTION_MOVE:

                    float newX = event.getRawX() + offsetX;
                    float newY = event.getRawY() + offsetY;

                    // A zero duration applies the new position at once, so the view tracks the
                    // finger without lag.
                    view.animate()
                            .x(newX)
                            .y(newY)
                            .setDuration(0)
                            .start();
                    return true; // Consumed

                case MotionEvent.ACTION_UP:

                    float upX = event.getRawX();
                    float upY = event.getRawY();

                    float upDX = upX - downRawX;
                    float upDY = upY - downRawY;

                    // Both limits are 100 and apply separately to each axis, and the int casts
                    // drop fractions, so a 99.9 px move counts as 99; 60 px in 80 ms is a click,
                    // while 150 px or 120 ms is not.
                    int moveThreshold = 100;
                    int msThreshold = 100;

                    long downtime = event.getDownTime();
                    long timeDiff = event.getEventTime() - downtime;

                    // A short tap without much movement counts as a click
                    if (timeDiff < msThreshold && Math.abs((int)upDX) < moveThreshold && Math.abs((int)upDY) < moveThreshold) {
                        view.performClick();
                        return true; // Consumed
                    }
                    // An up that ends a real drag is not consumed.
                    return false;
                default:
                    return false;
            }
        }
    }
