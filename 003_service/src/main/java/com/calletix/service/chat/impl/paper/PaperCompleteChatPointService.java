/*
 * Handles the chat command that completes the user's unfinished paper by paying for it and
 * starting its writing. It loads the unfinished paper and returns null if there is none. If the
 * paper is already paid, it hands the whole request to the view handler instead. Otherwise it
 * stores the question and answer pair first, then marks the paper paid through the paper service,
 * and then passes the loaded paper to the writing job.
 */
package com.calletix.service.chat.impl.paper;

import com.calletix.dal.mapper.PaperMapper;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.PaperDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;
import com.calletix.model.enums.PaperPayStatusEnum;
import com.calletix.service.chat.AbstractChatPointService;
import com.calletix.service.chat.ChatPointContent;
import com.calletix.service.executor.job.PaperJob;
import com.calletix.service.service.PaperService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description: 完成论文任务
 **/
@Service
public class PaperCompleteChatPointService extends AbstractChatPointService {

    private static final Logger log = LoggerFactory.getLogger(PaperCompleteChatPointService.class);

    @Autowired
    private PaperMapper paperMapper;
    @Autowired
    private PaperService paperService;
    @Autowired
    private PaperViewChatPointService paperViewChatPointService;

    @Autowired
    private PaperJob paperJob;

    @Override
    public String getPoint() {
        return "完成论文";
    }

    @Override
    public ChatContentDTO chatPoint(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, String content) {
        PaperDTO paper = paperMapper.queryIncomplete(user.getId());

        // 无未完成论文任务
        if (null == paper) {
            return null;
        }

        // 已支付、撰写中
        if (PaperPayStatusEnum.PAID.getValue() == paper.getPayStatus().intValue()) {
            // The view handler's result is returned as is, so this class stores no chat records of
            // its own for a paid paper.
            return paperViewChatPointService.chatPoint(user, userSetting, chat, content);
        }

        // The reply template from ChatPointContent gets the paper title as its only format
        // argument.
        String answerContent = String.format(ChatPointContent.ANSWER_1001, paper.getTitle());
        ChatContentDTO question = super.createQuestion(user, userSetting, chat, content, null, answerContent);
        ChatContentDTO answer = super.createAnswer(userSetting, question, answerContent);
        log.info("[{}] userId={}, paper={}, 论文支付, 对话入库", getPoint(), user.getId(), paper.getTitle());

        // 修改支付状态
        boolean result = paperService.pay(user.getId(), paper.getId());
        // The result of pay is only written to the log here, and control goes straight on to the
        // writing job.
        log.info("[{}] userId={}, paper={}, 论文支付, 修改支付状态: {}", getPoint(), user.getId(), paper.getTitle(), result);

        // 开始撰写
        paperJob.write(paper);
        return answer;
    }
}
