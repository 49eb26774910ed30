/*
 * Provides random unique names, such as paper file names and test openIds.
 */
package com.calletix.util;

import java.util.UUID;

/**
 * 32 位十六进制的随机 UUID，不含连字符
 */
public class GuidUtil {

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
