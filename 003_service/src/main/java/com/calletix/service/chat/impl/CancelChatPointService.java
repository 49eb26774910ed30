/*
 * Handles the chat keyword "取消" by cancelling the user's incomplete paper, but only when it is
 * unpaid. It looks up the incomplete paper through PaperMapper and checks its pay status. An
 * unpaid paper is cancelled through PaperService. A paid one is left alone, and the reply explains
 * why. In both cases the user's message and the reply are then stored as a question and answer
 * pair through the base class, and the stored answer is returned.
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
import com.calletix.service.service.PaperService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 取消未完成且未支付的论文
 */
@Service
public class CancelChatPointService extends AbstractChatPointService {

    private static final Logger log = LoggerFactory.getLogger(CancelChatPointService.class);

    @Autowired
    private PaperMapper paperMapper;
    @Autowired
    private PaperService paperService;

    @Override
    public String getPoint() {
        // The log lines below use this keyword as their tag, through getPoint().
        return "取消";
    }

    @Override
    public ChatContentDTO chatPoint(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, String content) {
        PaperDTO paper = paperMapper.queryIncomplete(user.getId());
        if (null == paper) {
            // When the user has no incomplete paper, nothing is stored and null is returned.
            return null;
        }
        String answerContent;
        // 已支付，不可取消
        if (PaperPayStatusEnum.PAID.getValue() == paper.getPayStatus()) {
            answerContent = "论文《" + paper.getTitle() + "》已支付、撰写中, 不可取消";
        } else {
            // 取消未支付的论文
            boolean result = paperService.cancel(user.getId(), paper.getId());
            log.info("[{}] userId={}, paper={}, 取消论文: {}", getPoint(), user.getId(), paper.getTitle(), result);
            if (!result) {
                // The exception is thrown before any question or answer is created, so a failed
                // cancel leaves no chat record.
                throw new DefaultException("论文取消失败");
            }
            answerContent = "论文《" + paper.getTitle() + "》已取消";
        }
        // 创建问答
        ChatContentDTO question = super.createQuestion(user, userSetting, chat, content, null, answerContent);
        ChatContentDTO answer = super.createAnswer(userSetting, question, answerContent);
        log.info("[{}] userId={}, paper={}, 取消论文, 对话入库", getPoint(), user.getId(), paper.getTitle());
        return answer;
    }
}
