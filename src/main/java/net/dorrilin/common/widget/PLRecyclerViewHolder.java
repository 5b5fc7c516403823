/*
 * Attaches a click listener to each row view. At tap time the listener finds the parent
 * ListRecyclerView and forwards the tap to that list's current listener, so a listener set later
 * still applies.
 */
package net.dorrilin.common.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row whose tap reaches its ListRecyclerView's item listener.
 */
public class PLRecyclerViewHolder extends RecyclerView.ViewHolder {

    public PLRecyclerViewHolder(View itemView) {
        super(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is read at click time. It is null once the row is detached.
                ListRecyclerView list = (ListRecyclerView) itemView.getParent();
                int position = getAdapterPosition();
                // The adapter position is NO_POSITION while the row is being removed or re-laid
                // out, and such taps are dropped.
                if (list != null && position != RecyclerView.NO_POSITION && list.getOnItemSelectedListener() != null) {
                    list.getOnItemSelectedListener().onItemSelected(list, PLRecyclerViewHolder.this, position, getItemId());
                }
            }
        });
    }
}
