/*
 * Keeps one process-wide SslUtility built from the first Context passed to newInstance, and builds
 * TLS socket factories that trust the certificates in a BKS trust store packaged as a raw
 * resource. newInstance must run before getInstance, which otherwise throws; later newInstance
 * calls return the first instance and ignore their context.
 */
package com.melrevik.dontalk2.ssl;

import android.content.Context;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslUtility {

    private static SslUtility mInstance;
    private Context mContext = null;
    private SSLSocketFactory sslSocketFactory = null;

    private static final String TAG = "SslUtility";

    public static SslUtility getInstance() {
        if (mInstance == null) {
            throw new RuntimeException("first call must be to SslUtility.newInstance(Context) ");
        }
        return mInstance;
    }

    public static SslUtility newInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SslUtility(context);
        }
        return mInstance;
    }

    /**
     * Public, so instances can also be built outside the singleton; each one uses its own context
     * for resource lookups.
     */
    public SslUtility(Context context) {
        mContext = context;
    }

    /**
     * 리소스의 트러스트 스토어(BKS Type)에 있는 인증서를 신뢰하는 소켓 팩토리를 만든다.
     *
     * @param resId          트러스트 스토어 리소스 ID
     * @param trustStorePass 트러스트 스토어 비밀번호
     * @return 소켓 팩토리, 실패 시 null
     */
    public SSLSocketFactory getSocketFactory(int resId, String trustStorePass) {
        SSLSocketFactory sf = null;
        try {
            KeyStore trustStore = KeyStore.getInstance("BKS");

            // With a null password the store is loaded without checking its integrity.
            trustStore.load(mContext.getResources().openRawResource(resId),
                    trustStorePass != null ? trustStorePass.toCharArray() : null);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(trustStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            SSLContext sslCtx = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered; the null random
            // source selects the default.
            sslCtx.init(null, trustManagers, null);

            sf = sslCtx.getSocketFactory();
        } catch (Exception e) {
            // Any failure, such as a missing resource, a wrong password or an unsupported store
            // type, is printed and the method returns null.
            e.printStackTrace();
        }

        return sf;
    }
}
