/*
 * Listens for SMS Retriever broadcasts and reads a four-digit code written in parentheses from a
 * successfully retrieved message. It then rebroadcasts that code, only to this app, under
 * DONTALK_SMS_RECEIVE with the extra "contact_auth_code". The static helpers compute the
 * 11-character app hash that the SMS Retriever API expects in the message text, derived from the
 * package name and each signing certificate.
 */
package com.melrevik.dontalk2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.melrevik.dontalk2.tools.Utils;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Receives SMS Retriever broadcasts and forwards the contained auth code as a local broadcast.
 *
 **/
public class MySMSBroadcastReceiver extends BroadcastReceiver {

    /**
     * Action of the app-internal broadcast that carries the extracted code; receivers must
     * register for this exact string.
     */
    public static final String DONTALK_SMS_RECEIVE = "com.melrevik.dontalk2.sms";




    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions delivered to this receiver are ignored.
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            switch(status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Retrieve sms message from key
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    String extractedString = null;
                    // Sms messages are composed of "(contact_auth_code)"
                    extractedString = Utils.extractNumFromString("\\([0-9]{4}\\)", message);
                    // A match like "(1234)" is six characters, and subSequence(1,5) drops the
                    // parentheses so "1234" is forwarded as a CharSequence extra; no match or any
                    // other length sends nothing.
                    if (extractedString != null && extractedString.length() == 6){
                        Intent sms = new Intent();
                        sms.setAction(DONTALK_SMS_RECEIVE);
                        // Setting the package limits delivery to receivers inside this app.
                        sms.setPackage(context.getPackageName());
                        sms.putExtra("contact_auth_code", extractedString.subSequence(1,5));
                        context.sendBroadcast(sms);
                    }

                    break;
                // A timeout, like any unlisted status code, ends without a broadcast.
                case CommonStatusCodes.TIMEOUT:
                    break;
            }
        }
    }


    // App hash strings used by the SMS Retriever API
    private static final String HASH_TYPE = "SHA-256";
    /**
     * Nine SHA-256 bytes are 72 bits, which Base64 encodes into exactly 12 characters with no
     * padding; only the first NUM_BASE64_CHAR of those are kept.
     */
    public static final int NUM_HASHED_BYTES = 9;
    public static final int NUM_BASE64_CHAR = 11;

    /**
     * Returns one hash per signing certificate; a null context or an unknown package name yields
     * an empty list, and a signature whose hash comes back null is skipped.
     */
    public static ArrayList<String> getAppSignatures(Context context) {
        ArrayList<String> appCodes= new ArrayList<>();
        if ( context == null ) return appCodes;
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            Signature[] signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                String hash = hash(packageName, signature.toCharsString());
                if (hash != null) appCodes.add(String.format("%s", hash));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appCodes;
    }

    private static String hash(String packageName, String signature) {
        // The digest input is the package name and the certificate's character form, joined by a
        // single space.
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            byte[] hashSignature = messageDigest.digest();
            hashSignature = Arrays.copyOfRange(hashSignature, 0, NUM_HASHED_BYTES);
            // NO_WRAP keeps the output on one line, and the 12-character result is cut to its
            // first 11 characters.
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);              base64Hash=base64Hash.substring(0,NUM_BASE64_CHAR);
            return base64Hash;
        } catch (NoSuchAlgorithmException e) {
        }
        // Reached only when SHA-256 is unavailable, which makes getAppSignatures skip that
        // signature.
        return null;
    }
}
