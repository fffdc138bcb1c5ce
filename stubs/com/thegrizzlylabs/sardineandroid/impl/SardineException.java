// Stand-in for the Sardine Android WebDAV client: a small replacement written for this project.
// Raised on any non-2xx answer; the status code is also in the message.
package com.thegrizzlylabs.sardineandroid.impl;

import java.io.IOException;

public class SardineException extends IOException {
    private final int statusCode;

    public SardineException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
