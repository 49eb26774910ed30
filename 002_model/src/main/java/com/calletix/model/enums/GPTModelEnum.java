package com.calletix.model.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

/**
 * GPT 模型
 */
public enum GPTModelEnum {

    GPT_3_5("gpt-3.5-turbo", "GPT-3.5"),

    ;

    private final String value;

    private final String desc;

    /**
     * Null and unknown values both yield null.
     */
    public static GPTModelEnum get(String value) {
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

    GPTModelEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
