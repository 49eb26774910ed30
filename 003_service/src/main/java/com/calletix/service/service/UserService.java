/*
 * Declares WeChat login, profile lookups by openId, and per-user settings for model, creative
 * ability and OpenAI key.
 */
package com.calletix.service.service;

import com.calletix.model.controller.response.UserResp;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.WechatUserDTO;

public interface UserService {

    UserResp wechatLogin(WechatUserDTO wechatUser);

    UserResp getUserInfoAll(String openId);

    /**
     * ChatChatServiceImpl takes the user id from the returned UserDTO.
     */
    UserDTO getUserInfo(String openId);

    boolean setModel(String openId, int model);

    boolean setCreativeAbility(String openId, int ability);

    boolean setOpenAiKey(String openId, String openAiKey);
}
