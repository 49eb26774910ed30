/*
 * Answers the 查看 chat command by turning the state of a user's paper into a reply. chatPoint first
 * looks for a paper the user is still writing. If it is paid, the reply is per-section progress
 * from generateSchedule; if not, it is the outline with a price offer from generateOutline. With
 * no such paper it falls back to the user's completed papers: it either lists one view command per
 * title or, when the message names a title, returns a JSON download card whose text comes from
 * generateComplete. Any non-blank result is wrapped into a question and answer by the parent class
 * helpers, and the answer is returned.
 */
package com.calletix.service.chat.impl;

import com.alibaba.fastjson.JSONObject;
import com.calletix.dal.mapper.PaperMapper;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.PaperDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;
import com.calletix.model.dto.paper.OutlineDTO;
import com.calletix.model.dto.paper.PaperTitleDTO;
import com.calletix.model.dto.paper.PaperTranslateDTO;
import com.calletix.model.enums.PaperPayStatusEnum;
import com.calletix.service.chat.AbstractChatPointService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @desc 查看
 */
@Service
public class ViewChatPointService extends AbstractChatPointService {

    private static final Logger log = LoggerFactory.getLogger(ViewChatPointService.class);

    @Autowired
    private PaperMapper paperMapper;
    /**
     * Base of the download link; it is joined directly with "paper/download/", so the configured
     * value needs its own trailing slash.
     */
    @Value("${service.url}")
    private String url;

    /**
     * Returns the command keyword, which also tags every log line written by this class.
     */
    @Override
    public String getPoint() {
        return "查看";
    }

    /**
     * Returns null when there is nothing to show, so no question or answer is created in that
     * case.
     */
    @Override
    public ChatContentDTO chatPoint(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, String content) {
        String result = null;
        // The in-progress paper is checked first, so while one is being written the
        // completed-paper lookup below is never reached.
        PaperDTO paper = paperMapper.queryByWriting(user.getId());
        if(null != paper) {
            if (PaperPayStatusEnum.PAID.getValue() == paper.getPayStatus()) {
                result = generateSchedule(paper);
            } else {
                result = generateOutline(paper);
            }
            log.info("[{}] userId={}, paper={}, 查看论文信息: {}", getPoint(), user.getId(), paper.getTitle(), result);
        } else {
            List<PaperDTO> completePaperList = paperMapper.queryCompleteByUser(user.getId());
            if (CollectionUtils.isEmpty(completePaperList)) {
                return null;
            }
            // Full-width colons are turned into ASCII ones so both spellings split the same way,
            // e.g. "查看：论文A" becomes "查看:论文A" and then ["查看", "论文A"].
            content = content.replaceAll("：", ":");
            // String.split drops trailing empty parts, so a bare "查看:" gives one part and falls
            // through to the command list rather than a blank title.
            if (content.split(":").length >= 2) {
                // Only the second segment is used, so for "查看:A:B" the title looked up is "A".
                String title = content.split(":")[1];
                if (StringUtils.isBlank(title)) {
                    return null;
                }
                for (PaperDTO completePaper : completePaperList) {
                    if (null == completePaper) {
                        continue;
                    }
                    // Titles must match exactly; if none matches, result stays null and the blank
                    // check below returns null.
                    if (title.equals(completePaper.getTitle())) {
                        String fileName = completePaper.getTitle();
                        // Shortens long titles for display, e.g. a 20-character title keeps its
                        // first 15 characters plus "...".
                        if (fileName.length() > 15) {
                            fileName = fileName.substring(0, 15) + "...";
                        }
                        JSONObject resultJson = new JSONObject();
                        resultJson.put("content", generateComplete(completePaper));
                        resultJson.put("fileName", "《" + fileName + "》");
                        resultJson.put("fileUrl", url + "paper/download/" + completePaper.getFileName());
                        // Size and type are fixed strings here, not read from the stored file.
                        resultJson.put("fileSize", "10KB");
                        resultJson.put("fileType", "docx");
                        result = resultJson.toJSONString();
                        break;
                    }
                }
            } else {
                // Without a title in the message, builds a help text with one "查看：<title>" line
                // per completed paper.
                StringBuilder sb = new StringBuilder();
                sb.append("您可以通过以下指令查看已完成的论文：\n\n");
                for (PaperDTO completePaper : completePaperList) {
                    if (null == completePaper) {
                        continue;
                    }
                    sb.append("查看：").append(completePaper.getTitle()).append("\n");
                }
                result = sb.toString();
            }
        }
        if (StringUtils.isBlank(result)) {
            return null;
        }
        // Question and answer are both built from the same result text.
        ChatContentDTO question = super.createQuestion(user, userSetting, chat, content, null,result);
        ChatContentDTO answer = super.createAnswer(userSetting, question, result);
        log.info("[{}] userId={}, content={}, 查看论文信息, 对话入库", getPoint(), user.getId(), content);
        return answer;
    }

