// Stand-in for the Sardine Android WebDAV client: a small replacement written for this project,
// with only the calls the app makes (OkHttpSardine does them over OkHttp).
package com.thegrizzlylabs.sardineandroid;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface Sardine {
    void setCredentials(String username, String password);

    List<DavResource> list(String url, int depth) throws IOException;

    void put(String url, File localFile, String contentType) throws IOException;

    InputStream get(String url) throws IOException;

    void createDirectory(String url) throws IOException;
}
