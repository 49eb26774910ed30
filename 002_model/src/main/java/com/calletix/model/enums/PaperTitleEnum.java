/*
 * Lists the fixed sections of a paper in order. Each section has a sequence value 0 to 8, a
 * Chinese numeral node for the six numbered body sections and a section title. Static lookups by
 * value, node or title scan values() and return the first match or null.
 */
package com.calletix.model.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * 论文标题枚举
 */
public enum PaperTitleEnum {

    SUMMARY(0, "", "摘要"),

    KEYWORD(1, "", "关键词"),

    TEXT_1(2, "一", "问题的提出"),

    TEXT_2(3, "二", "文献综述"),

    TEXT_3(4, "三", "相关概念的界定"),

    TEXT_4(5, "四", "研究方法"),

    TEXT_5(6, "五", "结果与讨论、分析"),

    TEXT_6(7, "六", "建议与研究不足之处"),

    REFERENCE(8, "", "参考文献"),

    ;

    private final int value;

    /**
     * Empty for SUMMARY, KEYWORD and REFERENCE, which carry no numeral.
     */
    private final String node;

    private final String title;

    /**
     * 枚举 [get] 方法
     */
    public static PaperTitleEnum get(Integer value) {
        if (null == value) {
            return null;
        }
        // For example, get(8) returns REFERENCE and get(9) returns null.
        return Arrays.stream(values())
                .filter(e -> e.value == value.intValue()).findFirst().orElse(null);
    }

    /**
     * 枚举 [get] 方法
     */
    public static PaperTitleEnum getByNode(String node) {
        // A blank node returns null, so the three sections with an empty node are never found
        // here, only by value or title; getByNode("三") returns TEXT_3 with value 4.
        if (StringUtils.isBlank(node)) {
            return null;
        }
        return Arrays.stream(values())
                .filter(e -> e.node.equals(node)).findFirst().orElse(null);
    }

    /**
     * 枚举 [get] 方法
     */
    public static PaperTitleEnum getByTitle(String title) {
        // Matching is exact, so getByTitle("文献综述") gives TEXT_2, while surrounding spaces give
        // null.
        if (StringUtils.isBlank(title)) {
            return null;
        }
        return Arrays.stream(values())
                .filter(e -> e.title.equals(title)).findFirst().orElse(null);
    }


    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }

    public int getValue() {
        return value;
    }

    public String getNode() {
        return node;
    }

    public String getTitle() {
        return title;
    }

    PaperTitleEnum(int value, String node, String title) {
        this.value = value;
        this.node = node;
        this.title = title;
    }
}
