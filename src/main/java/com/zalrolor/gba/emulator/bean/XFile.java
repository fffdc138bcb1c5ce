/*
 * Wraps a file reached either as a java.io.File or as a DocumentFile, giving both one API for
 * name, path, metadata, reading, writing, renaming, moving and deleting. parse(Context, Uri) uses
 * a DocumentFile only when the resolved path can't be read; parse(File) uses one when
 * DocumentFileUtils returns a permission path and the tree URI resolves. Name, path, size and
 * modification time are captured at construction or on first use, and are changed later only by
 * this object's own rename or move. Empty instances carry just a display name and path and act as
 * existing directories. Equality rests on the path alone.
 */
package com.zalrolor.gba.emulator.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.caltedex.tools.top.component.compat.CollectionsCompat;
import com.caltedex.tools.top.component.compat.ComparatorCompat;
import com.caltedex.tools.top.component.log.LOG;
import com.caltedex.tools.top.component.utils.AppContext;
import com.caltedex.tools.top.component.utils.IOUtils;
import com.caltedex.tools.top.component.utils.UriUtils;
import com.caltedex.tools.top.component.utils.file.CutFileUtils;
import com.zalrolor.gba.emulator.utils.DocumentFileUtils;
import com.zalrolor.gba.emulator.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * 备注：新文件管理器中的文件类
 */

public class XFile {
    /**
     * Exactly one of file and dFile backs a normal instance; both stay null in empty and path-only
     * instances.
     */
    private File file;
    private DocumentFile dFile = null;
    private String fileName;
    private String parentPath;
    /**
     * parentPath plus a trailing slash, kept in step with parentPath so child paths are built by
     * concatenation.
     */
    private String parentPath_;
    /**
     * Set only by the DocumentFile constructors; getInputStream and writeFile use it for the
     * content resolver.
     */
    private Context context;
    /**
     * Non-null marks an empty instance, which short-circuits most accessors.
     */
    private String emptyInstanceName = null;
    private String emptyInstancePath = null;
    private String filePath;
    
    /**
     * Null until isDirectory is first called, then cached for the object's lifetime.
     */
    private Boolean isDirectory = null;
    /**
     * Captured once at construction; writes, renames and moves don't refresh it.
     */
    private long mLength = 0;
    private long mLastModified = 0;
    
    /**
     * Held softly, so the garbage collector may drop the image and getThumbnail then returns null.
     */
    private SoftReference<Bitmap> thumbnail = null;
    
    
    /**
     * Used only by the static factories; file and dFile stay null and both parent paths are empty.
     */
    private XFile() {
        parentPath = "";
        parentPath_ = "";
    }

    public XFile(File file) {
        this.file = file;
        // A bare name such as "a.txt" has a null parent, giving an empty parentPath and a
        // parentPath_ of "/".
        parentPath = checkParentPath(file.getParent());
        parentPath_ = parentPath + "/";

        fileName = file.getName();
        filePath = file.getPath();
        
        mLength = file.length();
        mLastModified = file.lastModified();
    }

    public XFile(Context context, String parentPath, DocumentFile file) {
        this.dFile = file;
        // For example "/sdcard/roms/" becomes "/sdcard/roms", so filePath joins it to the name
        // with a single slash.
        this.parentPath = checkParentPath(parentPath);
        parentPath_ = this.parentPath + "/";

        fileName = file.getName();
        filePath = parentPath_ + fileName;
        this.context = context;
        
        mLength = file.length();
        mLastModified = file.lastModified();
    }

    /**
     * Uses the caller's name instead of dFile.getName(); both parse methods build DocumentFile
     * instances this way.
     */
    public XFile(Context context, String parentPath, DocumentFile file, String fileName) {
        this.dFile = file;
        this.parentPath = checkParentPath(parentPath);
        parentPath_ = this.parentPath + "/";
        
        this.context = context;

        this.filePath = parentPath_ + fileName;
        this.fileName = fileName;
        
        mLength = file.length();
        mLastModified = file.lastModified();
    }

    // 去掉父路径末尾的 /
    private String checkParentPath(String p) {
        // A null parent, as from a bare file name, becomes an empty string.
        if (p == null) {
            return "";
        } else if (p.endsWith("/")) {
            // Only one trailing slash is removed, so "/a//" becomes "/a/".
            return p.substring(0, p.length() - 1);
        } else {
            return p;
        }
    }

