/*
 * Progress states of a chat message; getValue gives the int code kept in the status field of chat
 * content records.
 */
package com.calletix.model.enums;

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

    public int getValue() {
        return value;
    }

    ChatContentStatusEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
