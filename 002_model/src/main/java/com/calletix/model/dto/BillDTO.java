/*
 * One ledger entry for a user, with an amount, a type code and free text saying why.
 */
package com.calletix.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 账单
 */
@Data
public class BillDTO implements Serializable {

    private Long id;

    private Long userId;

    /** 金额，单位：分 */
    private Long account;

    /** BillTypeEnum */
    private Integer type;

    private String explain;
}
