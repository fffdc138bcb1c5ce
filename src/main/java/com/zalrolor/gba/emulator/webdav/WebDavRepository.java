/*
 * Performs WebDAV operations through the shared Sardine client and turns failures into a status
 * code and a localized message. testConnection sets credentials and lists the base URL, and
 * success marks the credentials as initialized. openFile uses that mark to skip setting
 * credentials again. uploadFile and createDirectory use whatever credentials the client already
 * holds. Server paths are joined onto the config URL after a leading slash is dropped. The
 * synchronous methods return 0 or a code from describe. Only the callback form of testConnection
 * runs on an IO thread and reports back on the UI thread.
 */
package com.zalrolor.gba.emulator.webdav;

import android.content.Context;
import android.util.Pair;

import com.caltedex.tools.top.component.thread.ThreadWrapper;
import com.caltedex.tools.top.component.utils.AppContext;
import com.caltedex.tools.top.component.utils.IOUtils;
import com.zalrolor.gba.emulator.R;
import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.SardineException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WebDavRepository {
    public static final int ERROR_CODE_AUTHENTICATION_FAILED = 401;
    public static final int ERROR_CODE_ACCESS_DENIED = 403;
    public static final int ERROR_CODE_RESOURCE_NOT_FOUND = 404;
    public static final int ERROR_CODE_OPERATION_NOT_ALLOWED = 405;
    public static final int ERROR_CODE_CONFLICT = 409;
    public static final int ERROR_CODE_REQUEST_LIMIT = 503;
    public static final int ERROR_CODE_INSUFFICIENT_STORAGE = 507;
    private static final String TAG = "WebDavRepository";
    private static WebDavRepository sInstance;
    private final Sardine sardine = SardineHolder.getInstance().getSardine();
    /**
     * Reset at each connection test; set after a test succeeds, or after a download that itself
     * set the credentials succeeds.
     */
    private boolean isCredentialsInited = false;

    /**
     * Maps each handled HTTP status to its message resource; describe uses the keys both for
     * direct status lookups and for searching exception messages.
     */
    private static final HashMap<Integer, Integer> ERROR_MSG_MAP = new HashMap<Integer, Integer>() {{
        put(ERROR_CODE_AUTHENTICATION_FAILED, R.string.webdav_error_401);
        put(ERROR_CODE_ACCESS_DENIED, R.string.webdav_error_403);
        put(ERROR_CODE_RESOURCE_NOT_FOUND, R.string.webdav_error_404);
        put(ERROR_CODE_OPERATION_NOT_ALLOWED, R.string.webdav_error_405);
        put(ERROR_CODE_CONFLICT, R.string.webdav_error_409);
        put(ERROR_CODE_REQUEST_LIMIT, R.string.webdav_error_503);
        put(ERROR_CODE_INSUFFICIENT_STORAGE, R.string.webdav_error_507);
    }};

    public interface Callback<T> {
        void onWebDavSuccess(T result);

        void onWebDavFailure(int errCode, String errDesc);
    }

    public static WebDavRepository getInstance() {
        if (sInstance == null) {
            synchronized (WebDavRepository.class) {
                if (sInstance == null)
                    sInstance = new WebDavRepository();
            }
        }
        return sInstance;
    }

    public void testConnection(WebDavServerConfig config, WebDavRepository.Callback<Boolean> callback) {
        // The network check runs on the IO thread and the result is posted to the UI thread, so
        // callbacks may touch views.
        ThreadWrapper.ioThreadExecute(() -> {
            Pair<Integer, String> desc = testConnection(config);
            if (desc == null)
                notifySuccess(callback, true);
            else
                notifyFailure(callback, desc);
        });
    }

    public Pair<Integer, String> testConnection(WebDavServerConfig config) {
        // Cleared first so a failed test leaves the flag false even if an earlier test had
        // succeeded.
        isCredentialsInited = false;
        try {
            sardine.setCredentials(config.getAccount(), config.getPassword());
            // A depth-0 listing queries only the base URL itself, which is enough to check that
            // the address and credentials are accepted; null then signals success.
            sardine.list(config.getUrl(), 0);
            isCredentialsInited = true;
            return null;
        } catch (IOException e) {
            return describe(e);
        }
    }

    public int uploadFile(WebDavServerConfig config, String filePathInServer, File localFile) {
        try {
            // Uses the credentials last set on the shared client; a URL ending in "dav/" and the
            // path "/saves/a.sav" give a URL ending in "dav/saves/a.sav".
            String url = config.getUrl() + stripLeadingSlash(filePathInServer);
            sardine.put(url, localFile, "application/octet-stream");
            // 0 means success; a failure returns the status from describe, or -1 when it is not
            // recognized.
            return 0;
        } catch (IOException e) {
            return describe(e).first;
        }
    }

    public WebDavFileResult openFile(WebDavServerConfig config, String filePathInServer) {
        byte[] bytes = null;
        int errCode = 0;
        boolean doSetCredentials = false;
        InputStream inputStream = null;
        try {
            // Credentials are set only when no earlier test or download has marked them as
            // initialized.
            if (!isCredentialsInited) {
                sardine.setCredentials(config.getAccount(), config.getPassword());
                doSetCredentials = true;
            }
            // The whole file is buffered in memory, read in 8 KB chunks; 128 KB is only the
            // starting capacity.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(128 * 1024);
            String url = config.getUrl() + stripLeadingSlash(filePathInServer);
            inputStream = sardine.get(url);
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            bytes = baos.toByteArray();
            // Marks the credentials as initialized only if this call set them and the download
            // finished.
            if (doSetCredentials)
                isCredentialsInited = true;
        } catch (IOException e) {
            // On failure the bytes stay null and the code comes from describe.
            errCode = describe(e).first;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return new WebDavFileResult(errCode, bytes);
    }

    public int createDirectory(WebDavServerConfig config, String filePathInServer) {
        try {
            String url = config.getUrl() + stripLeadingSlash(filePathInServer);
            sardine.createDirectory(url);
            return 0;
        } catch (IOException e) {
            return describe(e).first;
        }
    }

    /**
     * Null or empty becomes "", so the request goes to the base URL itself.
     */
    private String stripLeadingSlash(String url) {
        if (url == null || url.isEmpty())
            return "";
        if (url.startsWith("/"))
            return url.substring(1);
        return url;
    }

    private <T> void notifySuccess(Callback<T> callback, T t) {
        ThreadWrapper.uiThreadExecute(() -> callback.onWebDavSuccess(t));
    }

    private <T> void notifyFailure(Callback<T> callback, Pair<Integer, String> desc) {
        ThreadWrapper.uiThreadExecute(() -> callback.onWebDavFailure(desc.first, desc.second));
    }

    private Pair<Integer, String> describe(IOException e) {
        Context context = AppContext.getContext();
        int code = -1;
        String desc = null;

        // A SardineException carries the HTTP status; a mapped status gives its message, and an
        // unmapped one falls back to -1 with the generic message.
        if (e instanceof SardineException) {
            code = ((SardineException) e).getStatusCode();
            Integer res = ERROR_MSG_MAP.get(code);
            if (res == null)
                return describeUnknown();

            desc = context.getString(res);
            return new Pair<>(code, desc);
        }

        String message = e.getMessage();
        if (message == null || message.isEmpty())
            return describeUnknown();

        // For other IO errors the message text is searched for any mapped status number, so "...
        // 404 ..." yields 404; HashMap order decides which code wins when several appear.
        for (Map.Entry<Integer, Integer> entry : ERROR_MSG_MAP.entrySet()) {
            if (message.contains(String.valueOf(entry.getKey())))
                return new Pair<>(entry.getKey(), context.getString(entry.getValue()));
        }
        return describeUnknown();
    }

    private Pair<Integer, String> describeUnknown() {
        return new Pair<>(-1, AppContext.getContext().getString(R.string.webdav_error_unknown));
    }
}
