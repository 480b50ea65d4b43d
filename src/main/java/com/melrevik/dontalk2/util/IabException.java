package com.melrevik.dontalk2.util;

/**
 * 결제처리하는 동안 발생하는 예외입니다. 결제 결과 객체(IabResult)를 포함합니다.
 */
public class IabException extends Exception {


    /** The IAB result */
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    /**
     * Wraps the code and message in a new IabResult, with no cause.
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * r is read before anything else, so a null result fails here. The exception message is always
     * the result's message.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (which contains the error code and message) */
    public IabResult getResult() { return mResult; }
}
