/*
 * Spring bean that maps chat and chat-content DTOs to response objects. Numeric ids become
 * strings, and names, content, type and status are copied as they are. The list methods call the
 * single-item method for each element, so order and size are kept.
 */
package com.calletix.model.mapping;

import com.calletix.model.controller.response.ChatContentResp;
import com.calletix.model.controller.response.ChatResp;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * @Description: 转换器
 */
@Component
public class ChatAssemblerImpl implements ChatAssembler {

	@Override
	public ChatResp convertChat(ChatDTO chat) {
		if (chat == null) {
			return null;
		}

		ChatResp chatResp = new ChatResp();

		// A null id leaves chatId unset instead of turning into the text "null", which
		// String.valueOf would produce.
		if (chat.getId() != null) {
			chatResp.setChatId(String.valueOf(chat.getId()));
		}
		chatResp.setChatName(chat.getChatName());

		return chatResp;
	}

	@Override
	public List<ChatResp> convertChat(List<ChatDTO> chatList) {
		// Null input gives null rather than an empty list, and a null element maps to a null
		// entry.
		if (chatList == null) {
			return null;
		}

		List<ChatResp> list = new ArrayList<ChatResp>(chatList.size());
		for (ChatDTO chatDTO : chatList) {
			list.add(convertChat(chatDTO));
		}

		return list;
	}

	@Override
	public ChatContentResp convertChatContent(ChatContentDTO chat) {
		if (chat == null) {
			return null;
		}

		ChatContentResp chatContentResp = new ChatContentResp();

		// Each of the three ids gets the same null check as in convertChat.
		if (chat.getId() != null) {
			chatContentResp.setChatContentId(String.valueOf(chat.getId()));
		}
		if (chat.getUserId() != null) {
			chatContentResp.setUserId(String.valueOf(chat.getUserId()));
		}
		if (chat.getChatId() != null) {
			chatContentResp.setChatId(String.valueOf(chat.getChatId()));
		}
		chatContentResp.setContent(chat.getContent());
		chatContentResp.setType(chat.getType());
		chatContentResp.setStatus(chat.getStatus());

		return chatContentResp;
	}

	@Override
	public List<ChatContentResp> convertChatContent(List<ChatContentDTO> chatList) {
		if (chatList == null) {
			return null;
		}

		List<ChatContentResp> list = new ArrayList<ChatContentResp>(chatList.size());
		for (ChatContentDTO chatContentDTO : chatList) {
			list.add(convertChatContent(chatContentDTO));
		}

		return list;
	}
}
