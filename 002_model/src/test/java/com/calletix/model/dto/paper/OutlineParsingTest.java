/*
 * Tests the paper-outline pipeline. ChatOutlineDTO splits outline text at blank lines into
 * chapters, and ConvertOutlineDTO flattens each chapter into a title and an item list.
 * OutlineDTO.handleOutline then builds the numbered PaperTitleDTO tree. The cases pin which text
 * layouts are recognised, where each title is taken from, and how titles are cleaned and
 * renumbered.
 */
package com.calletix.model.dto.paper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class OutlineParsingTest {

    @Test
    void rowLayoutOpensAChapterAtEachBigTitle() {
        List<ChatOutlineDTO> outlines = ChatOutlineDTO.getOutlineList(
                "以下是大纲\n\n大标题1：背景\n\n小标题1：概述\n\n小标题2：要点\n\n大标题2：现状\n\n小标题1：分析");
        // Every block here is one line. Each 大标题 line opens a chapter, the 小标题 lines after it
        // become that chapter's rows, and the lead-in line ends up in neither.
        assertEquals(2, outlines.size());
        assertEquals("大标题1：背景", outlines.get(0).getFirst());
        assertEquals(2, outlines.get(0).getSubList().size());
        // Text with no blank line has no blocks to split, so no outline comes back.
        assertTrue(ChatOutlineDTO.getOutlineList("没有空行\n的内容").isEmpty());
    }

    @Test
    void bigTitleAndPlainBlockLayouts() {
        // A one-line lead-in followed by two multi-line blocks is dropped.
        List<ChatOutlineDTO> titled = ChatOutlineDTO.getOutlineList("引子\n\n一、背景\n1. 甲\n2. 乙\n\n二、现状\n1. 丙");
        assertEquals(2, titled.size());
        // Multi-line blocks form untitled outlines, and each one keeps all of its lines as a
        // single row array, heading first.
        assertNull(titled.get(0).getFirst());
        assertArrayEquals(new String[]{"一、背景", "1. 甲", "2. 乙"}, titled.get(0).getSubList().get(0));
        // With only one block after it, the lead-in is dropped as well.
        List<ChatOutlineDTO> twoBlocks = ChatOutlineDTO.getOutlineList("引子\n\n一、背景\n1. 甲");
        assertEquals(1, twoBlocks.size());
        assertArrayEquals(new String[]{"一、背景", "1. 甲"}, twoBlocks.get(0).getSubList().get(0));

        // The items hold a backslash followed by n, not a real line break. That escape marks
        // "x\\ny" and "z\\nw" as content, while the plain items are read as titles.
        List<ChatOutlineDTO> nested = ChatOutlineDTO.getOutlineListByBigTitle(List.of("A", "B", "x\\ny", "C", "z\\nw"));
        assertEquals(List.of("A", "C"), nested.stream().map(ChatOutlineDTO::getFirst).collect(Collectors.toList()));
        // The two plain items before the first content item become that chapter's first and second
        // titles.
        assertEquals("B", nested.get(0).getSecond());
        // A content item with no title before it produces no chapter.
        assertTrue(ChatOutlineDTO.getOutlineListByBigTitle(List.of("x\\ny")).isEmpty());
    }

    @Test
    void conversionTakesTitlesFromTheRightPlace() {
        ChatOutlineDTO untitled = new ChatOutlineDTO();
        untitled.getSubList().add(new String[]{"T", "a", "b"});
        ChatOutlineDTO withSecond = new ChatOutlineDTO();
        withSecond.setFirst("F");
        withSecond.setSecond("S");
        withSecond.getSubList().add(new String[]{"c", "d"});
        ChatOutlineDTO rows = new ChatOutlineDTO();
        rows.setFirst("R");
        rows.getSubList().add(new String[]{"e", "ignored"});
        rows.getSubList().add(new String[]{"f"});

        List<ConvertOutlineDTO> converted = ConvertOutlineDTO.convertChatOutline(java.util.Arrays.asList(untitled, null, withSecond, rows));
        // The null outline is skipped, so four inputs give three results.
        assertEquals(3, converted.size());
        // With no first title, the row's first cell "T" serves as the title and the remaining
        // cells become the items.
        assertEquals(List.of("a", "b"), converted.get(0).getSecondList());
        // When a second title is set, the single row is taken whole as the item list.
        assertEquals(List.of("c", "d"), converted.get(1).getSecondList());
        // With only a first title, each row gives just its first cell, so "ignored" is dropped.
        assertEquals(List.of("e", "f"), converted.get(2).getSecondList());

        // A title and second at the end of the text leave an outline with no row.
        converted = ConvertOutlineDTO.convertChatOutline(ChatOutlineDTO.getOutlineList("A\n\nB\n\nx\ny\n\nC\n\nD"));
        assertEquals(List.of("A", "C"), converted.stream().map(ConvertOutlineDTO::getFirst).collect(Collectors.toList()));
        assertTrue(converted.get(1).getSecondList().isEmpty());
    }

    @Test
    void handleOutlineCleansTitlesAndDropsChapters() {
        ConvertOutlineDTO kept = new ConvertOutlineDTO();
        kept.setFirst("大标题1：技术 实现");
        kept.setSecondList(List.of("1. 研究背景。", " ", "小标题2：架构、设计", "研究方法："));
        ConvertOutlineDTO intro = new ConvertOutlineDTO();
        intro.setFirst("一、引言");
        intro.setSecondList(List.of("背景"));
        ConvertOutlineDTO empty = new ConvertOutlineDTO();
        empty.setFirst("空章");

        // The input is a mutable ArrayList rather than the fixed List.of list.
        OutlineDTO outline = OutlineDTO.handleOutline(new java.util.ArrayList<>(List.of(intro, kept, empty)));
        // For this input the tree has six top-level chapters numbered 一 to 六.
        assertEquals(List.of("一", "二", "三", "四", "五", "六"),
                outline.getTitleList().stream().map(PaperTitleDTO::getNode).collect(Collectors.toList()));
        List<PaperTitleDTO> method = outline.getTitleList().get(3).getSubTitle();
        // Chapter 四 holds only the kept chapter, as one child; the 引言 and empty chapters do not
        // appear under it.
        assertEquals(1, method.size());
        // "大标题1：技术 实现" loses the label before the full-width colon and the word before the space,
        // leaving "实现".
        assertEquals("实现", method.get(0).getTitle());
        // "1. 研究背景。" loses its number and final stop, the blank item is dropped, "小标题2：架构、设计"
        // keeps only the part after 、, and "研究方法：" loses its trailing colon. The three survivors
        // are renumbered 1.1 to 1.3.
        assertEquals(List.of("1.1 研究背景", "1.2 设计", "1.3 研究方法"), method.get(0).getSubTitle().stream()
                .map(title -> title.getNode() + " " + title.getTitle()).collect(Collectors.toList()));
    }
}
