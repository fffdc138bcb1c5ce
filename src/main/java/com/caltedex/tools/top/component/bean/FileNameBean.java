/*
 * Holds a file name split into a base name and an extension without the dot. Chained mutators edit
 * either part in place and return the same instance. The single-string constructor strips any
 * directory part and splits at the last dot. copy yields a separate instance, so later edits to
 * one do not show in the other, and toString rejoins the parts with a dot.
 */
package com.caltedex.tools.top.component.bean;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public class FileNameBean {

    /**
     * 文件名：不带后缀的名称部分。
     */
    private String name;

    /**
     * 无点文件后缀名：区分文件类型用的一个后缀标记。
     */
    private String suffix = "";

    /**
     * 去掉路径部分，按最后一个点拆分出名称与后缀
     */
    public FileNameBean(@NonNull String originalName) {
        // The greedy match removes everything up to the last slash or backslash, so both separator
        // styles work: "dir/sub/photo.JPG" becomes "photo.JPG".
        String fileName = originalName.replaceFirst("^.*[\\\\/]", "");
        // The last dot wins: "archive.tar.gz" gives name "archive.tar" and suffix "gz", ".hidden"
        // gives an empty name and suffix "hidden", and "README" keeps the empty suffix.
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex != -1) {
            // Only this branch trims; a name without a dot keeps any surrounding spaces.
            name = fileName.substring(0, dotIndex).trim();
            suffix = fileName.substring(dotIndex + 1).trim();
        } else {
            name = fileName;
        }
    }

    public FileNameBean(@NonNull String name, @NonNull String suffix) {
        this.name = name;
        this.suffix = suffix;
    }

    public FileNameBean setName(@NonNull String name) {
        this.name = name;
        return this;
    }

    public FileNameBean setSuffix(@NonNull String suffix) {
        this.suffix = suffix;
        return this;
    }

    public FileNameBean appendName(@NonNull String newName) {
        this.name += newName;
        return this;
    }

    public FileNameBean removeName(@NonNull String name) {
        // Removes every occurrence, not just the first: removing "ab" from "abcab" leaves "c".
        this.name = this.name.replace(name, "");
        return this;
    }

    public FileNameBean subName(int start) {
        // A negative start, or one at or past the end, leaves the name unchanged instead of
        // throwing, so this never empties the name.
        if (start >= 0 && start < name.length()) {
            this.name = name.substring(start);
        }
        return this;
    }

    public FileNameBean eatName(int count) {
        // Drops count trailing characters only when count is below the length: "report1" with
        // count 1 gives "report", while count 7 is ignored.
        if (count >= 0 && count < name.length()) {
            this.name = this.name.substring(0, this.name.length() - count);
        }
        return this;
    }

    public FileNameBean appendSuffix(@NonNull String newSuffix) {
        this.suffix += newSuffix;
        return this;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getSuffix() {
        return suffix;
    }

    /**
     * @return 带点的后缀名
     */
    @NonNull
    public String getDotSuffix() {
        // Returns just "." when the suffix is empty.
        return "." + suffix;
    }

    public boolean hasSuffix() {
        return !TextUtils.isEmpty(suffix);
    }

    @NonNull
    public FileNameBean toLowerCaseSuffix() {
        this.suffix = suffix.toLowerCase();
        return this;
    }

    @NonNull
    public FileNameBean copy() {
        return new FileNameBean(name, suffix);
    }

    @NonNull
    @Override
    public String toString() {
        // The dot is always inserted, so a name without a suffix prints as "README."; hasSuffix
        // tells the cases apart.
        return name + "." + suffix;
    }
}
