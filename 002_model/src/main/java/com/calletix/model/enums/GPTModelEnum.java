/*
 * GPT models; getValue gives the model id string, and each model also carries a display label.
 */
package com.calletix.model.enums;

/**
 * GPT 模型
 */
public enum GPTModelEnum {

    GPT_3_5("gpt-3.5-turbo", "GPT-3.5"),

    ;

    private final String value;

    private final String desc;

    public String getValue() {
        return value;
    }

    GPTModelEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
