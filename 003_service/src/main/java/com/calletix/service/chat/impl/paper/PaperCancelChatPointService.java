/*
 * Handles the chat command that cancels the user's unfinished paper. It loads that paper and
 * refuses if it is already paid; otherwise it cancels it through the paper service. It then stores
 * the user's message and the reply as a question and answer pair and returns the answer. A null
 * result means no paper was found and nothing was stored.
 */
package com.calletix.service.chat.impl.paper;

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
 * @description: 取消论文任务
 **/
@Service
public class PaperCancelChatPointService extends AbstractChatPointService {

    private static final Logger log = LoggerFactory.getLogger(PaperCancelChatPointService.class);

    @Autowired
    private PaperMapper paperMapper;
    @Autowired
    private PaperService paperService;


    @Override
    public String getPoint() {
        return "取消论文";
    }

    @Override
    public ChatContentDTO chatPoint(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, String content) {
        // The lookup yields a single paper for the user, and every later step acts on that one
        // paper.
        PaperDTO paper = paperMapper.queryIncomplete(user.getId());

        // 无未完成论文任务
        if (null == paper) {
            // This returns before anything is stored, so no question or answer record exists for
            // this message.
            return null;
        }

        String answerContent;

        // A paid paper is left untouched and the refusal text becomes the answer; any other pay
        // status goes on to cancellation.
        if (PaperPayStatusEnum.PAID.getValue() == paper.getPayStatus().intValue()) {
            answerContent = "论文《" + paper.getTitle() + "》已支付、撰写中, 不可取消";
        } else {
            boolean result = paperService.cancel(user.getId(), paper.getId());
            log.info("[{}] userId={}, paper={}, 取消论文: {}", getPoint(), user.getId(), paper.getTitle(), result);

            // A failed cancel throws before createQuestion, so no chat pair is stored for it and
            // the caller sees the exception instead.
            if (!result) {
                throw new DefaultException("论文取消失败");
            }

            answerContent = "论文《" + paper.getTitle() + "》已取消";
        }

        // The same reply text is passed to both the question and the answer record, and the
        // question is created first because createAnswer takes it as input.
        ChatContentDTO question = super.createQuestion(user, userSetting, chat, content, null, answerContent);
        ChatContentDTO answer = super.createAnswer(userSetting, question, answerContent);
        log.info("[{}] userId={}, paper={}, 取消论文, 对话入库", getPoint(), user.getId(), paper.getTitle());
        return answer;
    }
}
