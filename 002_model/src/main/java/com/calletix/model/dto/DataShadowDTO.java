/*
 * Stored data shadow with id, name, description and one comma-separated keyword string.
 */
package com.calletix.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 数字缩影
 */
@Data
public class DataShadowDTO implements Serializable {

    private Long id;

    private String name;

    private String description;

    /** 名称及描述关键词，逗号分隔 */
    private String keywords;
}
