/*
 * A user's default chat settings: model and creative ability codes and an OpenAI key, held per
 * user instead of per chat.
 */
package com.calletix.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 用户默认设置
 */
@Data
public class UserSettingDTO implements Serializable {

    private Long userId;

    /** ChatModelEnum */
    private Integer model;

    /** ChatCreativeAbilityEnum */
    private Integer creativeAbility;

    private String openAiKey;
}
