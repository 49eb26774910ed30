/*
 * A snippet of display text with an image URL, grouped by type and drawn at random by weight.
 */
package com.calletix.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 文案
 */
@Data
public class CopyInfoDTO implements Serializable {

    private Long id;

    /** 0 会话轮数项, 1 绘画轮数项, 2 会话tip, 3 分享项 */
    private Integer type;

    private String content;

    private String imageUrl;

    /** 随机抽取的权重 */
    private Integer weight;
}
