/*
 * Flattens parsed chat outlines into a heading plus a list of subheading strings, skipping null
 * entries and keeping the input order. How an entry is mapped depends on its headings: untitled
 * entries from the fallback layout, entries with a subheading, and entries with only a main
 * heading are each handled differently.
 */
package com.calletix.model.dto.paper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 大纲数据转换实体类，由{@link ChatOutlineDTO}转换而来
 */
@Data
public class ConvertOutlineDTO implements Serializable {
    private static final long serialVersionUID = -1421592556180980021L;

    private String first;

    private List<String> secondList = new ArrayList<>();

    public static List<ConvertOutlineDTO> convertChatOutline(List<ChatOutlineDTO> chatOutlineList) {
        List<ConvertOutlineDTO> outlineList = new ArrayList<>();

        for (ChatOutlineDTO chatOutline : chatOutlineList) {
            if (null == chatOutline) {
                continue;
            }
            outlineList.add(new ConvertOutlineDTO());
            // The entry is added before it is filled, so each non-null input yields exactly one
            // result.
            ConvertOutlineDTO outline = outlineList.get(outlineList.size() - 1);
            if (StringUtils.isBlank(chatOutline.getFirst())) {
                // The row is copied into an ArrayList because the fixed-size list from
                // Arrays.asList cannot remove; row [Ch1, A, B] gives first Ch1 and secondList [A,
                // B].
                List<String> list = new ArrayList<>(Arrays.asList(chatOutline.getSubList().get(0)));
                outline.setFirst(list.remove(0));
                outline.setSecondList(list);
            } else {
                // When second is set, only the first row's lines are used (none when there is no
                // row), and second itself is not carried over.
                if (StringUtils.isNotBlank(chatOutline.getSecond())) {
                    outline.setFirst(chatOutline.getFirst());
                    if (!chatOutline.getSubList().isEmpty()) {
                        outline.setSecondList(Arrays.asList(chatOutline.getSubList().get(0)));
                    }
                } else {
                    outline.setFirst(chatOutline.getFirst());
                    List<String> seconds = new ArrayList<>();
                    // Only the first line of each row is kept; in the row layout that is the whole
                    // block.
                    for (String[] item : chatOutline.getSubList()) {
                        seconds.add(item[0]);
                    }
                    outline.setSecondList(seconds);
                }
            }
        }
        return outlineList;
    }
}
