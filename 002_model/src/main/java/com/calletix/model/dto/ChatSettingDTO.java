/*
 * Settings for one chat of one user: model and creative ability codes plus an OpenAI key.
 */
package com.calletix.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 会话设置
 */
@Data
public class ChatSettingDTO implements Serializable {

    private Long userId;

    private Long chatId;

    /** ChatModelEnum */
    private Integer model;

    /** ChatCreativeAbilityEnum */
    private Integer creativeAbility;

    private String openAiKey;
}
