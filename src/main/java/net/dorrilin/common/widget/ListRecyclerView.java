/*
 * Holds the single item-selected listener that PLRecyclerViewHolder looks up on its parent at each
 * tap. The list itself only sets up a vertical, non-reversed linear layout.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical list whose rows, held by PLRecyclerViewHolders, report taps to one listener.
 */
public class ListRecyclerView extends RecyclerView {

    private OnRecyclerViewItemSelectedListener onItemSelectedListener;

    public ListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set in the constructor so a list inflated from XML needs no layout manager from its
        // caller.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    public OnRecyclerViewItemSelectedListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }

    public void setOnItemSelectedListener(OnRecyclerViewItemSelectedListener listener) {
        // Passing null turns row taps into no-ops, because holders check for a listener before
        // calling it.
        onItemSelectedListener = listener;
    }
}