    /**
     * Reports each part as done or not done by checking whether its stored text is blank. A paper
     * that is not paid yields null, so direct callers get nothing for unpaid papers. Section lines
     * come from the text JSON when one exists; otherwise they come from the outline, with every
     * section marked not done.
     */
    public String generateSchedule(PaperDTO paper) {
        // 进度
        if (PaperPayStatusEnum.PAID.getValue() != paper.getPayStatus()) {
            return null;
        }
        OutlineDTO outline = JSONObject.parseObject(paper.getOutline(), OutlineDTO.class);
        OutlineDTO text = null;
        // Text is parsed only when present; before writing starts only the outline exists.
        if (StringUtils.isNotBlank(paper.getText())) {
            text = JSONObject.parseObject(paper.getText(), OutlineDTO.class);
        }
        StringBuilder result = new StringBuilder();
        result.append("《" + paper.getTitle() + "》撰写进度：" + "\n\n");
        result.append("摘要：").append(StringUtils.isBlank(paper.getSummary()) ? "未完成" : "已完成").append("\n");
        result.append("关键词：").append(StringUtils.isBlank(paper.getKeywords()) ? "未完成" : "已完成").append("\n");
        if (null != text) {
            // Top-level headings use "、" after the node and lower levels use "，"; every subTitle
            // list is iterated directly, so each must be non-null.
            for (PaperTitleDTO title : text.getTitleList()) {
                result.append(title.getNode()).append("、").append(title.getTitle()).append("：")
                        .append(StringUtils.isBlank(title.getContent()) ? "未完成" : "已完成").append("\n");
                for (PaperTitleDTO first : title.getSubTitle()) {
                    result.append(first.getNode()).append("，").append(first.getTitle()).append("：")
                            .append(StringUtils.isBlank(first.getContent()) ? "未完成" : "已完成").append("\n");
                    for (PaperTitleDTO second : first.getSubTitle()) {
                        result.append(second.getNode()).append("，").append(second.getTitle()).append("：")
                                .append(StringUtils.isBlank(second.getContent()) ? "未完成" : "已完成").append("\n");
                    }
                }
            }
        } else {
            for (PaperTitleDTO title : outline.getTitleList()) {
                result.append(title.getNode()).append("、").append(title.getTitle()).append("：未完成").append("\n");
                for (PaperTitleDTO first : title.getSubTitle()) {
                    result.append(first.getNode()).append("，").append(first.getTitle()).append("：未完成").append("\n");
                    for (PaperTitleDTO second : first.getSubTitle()) {
                        result.append(second.getNode()).append("，").append(second.getTitle()).append("：未完成").append("\n");
                    }
                }
            }
        }
        result.append("参考文献：").append(StringUtils.isBlank(paper.getReference()) ? "未完成" : "已完成").append("\n");
        // Translations are written into the text, so they are read from it when there is one.
        // With no translation object, all three translation lines show not done.
        PaperTranslateDTO translate = (null != text ? text : outline).getTranslate();
        if (null != translate) {
            result.append("标题翻译：").append(StringUtils.isBlank(translate.getTitle()) ? "未完成" : "已完成").append("\n");
            result.append("摘要翻译：").append(StringUtils.isBlank(translate.getSummary()) ? "未完成" : "已完成").append("\n");
            result.append("关键词翻译：").append(StringUtils.isBlank(translate.getKeywords()) ? "未完成" : "已完成").append("\n");
        } else {
            result.append("标题翻译：未完成").append("\n");
            result.append("摘要翻译：未完成").append("\n");
            result.append("关键词翻译：未完成").append("\n");
        }
        log.info("[{}] userId={}, paper={}, 查看论文进度: {}", getPoint(), paper.getUserId(), paper.getTitle(), result);
        return result.toString();
    }

