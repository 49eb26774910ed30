/*
 * Maps paper status codes 0 to 3 and their display descriptions onto constants. Static lookups by
 * code or by description return null rather than throwing when nothing matches. Each lookup scans
 * values() and takes the first match.
 */
package com.calletix.model.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * 论文状态枚举
 */
public enum PaperStatusEnum {

    OUTLINE(0, "生成大纲"),

    WRITING(1, "撰写中"),

    COMPLETED(2, "已完成"),

    CANCELED(3, "已取消"),

    ;

    private final int value;

    private final String desc;

    /**
     * 枚举 [get] 方法
     */
    public static PaperStatusEnum get(Integer value) {
        // A null code is answered with null before it would be unboxed.
        if (null == value) {
            return null;
        }
        // For example, get(2) returns COMPLETED and get(4) returns null.
        return Arrays.stream(values())
                .filter(e -> e.value == value.intValue()).findFirst().orElse(null);
    }

    /**
     * 枚举 [get] 方法
     */
    public static PaperStatusEnum getByDesc(String desc) {
        if (StringUtils.isBlank(desc)) {
            return null;
        }
        return Arrays.stream(values())
                .filter(e -> e.desc.equals(desc)).findFirst().orElse(null);
    }

    /**
     * 枚举 [get] 方法
     */
    public static Integer getValueByDesc(String desc) {
        // No blank check here: a null desc matches nothing because equals(null) is false, so null
        // is returned.
        PaperStatusEnum getEnum = Arrays.stream(values())
                .filter(e -> e.desc.equals(desc)).findFirst().orElse(null);
        if (null == getEnum){
            return null;
        }
        return getEnum.getValue();
    }

    @Override
    public String toString() {
        // Delegates to fastjson, so logs and string concatenation show its JSON form, not the
        // constant name.
        return JSONObject.toJSONString(this);
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    PaperStatusEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
