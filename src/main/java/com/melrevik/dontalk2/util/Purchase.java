package com.melrevik.dontalk2.util;

/**
 * 인앱 결제 구매 정보.
 * DontalkStoreService 가 Gson 으로 서버(/setOrder/checkPlayStoreOrder 의 inAppDataList)에 보내므로
 * 필드 이름이 전송 형식이다.
 */
public class Purchase {
    String mOrderId;
    String mSku;
    String mDeveloperPayload;
    String mOriginalJson;

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getOriginalJson() { return mOriginalJson; }
    public void setOriginalJson(String originalJson) { mOriginalJson = originalJson; }
}
