/*
 * Pairs a billing response code with a message that always shows the code, so a failure can be
 * logged or displayed as is.
 */
package com.melrevik.dontalk2.util;

/**
 * 결제 처리 결과. 응답 코드(IabHelper.BILLING_RESPONSE_RESULT_*)와 메시지를 담는다.
 * 응답 코드가 BILLING_RESPONSE_RESULT_OK 일 때만 성공이다.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null or blank message gives "Billing response 3"; otherwise the code is appended, as
        // in "... (response: 3)".
        if (message == null || message.trim().length() == 0) {
            mMessage = "Billing response " + response;
        } else {
            mMessage = message + " (response: " + response + ")";
        }
    }

    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
}
