/*
 * One scene of a user's novel, with its sequence number, its text and the options for the next
 * scene.
 */
package com.calletix.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 小说场景
 */
@Data
public class NovelSceneDTO implements Serializable {

    private Long id;

    private Long userId;

    private Long novelId;

    private Integer seq;

    private String content;

    /** 下一幕选项，换行分隔 */
    private String nextOption;
}
