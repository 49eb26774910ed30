package com.calletix.model.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

/**
 * GPT 消息角色
 */
public enum GPTRoleEnum {

    USER("user", "用户"),

    ASSISTANT("assistant", "助手"),

    ;

    private final String value;

    private final String desc;

    /**
     * Null and unknown values both yield null.
     */
    public static GPTRoleEnum get(String value) {
        if (null == value) {
            return null;
        }
        return Arrays.stream(values())
                .filter(e -> e.value.equals(value)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    GPTRoleEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
