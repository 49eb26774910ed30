/*
 * Maps a paper's payment status between integer codes and description labels, returning null when
 * nothing matches.
 */
package com.calletix.model.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * 论文支付状态
 */
public enum PaperPayStatusEnum {

    /** 未支付 **/
    UNPAID(0, "未支付"),
    /** 已支付 **/
    PAID(1, "已支付"),
    ;

    private final int value;

    private final String desc;

    public static PaperPayStatusEnum get(Integer value) {
        if (null == value) {
            return null;
        }
        // Unboxes the Integer for a numeric compare, so the null check above is needed to avoid an
        // exception; get(1) gives PAID, and get(2) gives null.
        return Arrays.stream(PaperPayStatusEnum.values()).filter(e->e.value==value).findFirst().orElse(null);
    }

    public static PaperPayStatusEnum getByDesc(String desc) {
        // Blank or null descriptions short-circuit to null without scanning.
        if (StringUtils.isBlank(desc)) {
            return null;
        }
        return Arrays.stream(PaperPayStatusEnum.values()).filter(e->e.desc.equals(desc)).findFirst().orElse(null);
    }

    public static Integer getValueByDesc(String desc) {
        // A null desc needs no separate check here, since equals(null) is false for every constant
        // and the result is null.
        PaperPayStatusEnum getEnum = Arrays.stream(PaperPayStatusEnum.values()).filter(e->e.desc.equals(desc)).findFirst().orElse(null);
        if (null == getEnum) {
            return null;
        }
        return getEnum.getValue();
    }

    @Override
    public String toString() {
        // Delegates to fastjson serialization instead of returning the constant name.
        return JSONObject.toJSONString(this);
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    PaperPayStatusEnum(final int value, final String desc) {
        this.value = value;
        this.desc = desc;
    }
}
