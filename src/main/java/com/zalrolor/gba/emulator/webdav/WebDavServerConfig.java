/*
 * Holds immutable WebDAV server settings and normalizes the URL so that paths can be appended to
 * it directly; the two-argument constructor falls back to a built-in default address.
 */
package com.zalrolor.gba.emulator.webdav;

public class WebDavServerConfig {
    /**
     * 坚果云 WebDAV 默认地址
     */
    private static final String DEFAULT_URL = "https://dav.jianguoyun.com/dav/";
    private final String url;
    private final String account;
    private final String password;

    public WebDavServerConfig(String account, String password) {
        this(DEFAULT_URL, account, password);
    }

    public WebDavServerConfig(String url, String account, String password) {
        this.url = normalizeUrl(url);
        this.account = account;
        this.password = password;
    }

    /**
     * Trims the URL and appends a trailing slash, so " host/dav " becomes "host/dav/"; null or
     * blank input becomes an empty string.
     */
    private static String normalizeUrl(String url) {
        if (url == null || url.trim().isEmpty())
            return "";
        url = url.trim();

        if (!url.endsWith("/"))
            url += "/";
        return url;
    }

    public String getUrl() {
        return url;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }
}
