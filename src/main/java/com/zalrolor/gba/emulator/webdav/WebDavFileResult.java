/*
 * Holds the outcome of a download: a status code, which is 0 on success, and the content, with
 * empty content stored as null.
 */
package com.zalrolor.gba.emulator.webdav;

public class WebDavFileResult {
    public final int code;
    public byte[] bytes;

    public WebDavFileResult(int code, byte[] bytes) {
        this.code = code;
        this.bytes = bytes == null || bytes.length == 0 ? null : bytes;
    }
}
