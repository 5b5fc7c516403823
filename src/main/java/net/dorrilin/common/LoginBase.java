/*
 * Runs the login screen's two sign-in paths and applies a successful result. A username and
 * password go to BasicLoginTask, which calls Api.UserGet with them off the main thread. A single
 * sign-on result coming back from SamlAuth starts GetUserData, which calls Api.UserGet without
 * credentials. Both tasks share the one loadingDialog made in onCreate: each hooks its cancel
 * listener while running and detaches it when done. Both pass the user JSON to
 * processSuccessfulLogin, and any error text goes to showErrorDialog, which first closes the
 * loading dialog.
 */
package net.dorrilin.common;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.crashlytics.android.Crashlytics;

import java.util.concurrent.ExecutionException;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;

public class LoginBase extends PLActivity {

    //region *** Fields ***

    public static final int REQUEST_CODE_SAML_AUTH = 100;

    protected EditText usernameField;
    protected EditText passwordField;
    protected ProgressDialog loadingDialog;

    /**
     * At most one of each task is tracked: attemptLogin replaces basicLoginTask, and onDestroy
     * cancels whichever task is still running.
     */
    protected BasicLoginTask basicLoginTask;
    protected GetUserData getUserDataTask;
    /**
     * Never set in this class, so it stays false and the change-district menu item is added unless
     * a subclass sets it before the menu is built.
     */
    protected boolean hideChangeDistrict;

    //endregion

    //region *** Inner Classes ***

    protected class BasicLoginTask extends AsyncTask<String, Void, Object> {

