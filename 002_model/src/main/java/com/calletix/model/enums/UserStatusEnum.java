/*
 * User states; getValue gives the int code stored in UserDTO.status, 0 for NORMAL.
 */
package com.calletix.model.enums;

/**
 * 用户状态
 */
public enum UserStatusEnum {

    NORMAL(0, "正常"),

    ;

    private final int value;

    private final String desc;

    public int getValue() {
        return value;
    }

    UserStatusEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
