/*
 * Tests the Login screen with the organization's anonymous info loaded from the stub server. The
 * info must be processed before the activity is built, because it supplies the single sign-on
 * label that the SAML intent carries. signIn fills both fields, taps sign-in and waits until the
 * progress dialog is gone or an activity has started. It returns the alert message, or null when
 * the progress dialog is still the latest dialog.
 */
package com.melnofen.community.fillmorecsd;

import static net.dorrilin.common.StubServer.await;
import static net.dorrilin.common.StubServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import net.dorrilin.common.SamlAuth;
import net.dorrilin.common.StubServer;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private ActivityController<Login> controller;
    private Login login;

    @Before
    public void setUp() throws Exception {
        StubServer.use("localhost");
        // Processed before the activity is built, so the screen can read the login settings,
        // including the sign-on label, when it is created.
        Data.processOrgAnonInfo(await(Api.OrganizationAnonymousInfoGet(new VolleyFuture<JSONObject>())));
        controller = Robolectric.buildActivity(Login.class).setup();
        login = controller.get();
    }

    private String signIn(String username, String password) throws Exception {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        // Ends when either the progress dialog has been replaced by an alert or the next activity
        // has started.
        idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) || shadowOf(login).peekNextStartedActivity() != null);
        // On success no alert replaces the progress dialog, so null here means the sign-in went
        // through.
        return ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aWrongPasswordSaysTheLoginIsInvalid() throws Exception {
        assertEquals(login.getString(R.string.invalid_login_info), signIn("parent", "wrong"));
    }

    @Test
    public void anEmptyFieldAsksForTheLoginInfo() throws Exception {
        // An empty password is rejected with a request for the login info.
        assertEquals(login.getString(R.string.Please_provide_login_info), signIn("parent", ""));
    }

    @Test
    public void theRightPasswordOpensTheHomeScreen() throws Exception {
        assertEquals(null, signIn("parent", "fillmore1"));

        assertEquals(Homescreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void singleSignOnWithTheFormsTokenEndsSignedIn() throws Exception {
        login.findViewById(R.id.saml_login).performClick();
        // The SAML button starts SamlAuth, with the stored sign-on label as its title.
        Intent samlIntent = shadowOf(login).getNextStartedActivity();
        assertEquals("District Sign-On", samlIntent.getStringExtra("title"));
        SamlAuth saml = Robolectric.buildActivity(SamlAuth.class, samlIntent).setup().get();
        // SamlAuth's WebView is the first child of the content frame.
        WebView webView = (WebView) ((ViewGroup) saml.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow WebView only records the URL it was asked to load, so the test posts the
        // login form to that URL itself.
        URL page = new URL(shadowOf(webView).getLastLoadedUrl());

        HttpURLConnection form = (HttpURLConnection) page.openConnection();
        // Redirects are not followed, so the Location header with the token can be read and handed
        // to the WebView client.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write("username=parent&password=fillmore1".getBytes(StandardCharsets.UTF_8));
        }
        // Resolves a relative Location against the form page's URL.
        String redirect = new URL(page, form.getHeaderField("Location")).toString();
        // The client must intercept the redirect and finish SamlAuth with RESULT_OK.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        assertEquals(Activity.RESULT_OK, shadowOf(saml).getResultCode());

        // Gives Login the result SamlAuth would have returned, which starts the token sign-in.
        shadowOf(login).receiveResult(samlIntent, Activity.RESULT_OK, null);
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(Homescreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The progress dialog shown during sign-in is dismissed afterwards.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aSingleSignOnThatFailsAfterTheScreenClosedShowsNoAlert() throws Exception {
        login.findViewById(R.id.saml_login).performClick();
        // Starts the post-SSO fetch, then destroys the screen before that fetch can finish.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        // SERIAL_EXECUTOR runs tasks one at a time, so once this empty task is done, any task
        // queued before it has also run.
        FutureTask<Void> fetched = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(fetched);
        await(fetched);

        // The progress dialog is still the latest dialog, which means no alert was shown after the
        // screen closed.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }
}
