/*
 * Handles the chat keyword "是", which confirms the user's unpaid incomplete paper. It marks the
 * paper as paid through PaperService, stores the exchange as a question and answer pair, and then
 * starts PaperJob to write the paper. If the paper is already paid, the whole request goes to
 * ViewChatPointService, so nothing is paid a second time. The order of steps matters: the payment
 * update comes first, then the chat record, and the writing job starts last.
 */
package com.calletix.service.chat.impl;

import com.calletix.dal.mapper.PaperMapper;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.PaperDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;
import com.calletix.model.enums.PaperPayStatusEnum;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.chat.AbstractChatPointService;
import com.calletix.service.executor.job.PaperJob;
import com.calletix.service.service.PaperService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 未支付的论文 -> 支付，开始写论文
 */
@Service
public class YesChatPointService extends AbstractChatPointService {

    private static final Logger log = LoggerFactory.getLogger(YesChatPointService.class);

    @Autowired
    private PaperMapper paperMapper;
    @Autowired
    private PaperService paperService;
    @Autowired
    private ViewChatPointService viewChatPointService;
    @Autowired
    private PaperJob paperJob;

    @Override
    public String getPoint() {
        return "是";
    }

    @Override
    public ChatContentDTO chatPoint(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, String content) {
        PaperDTO paper = paperMapper.queryIncomplete(user.getId());
        if (null == paper) {
            // When the user has no incomplete paper, nothing is stored and null is returned.
            return null;
        }
        // 已支付，查看下数据
        if (PaperPayStatusEnum.PAID.getValue() == paper.getPayStatus()) {
            // The reply comes entirely from the view handler here, and the pay status is not
            // touched again.
            return viewChatPointService.chatPoint(user, userSetting, chat, content);
        }
        // 更新支付状态
        boolean result = paperService.pay(user.getId(), paper.getId());
        log.info("[{}] userId={}, paper={}, 论文支付, 修改支付状态: {}", getPoint(), user.getId(), paper.getTitle(), result);
        if (!result) {
            // The exception is thrown before the chat is stored or the job is started, so a failed
            // payment update starts no writing.
            throw new DefaultException("论文支付失败");
        }
        // 创建问答
        String answerContent="论文《" + paper.getTitle() + "》撰写中，约需20分钟。\n查看撰写进度，回复：查看";
        ChatContentDTO question = super.createQuestion(user, userSetting, chat, content, null, answerContent);
        ChatContentDTO answer = super.createAnswer(userSetting, question, answerContent);
        log.info("[{}] userId={}, paper={}, 论文支付, 对话入库", getPoint(), user.getId(), paper.getTitle());
        // 开始写论文
        paperJob.write(paper);
        return answer;
    }
}
