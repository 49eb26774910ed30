/*
 * A node in a paper's section tree, with its children held in subTitle. subTitle starts as an
 * empty list, so a fresh node can be walked or added to at once. The two-argument constructor sets
 * only the number and title.
 */
package com.calletix.model.dto.paper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 论文章节：编号、标题、撰写的内容和下级章节
 */
@Data
@NoArgsConstructor
public class PaperTitleDTO implements Serializable {

    private String node;

    private String title;

    private String content;

    private List<PaperTitleDTO> subTitle = new ArrayList<>();

    public PaperTitleDTO(String node, String title) {
        this.node = node;
        this.title = title;
    }
}
