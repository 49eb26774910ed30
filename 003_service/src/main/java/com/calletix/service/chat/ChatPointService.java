/*
 * A command handler contract: getPoint gives its routing key, and a null reply from chat passes
 * the message to the default handler.
 */
package com.calletix.service.chat;

import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;

public interface ChatPointService {

    String getPoint();

    ChatContentDTO chat(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, String content);
}
