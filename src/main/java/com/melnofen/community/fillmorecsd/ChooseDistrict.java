package com.melnofen.community.fillmorecsd;

import android.content.Intent;

import net.dorrilin.common.ChooseDistrictBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

/**
 * The app's first screen: find the district, then sign in or go home.
 */
public class ChooseDistrict extends ChooseDistrictBase {

    @Override
    protected void goToHomescreen() {
        startActivity(new Intent(this, Homescreen.class));
    }

    @Override
    protected void goToLogin() {
        startActivity(new Intent(this, Login.class));
    }

    /**
     * From the organization info just processed; null when none could be had.
     */
    @Override
    protected Boolean organizationRequiresLogin() {
        return SettingsManager.getBoolean(Setting.LoginRequired);
    }
}
