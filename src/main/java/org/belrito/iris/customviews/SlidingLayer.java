/*
 * openLayer and closeLayer set the opened flag first, cancel any running animation, and then
 * either slide by translation or jump straight to the end state. Slide distances come from the
 * current size and the stickTo edge. The slide is only used once the view has a width, that is,
 * after layout; before that it always jumps. A close ends with the view GONE, the state it starts
 * in.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A panel that slides in from the screen edge it sticks to and slides out again. It starts
 * closed, i.e. hidden beyond that edge.
 */
public class SlidingLayer extends FrameLayout {

    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;
    public static final int STICK_TO_TOP = -4;
    public static final int STICK_TO_BOTTOM = -5;

    private int stickTo = STICK_TO_BOTTOM;
    private boolean opened;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    /**
     * Takes effect on the next open or close; a slide already running is not redirected.
     */
    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnim) {
        opened = true;
        setVisibility(View.VISIBLE);
        // Cancelling stops a close still in progress, so its slide-out does not continue past this
        // open.
        animate().cancel();
        if (smoothAnim && getWidth() > 0) {
            // The slide starts beyond the edge the layer sticks to.
            setTranslationX(offsetX());
            setTranslationY(offsetY());
            animate().translationX(0).translationY(0);
        } else {
            setTranslationX(0);
            setTranslationY(0);
        }
    }

    public void closeLayer(boolean smoothAnim) {
        opened = false;
        animate().cancel();
        if (smoothAnim && getWidth() > 0) {
            animate().translationX(offsetX()).translationY(offsetY()).withEndAction(() -> {
                // Hides only if the layer was not reopened while sliding out.
                if (!opened) {
                    setVisibility(View.GONE);
                }
            });
        } else {
            setVisibility(View.GONE);
        }
    }

    private float offsetX() {
        // With width 300, stuck right gives 300 and stuck left gives -300. The top and bottom
        // edges give 0, so those slides move only vertically.
        return stickTo == STICK_TO_RIGHT ? getWidth() : stickTo == STICK_TO_LEFT ? -getWidth() : 0;
    }

    private float offsetY() {
        return stickTo == STICK_TO_BOTTOM ? getHeight() : stickTo == STICK_TO_TOP ? -getHeight() : 0;
    }
}
