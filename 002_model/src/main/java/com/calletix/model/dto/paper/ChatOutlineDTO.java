/*
 * Parses chat text into outline entries. Real line breaks become a literal backslash-n marker, and
 * the text is split on doubled markers into blocks. Three layouts are then tried in turn: the row
 * layout, for one-line blocks headed by lines that start with 大标题; the big-title layout, which
 * pairs one-line headings with multi-line bodies; and a last layout that makes one untitled entry
 * per block. The result of the first layout that does not come back empty is used, and the entries
 * are meant to be flattened by ConvertOutlineDTO.convertChatOutline.
 */
package com.calletix.model.dto.paper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import org.springframework.util.CollectionUtils;

/**
 * @description 由聊天内容解析出的大纲DTO
 */
@Data
public class ChatOutlineDTO implements Serializable {
    private static final long serialVersionUID = -3259118454823089760L;

    private String first;

    private String second;

    /**
     * Each element holds the lines of one block, or a single block in the row layout.
     */
    private List<String[]> subList = new ArrayList<>();

    // 已解析的标题层级，取值1、2、3
    private int depth = 1;

    public static List<ChatOutlineDTO> getOutlineList(String content) {
        // Real newlines become the two characters backslash and n, so a blank line becomes a
        // doubled marker; text without one yields an empty list.
        content = content.replaceAll("\n", "\\\\n");
        if (!content.contains("\\n\\n")) {
            return Collections.emptyList();
        }

        // Blocks keep single markers as inner line breaks; e.g. "Intro\n\nCh1\nA\nB\n\nCh2\nC"
        // gives three blocks, and the rule below drops "Intro".
        List<String> firstBlocks = new ArrayList<>(List.of(content.split("\\\\n\\\\n")));
        // A single-line first block whose next two blocks (as many as there are) are multi-line
        // is treated as a lead-in sentence and dropped.
        if (!firstBlocks.get(0).contains("\\n")) {
            boolean haveN = true;
            // With a single block the loop never runs, so that block is dropped and every parser
            // receives an empty list.
            for (int i = 1; i <= 2 && i < firstBlocks.size(); i++) {
                haveN &= firstBlocks.get(i).contains("\\n");
            }
            if (haveN) {
                firstBlocks.remove(0);
            }
        }

        // A parser returns an empty list when its layout does not fit, which passes the blocks on
        // to the next one.
        List<ChatOutlineDTO> outlineList = getOutlineListByRow(firstBlocks);
        if (CollectionUtils.isEmpty(outlineList)) {
            outlineList = getOutlineListByBigTitle(firstBlocks);
        }
        if (CollectionUtils.isEmpty(outlineList)) {
            outlineList = getOutlineList(firstBlocks);
        }
        return outlineList;
    }

    /**
     * Any multi-line block rejects the whole input; a block starting with 大标题 opens an entry,
     * later blocks become its one-line rows, and blocks before the first title are ignored.
     */
    public static List<ChatOutlineDTO> getOutlineListByRow(List<String> firstBlocks) {
        List<ChatOutlineDTO> outlineList = new ArrayList<>();
        ChatOutlineDTO outline = null;
        for (String firstBlock : firstBlocks) {
            if (firstBlock.contains("\\n")) {
                return Collections.emptyList();
            } else if (firstBlock.indexOf("大标题") == 0) {
                outline = new ChatOutlineDTO();
                outline.setFirst(firstBlock);
                outlineList.add(outline);
            } else {
                if (null != outline) {
                    outline.getSubList().add(new String[]{firstBlock});
                }
            }
        }
        return outlineList;
    }

    public static List<ChatOutlineDTO> getOutlineListByBigTitle(List<String> firstBlocks) {
        List<ChatOutlineDTO> outlineList = new ArrayList<>();
        ChatOutlineDTO outline = null;
        for (String firstBlock : firstBlocks) {
            // A length of one means the block is a one-line heading.
            String[] secondBlocks = firstBlock.split("\\\\n");
            if (secondBlocks.length == 1) {
                // A one-line block with no open entry starts one at depth 2; a one-line block
                // right after it becomes the subheading and raises depth to 3.
                if (null == outline) {
                    outline = new ChatOutlineDTO();
                    outlineList.add(outline);
                    outline.setFirst(secondBlocks[0]);
                    outline.setDepth(outline.getDepth() + 1);
                    continue;
                } else if (outline.getDepth() == 2) {
                    outline.setSecond(secondBlocks[0]);
                    outline.setDepth(outline.getDepth() + 1);
                    continue;
                }
            }
            // A body after a closed entry joins the last entry, so blocks "A", "x\ny", "p\nq" give
            // one entry A with two rows; a body before any heading rejects the layout.
            if (null == outline) {
                if (outlineList.size() > 0) {
                    outline = outlineList.get(outlineList.size() - 1);
                } else {
                    return Collections.emptyList();
                }
            }
            outline.getSubList().add(secondBlocks);
            // Closing the entry makes the next one-line block open a new entry rather than become
            // a subheading.
            outline = null;
        }
        return outlineList;
    }

    /**
     * Every block, even a one-line one, becomes its own entry with no heading and its lines as the
     * only row.
     */
    public static List<ChatOutlineDTO> getOutlineList(List<String> firstBlocks) {
        List<ChatOutlineDTO> outlineList = new ArrayList<>();
        ChatOutlineDTO outline = new ChatOutlineDTO();
        for (String firstBlock : firstBlocks) {
            String[] secondBlocks = firstBlock.split("\\\\n");
            outline.getSubList().add(secondBlocks);
            outlineList.add(outline);
            outline = new ChatOutlineDTO();
        }
        return outlineList;
    }
}