    public static XFile parse(Context context, Uri uri) {
        // When the URI does not resolve to a readable path, the single-URI DocumentFile gets an
        // empty parent, so its getPath is "/" plus its name.
        String path = UriUtils.getPath(context, uri);
        if (!FileUtils.canRead(path)) {
            DocumentFile file = DocumentFile.fromSingleUri(context, uri);
            return new XFile(context, "", file, file.getName());
        } else {
            return new XFile(new File(path));
        }
    }

    public static XFile parse(File file) {
        String path = file.getPath();
        // A non-null result selects the DocumentFile route; if fromTreeUri returns null, the plain
        // File is used instead.
        String parentPath = DocumentFileUtils.getPermissionPath(path);
        DocumentFile dFile;
        if (parentPath != null) {
            dFile = DocumentFile.fromTreeUri(AppContext.getApplicationContext(), Uri.parse(DocumentFileUtils.pathToDocumentUri(path)));
            if (dFile != null) {
                // Parent and name come from the given File, so getPath reproduces that file's
                // path.
                return new XFile(AppContext.getApplicationContext(), file.getParent(), dFile, file.getName());
            }
        }
        return new XFile(file);

    }

    /**
     * Empty instances report their stored name; otherwise the cached name wins, and the backing
     * object is asked only when that is null.
     */
    public String getName() {
        if (isEmptyInstance()) return emptyInstanceName;
        if (fileName != null) return fileName;
        if (file != null) {
            fileName = file.getName();
        } else {
            fileName = dFile.getName();
        }
        return fileName;
    }
    
    public String getEndName() {
        String name = getName();
        // A null or empty name yields null rather than a suffix.
        if (TextUtils.isEmpty(name)) return null;
        return FileUtils.subFileEnd(name);
    }

    public String getParentPath() {
        return parentPath;
    }


    /**
     * 获取父路径并且后面带一个 /
     */
    public String getParentPath_() {
        return parentPath_;
    }

    /**
     * Same lookup order as getName: empty-instance path, then cached path, then one built from the
     * backing object.
     */
    public String getPath() {
        if (isEmptyInstance()) return emptyInstancePath;
        if (filePath != null) return filePath;
        if (file != null) {
            filePath = file.getPath();
        } else {
            filePath = parentPath_ + dFile.getName();
        }
        return filePath;
    }

    /**
     * A File gets its URI from FileUtils.getFileUri, a DocumentFile returns its own URI, and an
     * empty instance has none.
     */
    public Uri getUri() {
        if (isEmptyInstance()) return null;
        if (file != null) {
            return FileUtils.getFileUri(file);
        } else {
            return dFile.getUri();
        }
    }
    
    public long length() {
        return mLength;
    }
    
    public long lastModified() {
        return mLastModified;
    }

    public boolean isEmptyInstance() {
        return emptyInstanceName != null;
    }

    public boolean isDirectory() {
        // Empty instances always count as directories.
        if (isEmptyInstance()) return true;
        
        if (this.isDirectory != null) return this.isDirectory;
        
        if (file != null) {
            this.isDirectory = file.isDirectory();
        } else {
            this.isDirectory = dFile.isDirectory();
        }
        return this.isDirectory;
    }

    /**
     * Unlike the cached fields, existence is asked of the backing storage on every call.
     */
    public boolean exists() {
        if (isEmptyInstance()) return true;
        if (file != null) return file.exists();
        return dFile.exists();
    }

    public boolean isDocumentFile() {
        return dFile != null;
    }

    public DocumentFile getDocumentFile() {
        return this.dFile;
    }

    public File getFile() {
        return this.file;
    }

