/*
 * Names the source and destination keys and buckets for one S3 copy; the fields are set through
 * the constructor and no setters exist.
 */
package com.melrevik.dontalk2.domains;

public class S3CopyItem {
    String mSource;
    String mDestination;
    String mSourceBucket;
    String mDestinationBucket;

    /**
     * Arguments come in the order source, source bucket, destination, destination bucket, which
     * differs from the field order.
     */
    public S3CopyItem(String src, String srcBucket, String dest, String destBucket) {
        mSource=src;
        mDestination=dest;
        mSourceBucket=srcBucket;
        mDestinationBucket=destBucket;
    }

    public String getSource() {
        return mSource;
    }
    public String getDestination() {
        return mDestination;
    }
    /**
     * Returns the bucket that holds the source key.
     */
    public String getSrouceBucket() {
        return mSourceBucket;
    }
    public String getDestinationBucket() {
        return mDestinationBucket;
    }
}
