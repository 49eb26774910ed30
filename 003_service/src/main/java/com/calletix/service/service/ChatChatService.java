/*
 * Answers one text message for a user, optionally within an existing chat.
 */
package com.calletix.service.service;

import com.calletix.model.controller.response.ChatContentResp;

public interface ChatChatService {
    ChatContentResp chat(String openId, Long chatId, String content);
}
