/*
 * Keeps the server's copy of this device's Firebase push token current. When Firebase issues a new
 * token, onTokenRefresh stores it in Global and passes it to sendRegistrationToServer. That method
 * sends the token only when the context and token exist, Play services are available, the user is
 * logged in and the token differs from the last one saved as registered. It saves the token as
 * registered only after the server reports success.
 */
package com.melrevik.dontalk2.fcm;

import android.content.Context;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.Map;

public class DontalkFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "DontalkFirebaseInstanceIdService";

    /**
     * Called when the InstanceID token is updated, including when it is initially generated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        Global.setDeviceToken(refreshedToken);
        sendRegistrationToServer(getApplicationContext(), refreshedToken);
    }

    /**
     * Sends the token last stored in Global, so a token skipped earlier, for example while the
     * user was logged out, can be sent once the guards pass.
     */
    public static void sendRegistrationToServer(Context context) {
        String refreshedToken = Global.getDeviceToken();
        sendRegistrationToServer(context, refreshedToken);
    }

    public static void sendRegistrationToServer(Context context, final String refreshedToken) {
        if (context == null) {
            return;
        }

        if (refreshedToken == null) {
            return;
        }

        if (checkPlayServices(context) == false) {
            return;
        }

        if (UserInfoManager.inst().loginStatus != UserInfoManager.LoginStatus.LoginStatusLogin) {
            return;
        }

        // Skip if this token was already registered successfully
        final String lastRegistrationToken = ManageSetting.inst().getFirebaseToken(context);
        // The saved token is updated only in the success callback, so after a failed request the
        // old value remains and the next call with the same token tries again.
        if (lastRegistrationToken != null && lastRegistrationToken.equals(refreshedToken)) {
            return;
        }

        Log.d(TAG, "================= Registering token: " + refreshedToken);
        // A final copy, so the anonymous callback can use the context.
        final Context containedContext = context;
        UserInfoManager.inst().reqUpdateDeviceToken(context, refreshedToken, new RequestManager.Response2() {

            @Override
            public void onComplete(boolean is_success, Map<String, Object> response) {
                if (is_success) {
                    Log.d(TAG, "================= Registering Complete token: " + refreshedToken);
                    ManageSetting.inst().setFirebaseToken(containedContext, refreshedToken);
                } else {
                    Log.d(TAG, "================= Registering Fail token: " + refreshedToken);
                }
            }
        });
    }

    /**
     * Any result code other than SUCCESS gives false, so registration is skipped when Play
     * services are missing or unusable.
     */
    public static boolean checkPlayServices(Context context) {
        boolean result = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            result = true;
        }
        return result;
    }
}
