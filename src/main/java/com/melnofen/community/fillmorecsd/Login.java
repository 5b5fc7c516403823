/*
 * Inflates the login layout and hands its username and password fields to LoginBase. It labels the
 * single sign-on button from settings. When the base processing of a successful answer reports no
 * error, it opens Homescreen and closes itself.
 */
package com.melnofen.community.fillmorecsd;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import net.dorrilin.common.LoginBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.json.JSONObject;

/**
 * Sign-in to the chosen organization, by password or single sign-on, then home.
 */
public class Login extends LoginBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        ((Button) findViewById(R.id.saml_login)).setText(SettingsManager.getString(Setting.SamlSsoLabel, getString(R.string.single_sign_on)));
        setupHeaderText();
    }

    @Override
    protected String processSuccessfulLogin(JSONObject json) {
        String error = super.processSuccessfulLogin(json);
        if (error == null) {
            startActivity(new Intent(this, Homescreen.class));
            // Finishing drops the login screen from the back stack, so Back from home does not
            // return to it.
            finish();
        }
        return error;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_change_district) {
            // CLEAR_TOP returns to an existing ChooseDistrict by closing the screens above it,
            // rather than stacking a new one on top.
            startActivity(new Intent(this, ChooseDistrict.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
