/*
 * A user's balance row, counted in whole fen as a long.
 */
package com.calletix.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 用户账户
 */
@Data
public class AccountDTO implements Serializable {

    private Long userId;

    /** 余额，单位：分 */
    private Long account;
}
