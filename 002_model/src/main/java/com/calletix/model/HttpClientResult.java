/*
 * Holds an HTTP response's status code and body text, filled through the all-fields constructor.
 */
package com.calletix.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * HTTP 请求结果
 */
@Data
@AllArgsConstructor
public class HttpClientResult implements Serializable {

    /** HTTP 状态码 */
    private int code;

    private String content;
}
