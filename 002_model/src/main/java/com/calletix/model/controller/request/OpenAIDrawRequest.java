/*
 * Holds the prompt, image count n and size of a drawing request. getRequestBody turns the object
 * into the JSON body text with fastjson.
 */
package com.calletix.model.controller.request;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Data;

/**
 * OpenAI 绘画请求，字段名即接口的 JSON 字段名
 */
@Data
public class OpenAIDrawRequest implements Serializable {

    private String prompt;

    private Integer n;

    /** GPTSizeEnum 的值 */
    private String size;

    public static String getRequestBody(OpenAIDrawRequest request) {
        return JSONObject.toJSONString(request);
    }
}
