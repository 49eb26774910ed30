/*
 * A stored user with id, openId, nickname, avatar, a status code and the openId of the person who
 * referred them.
 */
package com.calletix.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 用户
 */
@Data
public class UserDTO implements Serializable {

    private Long id;

    private String openId;

    private String nickname;

    /** 头像 */
    private String face;

    /** UserStatusEnum */
    private Integer status;

    /** 推荐人 openId */
    private String reference;
}
