package com.calletix.model.controller.request;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * OpenAI 聊天请求，字段名即接口的 JSON 字段名
 */
@Data
public class OpenAIChatRequest implements Serializable {

    private String model;

    private Double temperature;

    private Boolean stream;

    private List<OpenAIChatMessageRequest> messages = new ArrayList<>();

    /**
     * Returns the message it added, so callers can still change its content.
     */
    public OpenAIChatMessageRequest addMessage(String role, String content) {
        OpenAIChatMessageRequest message = new OpenAIChatMessageRequest();
        message.setRole(role);
        message.setContent(content);
        messages.add(message);
        return message;
    }

    /**
     * Puts text before the question, which every caller adds as the first message.
     */
    public void leftPad(String text) {
        OpenAIChatMessageRequest question = messages.get(0);
        question.setContent(text + question.getContent());
    }

    public static String getRequestBody(OpenAIChatRequest request) {
        return JSONObject.toJSONString(request);
    }
}