    /**
     * Shows the outline with "..." placeholders for abstract, keywords, references and
     * translations, then an offer line with an estimated length and the price.
     */
    public String generateOutline(PaperDTO paper) {
        // 大纲
        OutlineDTO outline = JSONObject.parseObject(paper.getOutline(), OutlineDTO.class);
        StringBuilder result = new StringBuilder();
        result.append("以下是关于《" + paper.getTitle() + "》的大纲" + "\n\n");
        result.append("[摘要] ...").append("\n\n");
        result.append("[关键词] ...").append("\n\n");
        // Starts at 2195 and adds 205 for each second- and third-level heading. For example, 3
        // second-level headings with 2 children each give 9 entries, so 2195 + 9 × 205 = 4040 is
        // printed in the offer line.
        int count = 2195;
        for (PaperTitleDTO title : outline.getTitleList()) {
            result.append(title.getNode()).append("、").append(title.getTitle()).append("\n");
            for (PaperTitleDTO first : title.getSubTitle()) {
                result.append(first.getNode()).append("，").append(first.getTitle()).append("\n");
                count += 205;
                for (PaperTitleDTO second : first.getSubTitle()) {
                    result.append(second.getNode()).append("，").append(second.getTitle()).append("\n");
                    count += 205;
                }
                // A blank line separates each second-level block from the next.
                result.append("\n");
            }
            // A top-level heading with no children gets a "..." line so it still shows that
            // content will follow.
            if (CollectionUtils.isEmpty(title.getSubTitle())) {
                result.append("...").append("\n\n");
            }
        }
        result.append("参考文献").append("\n[1] ...").append("\n\n");
        result.append("[Summery] ...").append("\n\n");
        result.append("[Key Words] ...").append("\n\n");
        result.append("1，若要撰写完整论文（约").append(count).append("字），回复：是").append("\n");
        result.append("2，若对大纲不满意，可回复：取消").append("\n");
        result.append("* 撰写完整论文 9.9元/篇");
        // The first-purchase price is added only when the mapper is injected and the user's paid
        // count is zero or less.
        if (null != paperMapper && paperMapper.queryByPayCount(paper.getUserId()) <= 0) {
            result.append("，首次体验仅需 5.9元");
        }
        return result.toString();
    }

    /**
     * Assembles the finished paper text. The text JSON, its translate object, and every summary,
     * keyword, content and reference field must be non-null, because their lengths are read
     * directly.
     */
    public String generateComplete(PaperDTO paper) {
        // 论文文本
        OutlineDTO outline = JSONObject.parseObject(paper.getText(), OutlineDTO.class);
        StringBuilder result = new StringBuilder();
        int count = 0;
        result.append(paper.getTitle()).append("\n\n");
        count += paper.getTitle().length();
        // The translated title appears twice: under the original title and again before the
        // English abstract block.
        result.append(outline.getTranslate().getTitle()).append("\n\n");
        count += outline.getTranslate().getTitle().length();
        result.append("[摘要] ").append(paper.getSummary()).append("\n");
        count += paper.getSummary().length();
        result.append("[关键词] ").append(paper.getKeywords()).append("\n\n");
        count += paper.getKeywords().length();
        for (PaperTitleDTO title : outline.getTitleList()) {
            // Body text is indented with one, two or three tabs to match heading depth, and the
            // heading title is printed above its content.
            result.append(title.getNode()).append("、").append(title.getTitle()).append("\n")
                  .append("\t").append(title.getContent()).append("\n\n");
            count += title.getNode().length() + title.getContent().length() + 1;
            for (PaperTitleDTO first : title.getSubTitle()) {
                result.append(first.getNode()).append("，").append(first.getTitle()).append("\n")
                      .append("\t\t").append(first.getContent()).append("\n");
                count += first.getNode().length() + first.getContent().length() + 1;
                for (PaperTitleDTO second : first.getSubTitle()) {
                    result.append(second.getNode()).append("，").append(second.getTitle()).append("\n")
                          .append("\t\t\t").append(second.getContent()).append("\n");
                    count += second.getNode().length() + second.getContent().length() + 1;
                }
                result.append("\n");
            }
        }
        // References are printed as stored, after a fixed heading.
        result.append("参考文献").append("\n").append(paper.getReference()).append("\n\n");
        count += paper.getReference().length();
        result.append(outline.getTranslate().getTitle()).append("\n\n");
        count += outline.getTranslate().getTitle().length();
        result.append("[Summery] ").append(outline.getTranslate().getSummary()).append("\n");
        count += outline.getTranslate().getSummary().length();
        result.append("[Key Words] ").append(outline.getTranslate().getKeywords()).append("\n\n");
        count += outline.getTranslate().getKeywords().length();
        return result.toString();
    }

}
