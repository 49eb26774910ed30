/*
 * Defines three fixed square size options. Each has a lookup value, a description and a price. The
 * static finders turn a string back into a constant, or into its value, and return null when
 * nothing matches.
 */
package com.calletix.model.enums;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public enum GPTSizeEnum {

    /**
     * For every constant, value and desc are the same string, so get and getByDesc return the same
     * constant for the same input.
     */
    SIZE_256("256x256", "256x256", 30),

    SIZE_512("512x512", "512x512", 40),

    SIZE_1024("1024x1024", "1024x1024", 50),

    ;

    private final String value;
    private final String desc;

    /**
     * In hundredths of a yuan, like ChatModelEnum's price: 50 is 0.5 yuan.
     */
    private final long price;

    /**
     * Matching is exact and case-sensitive: "512X512" finds nothing. A null input returns null
     * before any comparison is made.
     */
    public static GPTSizeEnum get(String value) {
        if (null == value) {
            return null;
        }
        return Arrays.stream(GPTSizeEnum.values())
                .filter(e -> e.value.equals(value))
                .findFirst()
                .orElse(null);
    }

    public static GPTSizeEnum getByDesc(String desc) {
        // A blank desc, including whitespace only, returns null at once.
        if (StringUtils.isBlank(desc)) {
            return null;
        }
        return Arrays.stream(GPTSizeEnum.values())
                .filter(e -> e.desc.equals(desc))
                .findFirst()
                .orElse(null);
    }

    /**
     * There is no blank check here. A null desc still yields null, because equals on each non-null
     * desc returns false. For example, "1024x1024" returns "1024x1024".
     */
    public static String getValueByDesc(String desc) {
        GPTSizeEnum getEnum = Arrays.stream(GPTSizeEnum.values())
                .filter(e -> e.desc.equals(desc))
                .findFirst()
                .orElse(null);
        if (null == getEnum) {
            return null;
        }
        return getEnum.getValue();
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public long getPrice() {
        return price;
    }

    GPTSizeEnum(String value, String desc, long price) {
        this.value = value;
        this.desc = desc;
        this.price = price;
    }
}
