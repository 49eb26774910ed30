/*
 * Bill kinds; getValue gives the int code stored in BillDTO.type, and each kind also carries a
 * Chinese label.
 */
package com.calletix.model.enums;

/**
 * 账单类型
 */
public enum BillTypeEnum {

    RECHARGE(0, "充值"),

    GIFT(1, "赠送"),

    CONSUMPTION(2, "消费"),

    ;

    private final int value;

    private final String desc;

    public int getValue() {
        return value;
    }

    BillTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
