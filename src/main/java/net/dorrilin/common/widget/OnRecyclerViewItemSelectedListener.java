package net.dorrilin.common.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when a row of a ListRecyclerView is tapped.
 */
public interface OnRecyclerViewItemSelectedListener {

    void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id);
}
