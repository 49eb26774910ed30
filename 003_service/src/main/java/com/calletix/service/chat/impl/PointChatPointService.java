/*
 * Answers the "指令" chat point with the fixed text ChatPointContent.ANSWER_1000, whatever the user
 * typed after the command.
 */
package com.calletix.service.chat.impl;

import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;
import com.calletix.service.chat.AbstractChatPointService;
import com.calletix.service.chat.ChatPointContent;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PointChatPointService extends AbstractChatPointService {

    @Override
    public String getPoint() {
        return "指令";
    }

    @Override
    public ChatContentDTO chatPoint(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, String content) {
        String answerContent = ChatPointContent.ANSWER_1000;

        // The same fixed reply goes to both createQuestion and createAnswer, and the answer is
        // returned directly.
        ChatContentDTO question = super.createQuestion(user, userSetting, chat, content, null, answerContent);
        return super.createAnswer(userSetting, question, answerContent);
    }
}
