/*
 * A user's paper record: the title, the outline and draft kept as JSON text, the summary, keywords
 * and references, and status and payment codes. isWriteComplete parses the draft into an
 * OutlineDTO, then checks the translation and, recursively, every section.
 */
package com.calletix.model.dto;

import com.alibaba.fastjson.JSONObject;
import com.calletix.model.dto.paper.OutlineDTO;
import com.calletix.model.dto.paper.PaperTitleDTO;
import com.calletix.model.dto.paper.PaperTranslateDTO;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 论文
 */
@Data
public class PaperDTO implements Serializable {

    private Long id;

    private Long userId;

    private String title;

    /** 大纲 OutlineDTO 的 JSON */
    private String outline;

    /** 撰写中的正文：带内容和翻译的 OutlineDTO 的 JSON */
    private String text;

    private String summary;

    private String keywords;

    private String reference;

    /** PaperStatusEnum */
    private Integer status;

    /** PaperPayStatusEnum */
    private Integer payStatus;

    /** 上传后的 .docx 文件名 */
    private String fileName;

    /**
     * True when the summary, keywords, references, every section's content in text and the three
     * translations are all present.
     */
    public boolean isWriteComplete() {
        if (StringUtils.isAnyBlank(summary, keywords, reference, text)) {
            return false;
        }
        OutlineDTO written = JSONObject.parseObject(text, OutlineDTO.class);
        PaperTranslateDTO translate = written.getTranslate();
        // A draft with no translate object counts as unfinished, the same as one with a blank
        // part.
        if (null == translate || StringUtils.isAnyBlank(translate.getTitle(), translate.getSummary(), translate.getKeywords())) {
            return false;
        }
        return isWriteComplete(written.getTitleList());
    }

    private static boolean isWriteComplete(List<PaperTitleDTO> titleList) {
        for (PaperTitleDTO title : titleList) {
            // A section passes only if its own content is non-blank and every section beneath it
            // passes too. With an empty subTitle, the inner call returns true at once. For
            // example, chapter 一 with text but a blank child 1.1 makes the whole paper incomplete.
            if (StringUtils.isBlank(title.getContent()) || !isWriteComplete(title.getSubTitle())) {
                return false;
            }
        }
        return true;
    }
}
