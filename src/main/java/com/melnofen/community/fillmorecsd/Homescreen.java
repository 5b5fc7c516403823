/*
 * Shows the organization's name as the title and fills the screen with a NewsNew fragment. The
 * fragment is asked to refresh and to add its own menu items.
 */
package com.melnofen.community.fillmorecsd;

import android.os.Bundle;

import net.dorrilin.common.PLActivity;

/**
 * The organization's home: its news feed, under the organization's name.
 */
public class Homescreen extends PLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(PLUtil.getOrgName());

        // This runs only on first creation. After the activity is recreated, the fragment manager
        // restores the fragment itself, and replacing it again would throw away the restored one.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putBoolean("refresh", true);
            NewsNew news = new NewsNew();
            news.setArguments(arguments);
            news.setHasOptionsMenu(true);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, news).commit();
        }
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Home";
    }
}
