/*
 * A RecyclerView that lets go of its adapter as soon as it is taken off its window, so a detached
 * list holds no adapter or its views.
 */
package com.quavanor.dangdutkoplo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; swapAdapter with null removes the current adapter, and
        // true asks RecyclerView to remove and recycle the views it already has.
        swapAdapter(null, true);
    }
}