    /**
     * Only File-backed instances move; for a DocumentFile result stays false and nothing changes.
     * The target is compared exactly with the slash-stripped parentPath, and a match succeeds
     * without touching the disk.
     */
    public boolean moveTo(String targetPath) {
        if (isEmptyInstance()) return false;
        if (targetPath.equals(parentPath)) return true; // 目录一致

        boolean result = false;
        File newFile = null;
        if (file != null) {
            result = CutFileUtils.moveTo(file, targetPath);
            // The new location is built from the cached fileName, and after a successful move
            // every path field is rebuilt from it.
            newFile = new File(targetPath, fileName);
        }

        if (result && newFile != null) {
            file = newFile;
            parentPath = checkParentPath(file.getParent());
            parentPath_ = parentPath + "/";
            filePath = file.getPath();
        }
        return result;
    }

    /**
     * A File is renamed inside parentPath, a DocumentFile through its own renameTo. On success
     * only file, name and path change; parentPath, size, date and the directory flag are kept.
     */
    public boolean renameTo(String newName) {
        if (isEmptyInstance()) return false;
        boolean result;
        File newFile = null;

        if (file != null) {
            newFile = new File(parentPath, newName);
            result = file.renameTo(newFile);
        } else {
            result = dFile.renameTo(newName);
        }
        if (result) {
            if (newFile != null) {
                file = newFile;
            }
            fileName = newName;
            filePath = parentPath_ + newName;
        }
        return result;

    }

