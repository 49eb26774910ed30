/*
 * One entry in a chat reply's choices list. Both message fields reuse the request message type of
 * role and content.
 */
package com.calletix.model.controller.response;

import java.io.Serializable;

import lombok.Data;
import com.calletix.model.controller.request.OpenAIChatMessageRequest;

/**
 * OpenAI 聊天选项
 */
@Data
public class OpenAIChatChoicesResp implements Serializable {

    /** 流式内容块 */
    private OpenAIChatMessageRequest delta;

    /** 非流式内容 */
    private OpenAIChatMessageRequest message;

    private String finish_reason;
}
