/*
 * Maps novel genres between integer codes and Chinese display labels. Each constant pairs a code
 * from 0 to 14 with one label, and static lookups resolve a constant or its code from either side,
 * returning null when nothing matches.
 */
package com.calletix.model.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public enum NovelTypeEnum {

    LOVE(0, "爱情"),
    MARTIAL_ARTS(1, "武侠"),
    INFERENCE(2, "推理"),
    SCIENCE_FICTION(3, "科幻"),
    HISTORY(4, "历史"),
    SOCIETY(5, "社会"),
    ADVENTURE(6, "冒险"),
    MAGIC(7, "魔幻"),
    FAIRY_TALES(8, "童话"),
    SUSPENSE(9, "悬疑"),
    TERROR(10, "恐怖"),
    WAR(11, "战争"),
    XIAN_XIA(12, "仙侠"),
    SPORTS(13, "竞技"),
    PASS_THROUGH(14, "穿越");


    NovelTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * A null code returns null before the scan. Otherwise it compares unboxed codes linearly, so 3
     * yields SCIENCE_FICTION and 15 yields null.
     */
    public static NovelTypeEnum get(Integer value) {
        if (null == value) {
            return null;
        }
        return Arrays.stream(values())
                .filter(e -> e.value == value.intValue())
                .findFirst()
                .orElse(null);
    }

    /**
     * Null, empty or whitespace-only input returns null. Matching is exact, so a label with
     * surrounding spaces finds nothing.
     */
    public static NovelTypeEnum getByDesc(String desc) {
        if (StringUtils.isBlank(desc)) {
            return null;
        }
        return Arrays.stream(values())
                .filter(e -> e.desc.equals(desc))
                .findFirst()
                .orElse(null);
    }

    /**
     * Has no blank check, but a null desc still ends as null because equals(null) is false for
     * every constant.
     */
    public static Integer getValueByDesc(String desc) {
        NovelTypeEnum getEnum = Arrays.stream(values())
                .filter(e -> e.desc.equals(desc))
                .findFirst()
                .orElse(null);
        if (null == getEnum) {
            return null;
        }
        return getEnum.getValue();
    }

    @Override
    public String toString() {
        // Renders through fastjson, so logging and string concatenation use fastjson's form of the
        // constant.
        return JSONObject.toJSONString(this);
    }

    private final int value;
    private final String desc;

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

}
