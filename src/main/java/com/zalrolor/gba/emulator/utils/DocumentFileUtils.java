/*
 * Maps external-storage file paths to Storage Access Framework document URIs and decides whether a
 * path lies under a tree the app holds a persisted permission for. getPermissionPathList builds a
 * cached list from the content resolver's persisted URI permissions, turning each tree URI into a
 * filesystem path under ROOT_EXTERNAL_PATH and sorting the list by path length. getPermissionUri
 * returns the first entry whose path is a prefix of the requested path. parseDocumentFile joins
 * that granted tree URI with the document part of pathToRequestUri to reach the requested folder.
 * addPermissionPath clears the shared static cache so the next lookup re-reads the grants.
 */
package com.zalrolor.gba.emulator.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.caltedex.tools.top.component.utils.AppContext;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DocumentFileUtils
 */
public class DocumentFileUtils {
    private static final String SP_NAME = "NeedPermissionPath";

    /**
     * Cache of granted paths. Null means it has not been built yet or was cleared by
     * addPermissionPath.
     */
    private static List<UriBean> mPermissionPathList;

    /**
     * Path to Uri,用于浏览
     * content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata
     */
    public static String pathToDocumentUri(String path) {
        //Android/data/...
        String relativePath = path.substring(path.indexOf("Android"));

        //data/...
        String _relativePath = relativePath.replace("Android/", "");

        // The path must contain "Android", or the substring above throws. Example:
        // ".../Android/data/com.x/files" gives relativePath "Android/data/com.x/files",
        // _relativePath "data/com.x/files" and first_name "data"; with no further slash the whole
        // remainder is used.
        int pos = _relativePath.indexOf("/");
        String first_name = pos != -1 ? _relativePath.substring(0, pos) : _relativePath;


        //primary%3AAndroid%2Fdata%2F...
        String encode = Uri.encode(relativePath);
        // The tree segment names only the first folder under Android, while the document segment
        // carries the whole relative path with "/" encoded as %2F, e.g.
        // tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2Fcom.x.
        return "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2F" + first_name
                + "/document/primary%3A" + encode;
    }