    /**
     * Returns null when opening fails, after printing the stack trace; the caller owns and must
     * close a returned stream.
     */
    public InputStream getInputStream() {
        InputStream inputStream = null;
        try {
            if (file != null) {
                inputStream = new FileInputStream(file);
            } else {
                inputStream = context.getContentResolver().openInputStream(dFile.getUri());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Reads in 1 KB chunks; an unopenable file gives an empty array, and a read error returns the
     * bytes read before it.
     */
    public byte[] readBytes() {
        InputStream in = getInputStream();
        if (in == null) return new byte[0];

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[1024];
            int len;
            while((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }

        return out.toByteArray();
    }

    /**
     * Each line gets a trailing "\n", so "a\r\nb" reads back as "a\nb\n"; decoding uses the
     * platform default charset.
     */
    public String readText() {
        InputStream in = getInputStream();
        if (in == null) return "";

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder result = new StringBuilder();
        try {
            String line;
            while((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Deletes through whichever backing object exists; cached name, path and metadata are left as
     * they were.
     */
    public boolean delete() {
        if (file != null) {
            return file.delete();
        }
        return dFile.delete();
    }
    
    public void setThumbnail(Bitmap bitmap) {
        // The old reference is cleared before being replaced, so the earlier bitmap is no longer
        // reachable through it.
        if (thumbnail != null) {
            thumbnail.clear();
        }
        thumbnail = new SoftReference<>(bitmap);
    }
    
    public Bitmap getThumbnail() {
        if (thumbnail == null) return null;
        return thumbnail.get();
    }
    
    /**
     * 向该文件写入另一个文件
     * @param file 要写入当前文件的文件，一般是外部的临时文件
     */
    public boolean writeFile(File file) {
        OutputStream out = null;
        BufferedInputStream in = null;
        BufferedOutputStream bout = null;
        try {
            // The source is opened first, so a missing or unreadable one leaves the target intact.
            in = new BufferedInputStream(new FileInputStream(file));
            // For a File target, an existing file is deleted before a new output stream creates it
            // again.
            if (this.file != null) {
                if (this.file.exists()) {
                    this.file.delete();
                }
                // 该文件也要有写入权限
                out = new FileOutputStream(this.file);
            } else {
                // The DocumentFile is deleted, then a new one with the same name is created in the
                // tree found by turning getParentPath() into a document URI.
                if (dFile.exists()) {
                    dFile.delete();
                }
                DocumentFile parent = DocumentFile.fromTreeUri(context, Uri.parse(DocumentFileUtils.pathToDocumentUri(getParentPath())));
                // This return comes after the delete above, so the earlier content is already
                // gone.
                if (parent == null || !parent.exists()) return false;

                DocumentFile newFile = parent.createFile("application/octet-stream", getName());
                if (newFile == null) return false;
                LOG.e("TAG", "newFile.canWrite: " + newFile.canWrite());

                out = context.getContentResolver().openOutputStream(newFile.getUri());
            }
            
            if (out == null) return false;
            
            bout = new BufferedOutputStream(out);
            
            // Copies in 1 KB chunks; the buffered data is flushed to the target only when bout is
            // closed in the finally block.
            byte[] buffer = new byte[1024];
            int len;
            while((len = in.read(buffer)) != -1) {
                bout.write(buffer, 0, len);
            }
            
            return true;
            
        } catch (Exception e) {
        } finally {
            // Closing bout also closes the out stream it wraps.
            IOUtils.closeQuietly(bout, in);
        }
        // Reached only after a caught exception, so every failure path returns false.
        return false;
    }

    /**
     * Empty instances answer getName and getPath from these values, count as existing directories
     * and refuse rename and move.
     */
    public static XFile createEmptyInstance(String name, String path) {
        XFile xFile = new XFile();
        xFile.emptyInstanceName = name;
        xFile.emptyInstancePath = path;
        return xFile;
    }

    /**
     * Path-only instances have no backing object; getPath, toString, equals and hashCode work, so
     * they compare by path with full instances.
     */
    public static XFile createFilePathInstance(String path) {
        XFile xFile = new XFile();
        xFile.filePath = path;
        return xFile;
    }


    
    /**
     * Lists of fewer than two items, and RELEVANCE or unknown rule ids, are left as they are.
     * Names are lower-cased with the default locale before comparing, so order ignores case.
     */
    public static void sort(List<XFile> data, SortRule rule) {
        if (data == null || data.size() < 2) return ;

        switch (rule.ruleId) {
            case SortRule.NAME:
                // 名称排序
                CollectionsCompat.sort(data, (o1, o2) -> {
                    // isReverse is read on every comparison, and reversing swaps the operands
                    // rather than negating the result.
                    if (rule.isReverse) {
                        return o2.getName().toLowerCase().compareTo(o1.getName().toLowerCase());
                    }
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                });
                break;
            
            case SortRule.SIZE:
                // 文件大小排序
                CollectionsCompat.sort(data, (o1, o2) -> {
                    if (rule.isReverse) {
                        return Long.compare(o2.length(), o1.length());
                    }
                    return Long.compare(o1.length(), o2.length());
                });
                break;
            
            case SortRule.DATE:
                // 文件修改日期排序
                CollectionsCompat.sort(data, (o1, o2) -> {
                    if (rule.isReverse) {
                        return Long.compare(o2.lastModified(), o1.lastModified());
                    }
                    return Long.compare(o1.lastModified(), o2.lastModified());
                });
                break;
            
            case SortRule.TYPE:
                // TYPE ignores isReverse for names: folders are always sorted ascending by name,
                // and among files only the suffix order is reversed.
                ComparatorCompat<XFile> comparator = (o1, o2) -> o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                // The choice rests on the first element alone, so the list is taken to be all
                // folders or all files.
                if (data.get(0).isDirectory()) {
                    // 第一个文件是文件夹，所以该目录是都是文件夹
                    CollectionsCompat.sort(data, comparator.toComparator());
                } else {
                    // 其他格式的排序依次是优先文件后缀排序，再名称顺序排序
                    ComparatorCompat<XFile> comparator2 = (o1, o2) -> {
                        // Suffixes are lower-cased too, so suffixes differing only in case sort
                        // together.
                        String c1 = o1.getEndName().toLowerCase();
                        String c2 = o2.getEndName().toLowerCase();
                        if (rule.isReverse) {
                            return c2.compareTo(c1);
                        }
                        return c1.compareTo(c2);
                    };
                    // Files with equal suffixes fall through to the ascending name comparison.
                    comparator2 = comparator2.thenComparing(comparator);
                    CollectionsCompat.sort(data, comparator2.toComparator());
                }

                break;
        }
    }

    /**
     * 名称排序
     */
    public static void sortByName(List<XFile> data) {
        // Always ascending and case-insensitive, the same key as SortRule.NAME without reversal.
        CollectionsCompat.sort(data, new Comparator<XFile>() {
            @Override
            public int compare(XFile o1, XFile o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });
    }

    @Override
    public String toString() {
        return getPath();
    }

    /**
     * Equal when paths match, whatever the backing or cached metadata; two instances with null
     * paths are also equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        XFile xFile = (XFile) obj;
        return Objects.equals(getPath(), xFile.getPath());
    }

    /**
     * Hashes only the path, consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getPath());
    }
}
