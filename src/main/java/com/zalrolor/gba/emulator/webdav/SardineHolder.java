/*
 * Keeps one process-wide Sardine WebDAV client and stores the server URL, account and password in
 * a private preferences file. getInstance builds the holder lazily, and the holder creates the
 * client once and shares it. loadConfig and saveConfig read and write the three keys. The password
 * is stored by XORing each byte with 0xaa and writing it as hex, and the same step reverses it on
 * load. hasConfig takes a non-empty account as the sign that a configuration was saved.
 */
package com.zalrolor.gba.emulator.webdav;

import android.content.Context;
import android.content.SharedPreferences;

import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

public class SardineHolder {
    private static SardineHolder sInstance = null;
    private SharedPreferences sp;
    /**
     * Every getSardine caller receives this same instance, so credentials set on it by one caller
     * apply to all of them.
     */
    private Sardine sardine;
    private static final String KEY_URL = "webdavUrl";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";

    public static SardineHolder getInstance() {
        if (sInstance == null) {
            synchronized (SardineHolder.class) {
                if (sInstance == null)
                    sInstance = new SardineHolder();
            }
        }
        return sInstance;
    }

    private SardineHolder() {
        this.sardine = new OkHttpSardine();
    }

    public Sardine getSardine() {
        return sardine;
    }

    /**
     * Only the account is checked, so a saved URL or password with an empty account still counts
     * as no configuration.
     */
    public boolean hasConfig(Context context) {
        return !getSp(context).getString(KEY_ACCOUNT, "").isEmpty();
    }

    public WebDavServerConfig loadConfig(Context context) {
        return new WebDavServerConfig(
                getSp(context).getString(KEY_URL, ""),
                getSp(context).getString(KEY_ACCOUNT, ""),
                decrypt(getSp(context).getString(KEY_PASSWORD, "")));
    }

    public void saveConfig(Context context, WebDavServerConfig config) {
        getSp(context).edit()
                .putString(KEY_URL, config.getUrl())
                .putString(KEY_ACCOUNT, config.getAccount())
                .putString(KEY_PASSWORD, encrypt(config.getPassword()))
                .apply();
    }

    /**
     * Caches the preferences from the first context passed in; later calls reuse that object
     * whatever context they supply.
     */
    private SharedPreferences getSp(Context context) {
        return sp == null ? (sp = context.getSharedPreferences("WebdavConfig", Context.MODE_PRIVATE)) : sp;
    }

    private static String encrypt(String str) {
        if (str == null || str.isEmpty())
            return "";

        // Each byte of the default-charset encoding is XORed with 0xaa and written as two
        // lowercase hex digits; for example "ab" gives 0x61^0xaa=0xcb and 0x62^0xaa=0xc8, so
        // "cbc8".
        byte[] bytes = str.getBytes();
        StringBuilder stringBuilder = new StringBuilder();
        for (byte src : bytes) {
            stringBuilder.append(String.format("%02x", (src ^ 0xaa) & 0xff));
        }
        return stringBuilder.toString();
    }

    private static String decrypt(String str) {
        if (str == null || str.isEmpty())
            return "";

        int length = str.length();
        // An odd length cannot be split into hex pairs, so it yields an empty password instead of
        // failing.
        if (length % 2 != 0)
            return "";

        byte[] byteData = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            // Parses each two-digit hex pair and XORs it with 0xaa again, undoing encrypt; "cbc8"
            // gives back "ab". A pair that is not hex throws NumberFormatException.
            byteData[i / 2] = (byte) ((Integer.parseInt(str.substring(i, i + 2), 16)) ^ 0xaa);
        }
        return new String(byteData);
    }
}
