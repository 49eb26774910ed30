/*
 * Turns extracted outline entries into a fixed six-section paper outline. handleOutline prunes and
 * cleans the caller's list in place, using handleTitle on every heading, and then hands the list
 * to addNode as the children of section four.
 */
package com.calletix.model.dto.paper;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

@Data
public class OutlineDTO implements Serializable {

	private static final long serialVersionUID = -8083195537494174034L;

	/**
	 * 章节
	 */
	private List<PaperTitleDTO> titleList = new ArrayList<>();

	/**
	 * 翻译
	 */
	private PaperTranslateDTO translate;

	public void addNode(String node, String title) {
		titleList.add(new PaperTitleDTO(node, title));
	}
	/**
	 * Children are numbered by list position, and grandchildren as "i.j". For example, the second
	 * entry's third heading gets "2.3".
	 */
	public void addNode(String node, String title, List<ConvertOutlineDTO> subTitleList) {
		PaperTitleDTO paperTitle = new PaperTitleDTO(node, title);
		paperTitle.setSubTitle(new ArrayList<>());
		for (int i = 0; i < subTitleList.size(); i++) {
			ConvertOutlineDTO subTitle = subTitleList.get(i);
			PaperTitleDTO firstSubTitle = new PaperTitleDTO(i + 1 + "", subTitle.getFirst());
			paperTitle.getSubTitle().add(firstSubTitle);
			for (int j = 0; j < subTitle.getSecondList().size(); j++) {
				firstSubTitle.getSubTitle().add(new PaperTitleDTO((i + 1) + "." + (j + 1), subTitle.getSecondList().get(j)));
			}
		}
		titleList.add(paperTitle);
	}

	public static OutlineDTO handleOutline(List<ConvertOutlineDTO> outlineList) {
		// The loop walks backwards so that removing index i does not shift entries still to be
		// visited. The caller's list is changed and then reused as section four's children.
		for (int i = outlineList.size() - 1; i >= 0; i--) {
			ConvertOutlineDTO outline = outlineList.get(i);
			if (StringUtils.isBlank(outline.getFirst()) || CollectionUtils.isEmpty(outline.getSecondList())) {
				outlineList.remove(i);
				continue;
			}
			// An entry whose heading contains any of these five words is dropped rather than
			// cleaned.
			if (outline.getFirst().contains("引言") || outline.getFirst().contains("前言") || outline.getFirst().contains("导言") || outline.getFirst().contains("总结") || outline.getFirst().contains("结论")) {
				outlineList.remove(i);
				continue;
			}
			outline.setFirst(handleTitle(outline.getFirst()));
			// Blank second-level headings are skipped, so an entry can end up with an empty list
			// even though it passed the emptiness check above.
			List<String> seconds = new ArrayList<>();
			for (String second : outline.getSecondList()) {
				if (StringUtils.isBlank(second)) {
					continue;
				}
				seconds.add(handleTitle(second));
			}
			// 重新赋值
			outline.setSecondList(seconds);
		}
		// 构建大纲
		OutlineDTO result = new OutlineDTO();
		// The six sections always appear in this order, and only section four gets children.
		result.addNode("一", "问题的提出");
		result.addNode("二", "文献综述");
		result.addNode("三", "相关概念的界定");
		result.addNode("四", "研究方法", outlineList);
		result.addNode("五", "结果与讨论、分析");
		result.addNode("六", "建议与研究不足之处");
		return result;
	}

	/**
	 * Order matters: each step keeps the text after its separator (or before it, when nothing
	 * follows it), and the last keeps the text before "。". For example, "1. 研究背景。" becomes
	 * "研究背景。" at the space and then "研究背景"; "研究背景：" becomes "研究背景".
	 */
	private static String handleTitle(String title) {
		if (StringUtils.isBlank(title)) {
			return title;
		}
		// Full-width colons and commas are normalised first, so each check below sees only one
		// form.
		title = title.replaceAll("：", ":").replaceAll("，", ",").trim();
		// 处理 :
		if (title.contains(":")) {
			title = partAfter(title, ":");
		}
		// 处理 、
		if (title.contains("、")) {
			title = partAfter(title, "、");
		}
		// 处理 ，
		if (title.contains(",")) {
			title = partAfter(title, ",");
		}
		// 处理 空格
		if (title.contains(" ")) {
			title = partAfter(title, " ");
		}
		// 处理 1.
		if (title.contains(".")) {
			title = partAfter(title, "\\.");
		}
		// 处理 。
		if (title.contains("。")) {
			title = title.split("。")[0];
		}
		return title;
	}

	private static String partAfter(String title, String separator) {
		// split takes a regex and drops trailing empty strings. So "a:b:c" gives "b", "abc:" gives
		// "abc", and ":" gives an empty array and hence "".
		String[] parts = title.split(separator);
		return parts.length > 1 ? parts[1] : parts.length == 1 ? parts[0] : "";
	}
}
