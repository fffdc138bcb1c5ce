/*
 * Sort settings for a file list: the key, the direction, and whether the rule is global or tied to
 * a path.
 */
package com.zalrolor.gba.emulator.bean;

import java.util.Objects;

/**
 * 备注：排序规则
 */

public class SortRule {
    /**
     * Values for ruleId; XFile.sort leaves a list unchanged for RELEVANCE.
     */
    public static final int NAME = 0, SIZE = 1, DATE = 2, TYPE = 3, RELEVANCE = 4;
    public final String path; // 关联路径
    public final int ruleId;  // 规则 id
    public final boolean isGlobal;
    public final boolean isReverse; // 是否反转

    public SortRule(String path, int ruleId, boolean isGlobal, boolean isReverse) {
        this.path = path;
        this.ruleId = ruleId;
        this.isGlobal = isGlobal;
        this.isReverse = isReverse;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SortRule sortRule = (SortRule) obj;
        // path is excluded, so rules for different paths with the same settings are equal;
        // hashCode uses the same three fields.
        return ruleId == sortRule.ruleId && isGlobal == sortRule.isGlobal && isReverse == sortRule.isReverse;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ruleId, isGlobal, isReverse);
    }
}