    /**
     * content://com.android.externalstorage.documents/document/primary:Android/data/...
     */
    public static Uri pathToRequestUri(String path) {
        // replaceFirst treats its first argument as a regular expression. It strips the storage
        // root and separator, so ROOT/Android/data becomes "Android/data" and the document id is
        // "primary:Android/data".
        path = path.replaceFirst(FilePathConfigs.ROOT_EXTERNAL_PATH + File.separator, "");

        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                "primary:" + path);
    }


    /**
     * 解析已有权限的路径
     */
    public static DocumentFile parseDocumentFile(String path) {
        // Null when no persisted grant covers the path, so no URI is built.
        UriBean uriBean = getPermissionUri(path);
        if (uriBean == null) return null;

        Uri requestUri = pathToRequestUri(path);
        String docUri = requestUri.toString();
        //content://com.android.externalstorage.documents/document/primary:Android/data

        String baseUri = uriBean.uri.toString();
        // Removing the authority leaves "/document/primary...", which is appended to the granted
        // tree URI so that the result addresses the requested document inside that tree.
        baseUri = baseUri + docUri.replaceFirst("content://com.android.externalstorage.documents", "");
        /*
        首先获取已授权的Uri permission:
        Android/data/data/com.zalrolor.gba.emulator.debug, Uri{tree/primary:Android/data/data/com.zalrolor.gba.emulator.debug/document/primary:Android/data/data/com.zalrolor.gba.emulator.debug}
        Android/data/com.zalrolor.gba.emulator, Uri{tree/primary:Android/data/com.zalrolor.gba.emulator/document/primary:Android/data/com.zalrolor.gba.emulator}
        Android/data/com.zalrolor.gba.emulator, Uri{content://com.android.externalstorage.documents/tree/primary%3AAndroiddata}
        Android/data, Uri{content://com.android.externalstorage.documents/tree/primary%3AAndroiddata}

        此时需要取出了上面第二个Uri
        tree/primary:Android/data/com.zalrolor.gba.emulator/document/primary:Android/data/com.zalrolor.gba.emulator
        再将自己要请求的Uri拼接上去，
        tree/primary:Android/data/com.zalrolor.gba.emulator + document/primary:Android/data/com.zalrolor.gba.emulator/temp
        才是最终可以访问的 自己文件夹的Uri
        */

        Context context = AppContext.getApplicationContext();

        // The single-document file is used only as a null check; the returned object is built from
        // the same URI as a tree.
        DocumentFile parentFile = DocumentFile.fromSingleUri(context, Uri.parse(baseUri));
        if (parentFile == null)
            return null;
        return DocumentFile.fromTreeUri(context, Uri.parse(baseUri));
    }

    /**
     * 判断是否有权限
     */
    public static boolean pathHasPermission(String path) {
        // True only when a granted entry with a non-empty path is a prefix of the given path.
        return getPermissionPath(path) != null;
    }


    //第一个param表示path，第二个param表示此路径的Uri目录
    private static synchronized List<UriBean> getPermissionPathList() {
        // Built once under the class lock, because the method is static synchronized; later calls
        // return the cached list until addPermissionPath clears it.
        if (mPermissionPathList == null) {
            mPermissionPathList = new ArrayList<>();
            ContentResolver contentResolver = AppContext.getApplicationContext().getContentResolver();
            List<UriPermission> uriPermissionList = contentResolver.getPersistedUriPermissions();
            for (UriPermission uriPermission : uriPermissionList) {
                Uri uri = uriPermission.getUri();
                // getPath gives the decoded path, e.g. "/tree/primary:Android/data".
                String path = uri.getPath();

                //Android/data --> /Android/data,需要删除第一个/
                String subPath = path.replace("/tree/primary:", "");
                // A grant on the volume root leaves an empty subPath or "/". That would turn into
                // a prefix of every path, so it is skipped.
                if (subPath.length() == 0 || subPath.equals("/"))
                    continue;

                // "Android/data" becomes ROOT/Android/data, the same form as the filesystem paths
                // that callers pass in.
                String uriInitPath = FilePathConfigs.ROOT_EXTERNAL_PATH + "/" + subPath;
                mPermissionPathList.add(new UriBean(uriInitPath, uri));
            }
            /*
            Android/data/data/com.zalrolor.gba.emulator.debug, Uri{tree/primary:Android/data/data/com.zalrolor.gba.emulator.debug/document/primary:Android/data/data/com.zalrolor.gba.emulator.debug}
            Android/data/com.zalrolor.gba.emulator, Uri{tree/primary:Android/data/com.zalrolor.gba.emulator/document/primary:Android/data/com.zalrolor.gba.emulator}
            Android/data/com.zalrolor.gba.emulator, Uri{content://com.android.externalstorage.documents/tree/primary%3AAndroiddata}
            Android/data, Uri{content://com.android.externalstorage.documents/tree/primary%3AAndroiddata}
             */
            //按路径长度升序排序，路径越短权限越小
            Collections.sort(mPermissionPathList, (o1, o2)-> Integer.compare(o1.path.length(), o2.path.length()));
        }
        // The shared cached list itself is returned.
        return mPermissionPathList;
    }

    /**
     * 添加授权的路径
     */
    public static void addPermissionPath(String path) {
        // The argument is ignored. Clearing the cache makes the next lookup query the content
        // resolver again, so call this after the new grant has been persisted.
        mPermissionPathList = null;
    }

    /**
     * 是否有权限
     */
    public static String getPermissionPath(String path) {
        UriBean uriBean = getPermissionUri(path);
        if (uriBean != null && !TextUtils.isEmpty(uriBean.path))
            return uriBean.path;
        return null;
    }

    private static UriBean getPermissionUri(String path) {
        List<UriBean> uriPermissionList = getPermissionPathList();
        for (UriBean uriBean : uriPermissionList) {
            // indexOf == 0 is a prefix test. Because the list is sorted shortest first, the
            // shortest matching grant is returned.
            if (path.indexOf(uriBean.path) == 0) {
                return uriBean;
            }
        }
        return null;
    }

    /**
     * True only on Android 11 (API R) or later when java.nio reports the file as not writable,
     * which includes a file that does not exist. On earlier versions it always returns false.
     */
    public static boolean checkDocumentFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Files.isWritable(file.toPath())) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    // 封装URI信息的Bean
    public static class UriBean {
        /**
         * Filesystem form of the granted path, compared as a prefix by getPermissionUri.
         */
        String path;
        /**
         * The persisted tree URI; parseDocumentFile uses it as the base.
         */
        Uri uri;

        UriBean(String path, Uri uri) {
            this.path = path;
            this.uri = uri;
        }
    }
}
