/*
 * Names how a first path relates to a second one; the helpers each test one case, and isChildOrOwn
 * accepts both CHILD and EQUAL.
 */
package com.zalrolor.gba.emulator.bean;

/**
 * 备注：两个路径的比较结果
 */

public enum PathCompareResult {
    EQUAL,  // 两个路径一致
    PARENT, // 第 1 个比第 2 个路径是父路径
    CHILD, // 第 1 个比第 2 个路径是子路径
    NOT_EQUAL,    // 第 1 个比第 2 个路径既不是父路径也不是子路径
    ;

    public boolean isChild() {
        return this == CHILD;
    }

    public boolean isParent() {
        return this == PARENT;
    }

    public boolean isEqual() {
        return this == EQUAL;
    }

    public boolean isChildOrOwn() {
        return this == CHILD || this == EQUAL;
    }
}
