package net.dorrilin.common;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: the action bar's back caret, a screen view for analytics, and
 * background tasks that end with the screen.
 */
public class PLActivity extends FragmentActivity {

    private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        String title = getAnalyticsViewTitle();
        if (title != null) {
            PLUtil.analyticsSendView(title);
        }
    }

    @Override
    protected void onDestroy() {
        for (AsyncTask<?, ?, ?> task : tasks) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return the screen's name for analytics, or null to send none.
     */
    protected String getAnalyticsViewTitle() {
        return null;
    }

    /**
     * The task is cancelled when this screen is destroyed.
     */
    public void addTask(AsyncTask<?, ?, ?> task) {
        tasks.add(task);
    }
}