        /**
         * Cancelling the dialog only flags the task with cancel(false). The network call keeps
         * running, but AsyncTask then calls onCancelled instead of onPostExecute, so no result is
         * applied.
         */
        @Override
        protected void onPreExecute() {
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(false);
                }
            });
            loadingDialog.show();
        }

        @Override
        protected Object doInBackground(String... params) {
            // On builds flagged is_mcs the virtual host is checked first, and an unreachable host
            // ends the task with that message as the error. Otherwise the organization's anonymous
            // info is fetched and stored before the credentials are sent.
            if (PLApplication.getContext().getResources().getBoolean(R.bool.is_mcs)) {
                if (!PLUtil.isHostReachable(PLUtil.getVirtualHost())) {
                    return "Unable to contact virtual host. Please check the host and try again.";
                }

                Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet(new VolleyFuture<JSONObject>()).getOrNull());
            }

            try {
                // params holds the username then the password, in the order attemptLogin passes
                // them; get() blocks this worker thread until the request finishes or fails.
                JSONObject json = Api.UserGet(params[0], params[1], new VolleyFuture<JSONObject>()).get();
                // The login ID is stored only when the task has not been cancelled, so a dismissed
                // attempt leaves it unchanged.
                if (!isCancelled()) {
                    PLUtil.setLoginID(params[0]);
                    return json;
                }
            } catch (InterruptedException | ExecutionException e) {
                // An authentication failure from the request maps to the invalid-login message.
                // Any other failure, or a cancelled task, falls through to the generic loading
                // error.
                if (e.getCause() instanceof AuthFailureError) {
                    return getString(R.string.invalid_login_info);
                }
            }
            return getString(R.string.loading_error);
        }

        @Override
        protected void onPostExecute(Object o) {
            loadingDialog.dismiss();
            loadingDialog.setOnCancelListener(null);
            // The result type picks the outcome: a String is shown as the error and a JSONObject
            // is applied. A null from processSuccessfulLogin means nothing more is shown.
            String result = null;
            if (o == null) {
                result = getString(R.string.loading_error);
            } else if (o instanceof String) {
                result = (String) o;
            } else {
                result = processSuccessfulLogin((JSONObject) o);
            }
            if (result != null) {
                showErrorDialog(result);
            }
        }
    }

    /**
     * Fetches the current user after single sign-on without a username or password, and reuses the
     * loading dialog if it is already showing.
     */
    public class GetUserData extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling here clears the stored token and login ID, so a half-finished
                    // sign-on leaves no session behind. cancel(true) also interrupts the worker
                    // thread.
                    PLUtil.setAuthToken(null);
                    PLUtil.setLoginID(null);
                    cancel(true);
                    dialog.dismiss();
                }
            });
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }

        protected JSONObject doInBackground(Void... params) {
            // A failed request gives null, which onPostExecute turns into the loading error.
            return Api.UserGet(new VolleyFuture()).getOrNull();
        }

        protected void onPostExecute(JSONObject json) {
            loadingDialog.dismiss();
            loadingDialog.setOnCancelListener(null);
            String result;
            if (json != null) {
                result = processSuccessfulLogin(json);
            } else {
                result = getString(R.string.loading_error);
            }
            // Unlike BasicLoginTask, this task shows the error dialog only when
            // PLUtil.validateString accepts the result string.
            if (PLUtil.validateString(result)) {
                showErrorDialog(result);
            }
        }
    }

    //endregion

    //region *** Lifecycle ***

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //hide Actionbar back caret when requested
        if (getIntent().getBooleanExtra("hideBack", false)) {
            ActionBar bar = getActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(false);
                bar.setHomeButtonEnabled(false);
            }
        }

        // The dialog must exist before either task runs, since both tasks and showErrorDialog use
        // it without a null check.
        loadingDialog = PLUtil.getProgressDialog(this, getString(R.string.logging_in), true);
    }

    @Override
    protected void onDestroy() {
        // Running tasks are cancelled without interrupting, so their onPostExecute never runs
        // against this destroyed activity. The cancel listener is then detached so the dialog
        // keeps no reference to a task.
        if (basicLoginTask != null && basicLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
            basicLoginTask.cancel(false);
        }
        if (getUserDataTask != null && getUserDataTask.getStatus() == AsyncTask.Status.RUNNING) {
            getUserDataTask.cancel(false);
        }
        if (loadingDialog != null) {
            loadingDialog.setOnCancelListener(null);
            loadingDialog.dismiss();
        }

        super.onDestroy();
    }

    //endregion

    //region *** Helpers ***

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (!hideChangeDistrict) {
            menu.add(0, R.id.menu_change_district, 0, R.string.change_district)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_SAML_AUTH:
                // Only a successful return from SamlAuth starts the user fetch. A cancelled or
                // failed result, or any other request code, is ignored.
                if (resultCode == Activity.RESULT_OK) {
                    getUserDataTask = new GetUserData();
                    getUserDataTask.execute();
                    return;
                }
        }
    }

    protected void setupHeaderText() {
        if (PLUtil.validateString(PLUtil.getOrgName())) {
            ((TextView)findViewById(R.id.school_name)).setText(PLUtil.getOrgName());
        }
    }

    public void attemptLogin(View v) {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // Empty fields are rejected before any network work. An earlier login still in flight is
        // cancelled, so only the newest attempt's result reaches onPostExecute.
        if (!PLUtil.validateString(username) || !PLUtil.validateString(password)) {
            showErrorDialog(getString(R.string.Please_provide_login_info));
            return;
        }

        if (basicLoginTask != null) {
            basicLoginTask.cancel(false);
        }

        basicLoginTask = new BasicLoginTask();
        basicLoginTask.execute(username, password);
    }

    public void samlLogin(View view) {
        PLUtil.analyticsSendView("Login - Saml");

        Intent intent = new Intent(this, SamlAuth.class);
        // The sign-on screen title comes from the SamlSsoLabel setting, or "Single Sign-On" when
        // none is stored.
        intent.putExtra("title", SettingsManager.getString(Setting.SamlSsoLabel, "Single Sign-On"));
        startActivityForResult(intent, REQUEST_CODE_SAML_AUTH);
    }

    protected void showErrorDialog(String error) {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        PLUtil.getAlertDialogBuilder(this)
            .setTitle(R.string.error)
            .setMessage(error)
            .setNegativeButton(android.R.string.ok, null)
            .show();
    }

    /***
     * @param json
     * @return null if successful, or else a string for the error.
     */
    protected String processSuccessfulLogin(JSONObject json) {
        // The same accountID is read twice: optString gives "" and optInt gives 0 when the key is
        // missing.
        Crashlytics.setUserIdentifier(json.optString("accountID"));
        PLUtil.setMyAccountID(json.optInt("accountID"));

        // The token is replaced only when the response carries one, so after single sign-on a
        // token already stored is kept.
        if (json.has("token")) {
            PLUtil.setAuthToken(json.optString("token"));
        }

        PLUtil.addPermissionsFromJson(json);
        validateReachUrl(json);

        SettingsManager.setStringList(Setting.RoleTypes, PLUtil.stringListFromJSONArray(json.optJSONArray("roleTypes")));

        // Focus is taken off the password field and keyboard visibility is refreshed. Other
        // components then learn of the login through the BROADCAST_LOG_IN broadcast.
        passwordField.clearFocus();
        PLUtil.updateKeyboardVisibility(passwordField);
        PLUtil.sendBroadcast("BROADCAST_LOG_IN");
        // This implementation always returns null. An override can return error text, which both
        // tasks then show.
        return null;
    }

    protected static void validateReachUrl(JSONObject json) {
        // optString returns "" for a missing key, so a response without reachUrl leaves the stored
        // domain unchanged.
        String url = json.optString("reachUrl");
        if (PLUtil.validateString(url)) {
            PLUtil.setReachDomainUrl(url);
        }
    }

    protected void hideLoginLoading() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Login";
    }

    //endregion
}
