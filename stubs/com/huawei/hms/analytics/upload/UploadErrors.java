package com.huawei.hms.analytics.upload;

/**
 * A stand-in for the HMS base SDK's upload errors: the exception for unusable upload URLs.
 */
public class UploadErrors {

    public static class UploadUrlException extends Exception {
        public UploadUrlException(String message) {
            super(message);
        }
    }
}
