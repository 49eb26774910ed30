/*
 * Profile data from a WeChat login: openId, nickname, avatar and the referrer's openId.
 */
package com.calletix.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 微信登录信息
 */
@Data
public class WechatUserDTO implements Serializable {

    private String openId;

    private String nickname;

    private String face;

    /** 推荐人 openId */
    private String reference;
}
