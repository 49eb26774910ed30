/*
 * One chat message as a role string plus text; reply choices reuse it for their message fields.
 */
package com.calletix.model.controller.request;

import java.io.Serializable;

import lombok.Data;

/**
 * OpenAI 聊天消息
 */
@Data
public class OpenAIChatMessageRequest implements Serializable {

    /** GPTRoleEnum */
    private String role;

    private String content;
}
