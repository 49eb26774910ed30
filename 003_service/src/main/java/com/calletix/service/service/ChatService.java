/*
 * Declares chat management for a user identified by openId. It covers listing chats and their
 * contents, deleting and creating chats, and recording content. It also reads and changes per-chat
 * model, creative-ability and key settings.
 */
package com.calletix.service.service;

import com.calletix.model.controller.response.ChatContentResp;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.ChatSettingDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.enums.ChatTypeEnum;

import java.util.List;

public interface ChatService {

    /**
     * The full-size and thumbnail prefixes point to the same bucket and differ only in the final
     * folder.
     */
    String IMAGE_PATH = "https://image-bucket.example/draw/original/";
    String IMAGE_PATH_THUMBNAIL = "https://image-bucket.example/draw/thumbnail/";

    List<ChatDTO> getChatList(String openId);

    void delete(String openId, long chatId);

    List<ChatContentResp> getChatContentList(String openId, long chatId);

    List<ChatContentResp> getChatContentListByDraw(String openId);

    ChatContentResp getChatContent(String openId, long chatId, long chatContentId);

    /**
     * There are two overloads. One takes a user id and a content DTO. The other takes a finished
     * response, and ChatChatServiceImpl passes its filled ChatContentResp to that one.
     */
    ChatContentResp handleContent(long userId, ChatContentDTO content);

    void handleContent(ChatContentResp chatContentResp);

    ChatDTO createChat(UserDTO user, String title, ChatTypeEnum type);

    ChatSettingDTO getChatSetting(String openId, long chatId);

    boolean setModel(String openId, long chatId, int model);

    boolean setCreativeAbility(String openId, long chatId, int ability);

    /**
     * Takes both openId and chatId, unlike the UserService methods of the same name.
     */
    boolean setOpenAiKey(String openId, long chatId, String key);
}
