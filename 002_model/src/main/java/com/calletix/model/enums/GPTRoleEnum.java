/*
 * Message roles; getValue gives the lower-case role string used in chat messages and in
 * ChatContentDTO.role.
 */
package com.calletix.model.enums;

/**
 * GPT 消息角色
 */
public enum GPTRoleEnum {

    USER("user", "用户"),

    ASSISTANT("assistant", "助手"),

    ;

    private final String value;

    private final String desc;

    public String getValue() {
        return value;
    }

    GPTRoleEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
