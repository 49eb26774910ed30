/*
 * A user's novel: id, title, the type's description text and a file name.
 */
package com.calletix.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 小说
 */
@Data
public class NovelDTO implements Serializable {

    private Long id;

    private Long userId;

    private String title;

    /** NovelTypeEnum 的描述 */
    private String type;

    private String fileName;
}
