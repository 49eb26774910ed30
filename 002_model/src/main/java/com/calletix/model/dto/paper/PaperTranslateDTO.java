/*
 * A paper's translated title, summary and keywords; PaperDTO.isWriteComplete needs all three
 * non-blank.
 */
package com.calletix.model.dto.paper;

import java.io.Serializable;

import lombok.Data;

/**
 * 论文翻译
 */
@Data
public class PaperTranslateDTO implements Serializable {

    private String title;

    private String summary;

    private String keywords;
}
