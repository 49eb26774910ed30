package com.calletix.util;

import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    public static Date now() {
        return new Date();
    }

    /**
     * The moment given in epoch milliseconds.
     */
    public static Date now(long millis) {
        return new Date(millis);
    }
}
