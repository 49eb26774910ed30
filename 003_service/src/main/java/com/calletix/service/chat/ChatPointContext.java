/*
 * Routes each chat message to a ChatPointService chosen by the text before its first colon, after
 * Spring injects all services and init indexes them by getPoint.
 */
package com.calletix.service.chat;

import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 按指令前缀分发对话
 */
@Component
public class ChatPointContext {

    private static final Map<String, ChatPointService> CHAT_POINT_MAP = new HashMap<>();

    @Autowired
    private List<ChatPointService> chatPointList;

    @PostConstruct
    public void init() {
        for (ChatPointService chatPoint : chatPointList) {
            if (null == chatPoint) {
                continue;
            }
            // Services that share a point overwrite each other, so the last one in the list wins.
            CHAT_POINT_MAP.put(chatPoint.getPoint(), chatPoint);
        }
    }

    public ChatPointService get(String point) {
        return CHAT_POINT_MAP.get(point);
    }

    public ChatContentDTO chat(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, String content) {
        // Full-width colons become ASCII first, and a split with limit 2 keeps the leading part:
        // 论文：标题 gives key 论文, and 查看论文 with no colon is its own key.
        ChatPointService chatPoint = get(content.replaceAll("：", ":").split(":", 2)[0]);
        if (null != chatPoint) {
            ChatContentDTO chatContent = chatPoint.chat(user, userSetting, chat, content);
            if (null != chatContent) {
                return chatContent;
            }
        }
        // Reached when nothing matches or the matched service returns null.
        return get(ChatPointContent.DEFAULT).chat(user, userSetting, chat, content);
    }
}
