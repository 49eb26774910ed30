/*
 * Unchecked business error carrying a string code. The one-argument constructor uses "500", and
 * the final field keeps the code fixed once the exception is built.
 */
package com.calletix.model.exp;

/**
 * 业务异常，code 供客户端区分错误类型，如 "501" 为余额不足
 */
public class DefaultException extends RuntimeException {

    private static final long serialVersionUID = 4385417346557745283L;

    private final String code;

    public DefaultException(String message) {
        this("500", message);
    }

    public DefaultException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
