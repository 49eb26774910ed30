package com.calletix.model.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

/**
 * 会话内容类型
 */
public enum ChatContentTypeEnum {

    TEXT(0, "文本"),

    PICTURE(1, "图片"),

    ;

    private final int value;

    private final String desc;

    /**
     * Null and unknown values both yield null.
     */
    public static ChatContentTypeEnum get(Integer value) {
        if (null == value) {
            return null;
        }
        return Arrays.stream(values())
                .filter(e -> e.value == value.intValue()).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    ChatContentTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
