/*
 * Parsed chat reply holding its id, the answering model and the list of choices.
 */
package com.calletix.model.controller.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * OpenAI 聊天响应
 */
@Data
public class OpenAIChatResp implements Serializable {

    private String id;

    private String model;

    private List<OpenAIChatChoicesResp> choices;
}
