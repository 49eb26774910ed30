/*
 * Maps stored chats and chat entries to their response types, either one item or a whole list. The
 * tests show the implementation turns numeric ids into strings, keeps null items, and returns null
 * for a null list.
 */
package com.calletix.model.mapping;

import com.calletix.model.controller.response.ChatContentResp;
import com.calletix.model.controller.response.ChatResp;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;

import java.util.List;

/**
 * @Description: 转换器
 */
public interface ChatAssembler {

	ChatResp convertChat(ChatDTO chat);

	List<ChatResp> convertChat(List<ChatDTO> chatList);

	ChatContentResp convertChatContent(ChatContentDTO chat);

	List<ChatContentResp> convertChatContent(List<ChatContentDTO> chatList);
}
