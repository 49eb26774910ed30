/*
 * One stored chat message, either a question or an answer; an answer points back to its question
 * through questionId. Each message keeps the model and temperature settings it used, its token
 * counts, the GPT model and reply id, and the times the reply arrived and completed.
 */
package com.calletix.model.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 会话内容（提问与回答）
 */
@Data
public class ChatContentDTO implements Serializable {

    private Long id;

    /** 0 为助手的回答 */
    private Long userId;

    private Long chatId;

    /** 回答对应的提问 */
    private Long questionId;

    /** ChatModelEnum */
    private Integer model;

    /** 温度值乘以 10 */
    private Integer temperature;

    /** GPTRoleEnum */
    private String role;

    private String content;

    /** 逗号分隔的关键词 */
    private String keyword;

    /** ChatContentTypeEnum */
    private Integer type;

    /** ChatContentStatusEnum */
    private Integer status;

    private Integer inputTokens;

    private Integer outputTokens;

    /** GPTModelEnum */
    private String gptModel;

    private String gptContentId;

    private Date gptResponseTime;

    private Date gptCompleteTime;
}
