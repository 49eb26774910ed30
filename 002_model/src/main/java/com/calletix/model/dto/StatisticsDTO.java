/*
 * A named counter for a user, with its count and the time the row was created.
 */
package com.calletix.model.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 用户统计
 */
@Data
public class StatisticsDTO implements Serializable {

    private Long id;

    private Long userId;

    private String name;

    private Long count;

    private Date createTime;
}
