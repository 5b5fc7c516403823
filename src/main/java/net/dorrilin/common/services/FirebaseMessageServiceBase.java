package net.dorrilin.common.services;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import net.dorrilin.common.Api;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;

/**
 * Registers the device's Firebase Cloud Messaging token with the chosen organization's server,
 * now and whenever Firebase gives a new one.
 */
public class FirebaseMessageServiceBase extends FirebaseMessagingService {

    /**
     * Without a Firebase configuration there is no token, and the app goes on without push.
     */
    public static void setupPushNotifications(Context context) {
        if (FirebaseApp.getApps(context).isEmpty() && FirebaseApp.initializeApp(context) == null) {
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                Api.PushRegistrationPost(token, new VolleyFuture<JSONObject>());
            }
        });
    }

    @Override
    public void onNewToken(String token) {
        Api.PushRegistrationPost(token, new VolleyFuture<JSONObject>());
    }
}
