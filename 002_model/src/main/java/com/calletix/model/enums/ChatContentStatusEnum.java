package com.calletix.model.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

/**
 * 会话内容状态
 */
public enum ChatContentStatusEnum {

    INCOMPLETE(0, "未完成"),

    COMPLETED(1, "已完成"),

    EXCEPTION(2, "异常"),

    ;

    private final int value;

    private final String desc;

    /**
     * Null and unknown values both yield null.
     */
    public static ChatContentStatusEnum get(Integer value) {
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

    ChatContentStatusEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
