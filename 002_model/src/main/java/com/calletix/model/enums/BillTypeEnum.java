package com.calletix.model.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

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

    /**
     * Null and unknown values both yield null.
     */
    public static BillTypeEnum get(Integer value) {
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

    BillTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
