/*
 * Content kinds, text or picture; getValue gives the int code kept in the type field of chat
 * content records.
 */
package com.calletix.model.enums;

/**
 * 会话内容类型
 */
public enum ChatContentTypeEnum {

    TEXT(0, "文本"),

    PICTURE(1, "图片"),

    ;

    private final int value;

    private final String desc;

    public int getValue() {
        return value;
    }

    ChatContentTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
