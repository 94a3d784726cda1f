/*
 * A RecyclerView that releases its adapter when it is detached from its window. In every other
 * respect it behaves like the base class, and its three constructors simply forward to it.
 */
package com.garvano.ramadan;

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

    // Drop the adapter once the view leaves the window.
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views the list currently shows.
        swapAdapter(null, true);
    }
}
