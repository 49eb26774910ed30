/*
 * Chat kinds, chatting or drawing; getValue gives the int code stored in ChatDTO.type.
 */
package com.calletix.model.enums;

/**
 * 会话类型
 */
public enum ChatTypeEnum {

    CHAT(0, "聊天"),

    DRAW(1, "绘画"),

    ;

    private final int value;

    private final String desc;

    public int getValue() {
        return value;
    }

    ChatTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
