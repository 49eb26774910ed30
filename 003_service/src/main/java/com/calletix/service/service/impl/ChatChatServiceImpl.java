/*
 * Handles one text chat turn in a single transaction. It validates the message, loads the user and
 * their setting, and checks the balance against the chosen model's price. It then finds or creates
 * the chat and asks ChatPointContext for the answer. The answer is copied into a ChatContentResp
 * with its ids as strings, passed to ChatService.handleContent and returned.
 */
package com.calletix.service.service.impl;

import com.calletix.dal.mapper.ChatMapper;
import com.calletix.dal.mapper.UserSettingMapper;
import com.calletix.model.controller.response.ChatContentResp;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;
import com.calletix.model.enums.ChatModelEnum;
import com.calletix.model.enums.ChatTypeEnum;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.chat.ChatPointContext;
import com.calletix.service.service.AccountService;
import com.calletix.service.service.ChatChatService;
import com.calletix.service.service.ChatService;
import com.calletix.service.service.UserService;
import com.calletix.service.transfer.LimitService;
import com.calletix.util.DisableWordUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChatChatServiceImpl implements ChatChatService {
    private static final Logger log = LoggerFactory.getLogger(ChatChatServiceImpl.class);
    @Autowired
    private UserSettingMapper userSettingMapper;
    @Autowired
    private ChatMapper chatMapper;
    @Autowired
    private UserService userService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private ChatService chatService;
    @Autowired
    private LimitService limitService;
    @Autowired
    private ChatPointContext chatPointContext;

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ChatContentResp chat(String openId, Long chatId, String content) {
        // Checks run before any database access: blank content, then more than 200 characters,
        // then the disabled-word filter. For example, 201 characters fails and 200 passes.
        if (StringUtils.isBlank(content)) {
            throw new DefaultException("内容可不为空");
        }
        if (content.length() > 200) {
            throw new DefaultException("问题最多200个字符");
        }
        if (DisableWordUtil.containsDisable(content)) {
            throw new DefaultException("请文明用语");
        }
        UserDTO user = userService.getUserInfo(openId);
        UserSettingDTO userSetting = userSettingMapper.queryByUser(user.getId());
        // The model comes from the user's setting, not the chat. An unknown code maps to null and
        // stops the call here.
        ChatModelEnum chatModel = ChatModelEnum.get(userSetting.getModel());
        if (null == chatModel) {
            throw new DefaultException("会话模式错误");
        }
        // This only compares the balance with one model price and deducts nothing itself. The
        // "501" code lets callers tell insufficient balance apart from other errors.
        if (accountService.isArrears(user.getId(), chatModel.getPrice())) {
            throw new DefaultException("501", "余额不足");
        }
        // A null chatId, or an id that queryByChat does not find for this user, starts a new
        // CHAT-type chat titled with the message content.
        ChatDTO chat = null;
        if (null != chatId) {
            chat = chatMapper.queryByChat(user.getId(), chatId);
        }
        if (null == chat) {
            chat = chatService.createChat(user, content, ChatTypeEnum.CHAT);
        }
        ChatContentDTO answer = chatPointContext.chat(user, userSetting, chat, content);
        ChatContentResp resp = new ChatContentResp();
        // userId is always the literal "0", and the ids become strings by concatenation with an
        // empty string.
        resp.setUserId("0");
        resp.setChatId("" + answer.getChatId());
        resp.setChatContentId("" + answer.getId());
        resp.setContent(answer.getContent());
        resp.setType(answer.getType());
        resp.setStatus(answer.getStatus());
        // An exception from handleContent propagates, and under rollbackFor = Exception.class it
        // rolls back this method's transaction.
        chatService.handleContent(resp);
        return resp;
    }


}
