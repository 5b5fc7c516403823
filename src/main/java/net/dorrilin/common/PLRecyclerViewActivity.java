package net.dorrilin.common;

import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

/**
 * A screen built around one list (android.R.id.list) in a flipper (R.id.view_flipper) whose
 * children are, in order: a starting image, the list, the empty text and a loading overlay.
 * A screen that is an OnRecyclerViewItemSelectedListener hears the list's taps.
 */
public class PLRecyclerViewActivity extends PLActivity {

    protected ViewFlipper viewFlipper;
    protected TextView emptyTextView;
    protected Menu action_menu;
    private ListRecyclerView listView;

    protected void onCreate(Bundle savedInstanceState, int layoutResId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        viewFlipper = findViewById(R.id.view_flipper);
        emptyTextView = findViewById(android.R.id.empty);
        listView = findViewById(android.R.id.list);
        if (this instanceof OnRecyclerViewItemSelectedListener) {
            listView.setOnItemSelectedListener((OnRecyclerViewItemSelectedListener) this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        action_menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    protected void setEmptyText(int textResId) {
        emptyTextView.setText(textResId);
    }

    public RecyclerView.Adapter getAdapter() {
        return listView.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        listView.setAdapter(adapter);
    }
}
