/*
 * A RecyclerView that lets go of its adapter whenever it is detached from its window, by swapping
 * in a null adapter after the normal detach handling.
 */
package com.evretec.cartoon.sounds;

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
    public void onDetachedFromWindow() {
        // Base detach handling runs first, and the swap that follows passes true, so the existing
        // item views are removed and recycled rather than kept.
        super.onDetachedFromWindow();

        // drop the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
