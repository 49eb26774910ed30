package com.calletix.model.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

/**
 * 用户状态
 */
public enum UserStatusEnum {

    NORMAL(0, "正常"),

    ;

    private final int value;

    private final String desc;

    /**
     * Null and unknown values both yield null.
     */
    public static UserStatusEnum get(Integer value) {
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

    UserStatusEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
