/*
 * User profile returned to the client: identity, chat defaults, own key and the balance in yuan,
 * while AccountDTO keeps fen.
 */
package com.calletix.model.controller.response;

import java.io.Serializable;

import lombok.Data;

/**
 * 用户信息
 */
@Data
public class UserResp implements Serializable {

    private String openId;

    private String nickname;

    private String face;

    private Integer model;

    private Integer creativeAbility;

    private String openAiKey;

    /** 余额，单位：元 */
    private Double account;

    /** 本次登录是否注册 */
    private Boolean isRegister;
}
