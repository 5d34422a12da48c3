/*
 * A RecyclerView that, once taken off its window, drops its adapter and removes and recycles its
 * current item views, so the detached view no longer holds the adapter.
 */
package com.mivorio.dev889531.app1024753;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true removes and recycles the current item
        // views rather than keeping them for a later adapter.
        swapAdapter(null, true);
    }
}
