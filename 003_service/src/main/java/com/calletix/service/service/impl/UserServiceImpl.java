/*
 * Handles WeChat login and per-user chat settings by combining the user and settings mappers with
 * the account service. wechatLogin looks up the user by openId and registers them on first sight,
 * which creates the user row, default settings and an optional referrer gift. It then builds a
 * UserResp from the user, settings and account balance, and stamps the login time. getUserInfoAll
 * builds the same response through getUserInfo, which also rejects users whose status is not
 * NORMAL. Each setter validates its input, resolves the user by openId and sends a partial
 * settings update keyed by user id.
 */
package com.calletix.service.service.impl;

import com.calletix.dal.mapper.UserMapper;
import com.calletix.dal.mapper.UserSettingMapper;
import com.calletix.model.controller.response.UserResp;
import com.calletix.model.dto.AccountDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;
import com.calletix.model.dto.WechatUserDTO;
import com.calletix.model.enums.ChatCreativeAbilityEnum;
import com.calletix.model.enums.ChatModelEnum;
import com.calletix.model.enums.UserStatusEnum;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.service.AccountService;
import com.calletix.service.service.UserService;
import com.calletix.util.SnowflakeUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserServiceImpl implements UserService {

    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

    @Autowired
    private UserMapper userMapper;
    @Autowired
    private UserSettingMapper userSettingMapper;
    @Autowired
    private AccountService accountService;

    /**
     * Runs in one transaction that rolls back on any exception, so a failure later in the method
     * also undoes register's inserts made in this transaction. Unlike getUserInfo, it does not
     * check the user's status.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserResp wechatLogin(WechatUserDTO wechatUser) {
        if (null == wechatUser) {
            throw new DefaultException("登录信息不可为空");
        }
        if (StringUtils.isBlank(wechatUser.getOpenId())) {
            throw new DefaultException("openId不可为空");
        }
        // 当前用户
        UserDTO user = userMapper.queryByOpenId(wechatUser.getOpenId());
        // Returned as isRegister so the caller can tell a first login from a returning one.
        boolean isRegister = false;
        if (null == user) {
            // 如果用户未注册, 则进行注册
            user = this.register(wechatUser);
            isRegister = true;
        }

        // 查询用户设置
        UserSettingDTO userSetting = userSettingMapper.queryByUser(user.getId());
        AccountDTO account = accountService.queryByUser(user.getId());

        UserResp resp = new UserResp();
        resp.setOpenId(user.getOpenId());
        resp.setFace(user.getFace());
        resp.setNickname(user.getNickname());
        resp.setModel(userSetting.getModel());
        resp.setCreativeAbility(userSetting.getCreativeAbility());
        resp.setOpenAiKey(userSetting.getOpenAiKey());
        // Dividing by 100.0 rather than 100 keeps the fraction: a stored 250 becomes 2.5 instead
        // of 2, matching the 100L gift that register calls 1 yuan.
        resp.setAccount(account.getAccount() / 100.0);
        resp.setIsRegister(isRegister);

        // 更新最近登录时间
        userMapper.updateLoginTime(user.getId());
        return resp;
    }

    /**
     * Gives the same response as wechatLogin without isRegister, and never registers or updates
     * the login time. A missing or non-normal user fails inside getUserInfo.
     */
    @Override
    public UserResp getUserInfoAll(String openId) {
        if (StringUtils.isBlank(openId)) {
            throw new DefaultException("openId不可为空");
        }
        // 当前用户
        UserDTO user = this.getUserInfo(openId);
        // 查询用户设置
        UserSettingDTO userSetting = userSettingMapper.queryByUser(user.getId());
        AccountDTO account = accountService.queryByUser(user.getId());

        UserResp resp = new UserResp();
        resp.setOpenId(user.getOpenId());
        resp.setFace(user.getFace());
        resp.setNickname(user.getNickname());
        resp.setModel(userSetting.getModel());
        resp.setCreativeAbility(userSetting.getCreativeAbility());
        resp.setOpenAiKey(userSetting.getOpenAiKey());
        resp.setAccount(account.getAccount() / 100.0);
        return resp;
    }

    /**
     * Acts as the gate for existing users. A blank openId, an unknown user and any status other
     * than NORMAL each end in a DefaultException, so a returned user is present and NORMAL.
     */
    @Override
    public UserDTO getUserInfo(String openId) {
        if (StringUtils.isBlank(openId)) {
            throw new DefaultException("请授权登录");
        }
        // 当前用户
        UserDTO user = userMapper.queryByOpenId(openId);
        if (null == user) {
            throw new DefaultException("用户信息不存在");
        }
        if (UserStatusEnum.NORMAL.getValue() != user.getStatus()) {
            throw new DefaultException("微信号存在风险, 禁止使用");
        }
        return user;
    }

    /**
     * 注册新用户
     */
    private UserDTO register(WechatUserDTO wechatUser) {
        // The snowflake id is assigned here, so the settings row and the gift note can use it
        // without reading it back.
        UserDTO user = new UserDTO();
        user.setId(SnowflakeUtils.nextId());
        user.setOpenId(wechatUser.getOpenId());
        user.setFace(wechatUser.getFace());
        user.setNickname(wechatUser.getNickname());
        user.setStatus(UserStatusEnum.NORMAL.getValue());
        user.setReference(wechatUser.getReference());
        // A count above zero counts as success, but the result is only logged and never stops the
        // registration.
        boolean result = userMapper.save(List.of(user)) > 0;
        log.info("[注册新用户] wechatUser={}, 用户信息, 入库【{}】", wechatUser, result);
        // 设置基本信息
        UserSettingDTO userSetting = new UserSettingDTO();
        userSetting.setUserId(user.getId());
        // New users start with the RELATION model and a creative ability of TEMPERATURE_1_0.
        userSetting.setModel(ChatModelEnum.RELATION.getValue());
        userSetting.setCreativeAbility(ChatCreativeAbilityEnum.TEMPERATURE_1_0.getValue());
        result = userSettingMapper.save(List.of(userSetting)) > 0;
        log.info("[注册新用户] wechatUser={}, 用户设置信息, 入库【{}】", wechatUser, result);
        // 给推荐人赠送1元
        if (StringUtils.isNotBlank(user.getReference())) {
            UserDTO reference = userMapper.queryByOpenId(user.getReference());
            if (null != reference) {
                result = accountService.gift(reference.getId(), 100L, "推荐新用户: ("+user.getId()+") "+user.getNickname());
                log.info("[注册新用户] wechatUser={}, 推荐人赠送1元, 入库【{}】", wechatUser, result);
            }
        }
        return user;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean setModel(String openId, int model) {
        if (StringUtils.isBlank(openId)) {
            throw new DefaultException("openId不可为空");
        }
        // The model code is checked before the user lookup, so an unknown code fails even for an
        // unknown user.
        ChatModelEnum modelEnum = ChatModelEnum.get(model);
        if (null == modelEnum) {
            throw new DefaultException("会话模式错误");
        }
        UserDTO user = userMapper.queryByOpenId(openId);
        if (null == user) {
            throw new DefaultException("用户信息不存在");
        }
        // Only userId and model are set. The method returns true only when the mapper reports at
        // least one affected row.
        UserSettingDTO userSetting = new UserSettingDTO();
        userSetting.setUserId(user.getId());
        userSetting.setModel(model);
        boolean result = userSettingMapper.update(userSetting) > 0;
        log.info("[用户设置] openId={}, model={}, 会话模式, 设置【{}】", openId, model, result);
        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean setCreativeAbility(String openId, int creativeAbility) {
        if (StringUtils.isBlank(openId)) {
            throw new DefaultException("openId不可为空");
        }
        ChatCreativeAbilityEnum creativeAbilityEnum = ChatCreativeAbilityEnum.get(creativeAbility);
        if (null == creativeAbilityEnum) {
            throw new DefaultException("创造力错误");
        }
        UserDTO user = userMapper.queryByOpenId(openId);
        if (null == user) {
            throw new DefaultException("用户信息不存在");
        }
        // Uses the same partial update as setModel, carrying only creativeAbility.
        UserSettingDTO userSetting = new UserSettingDTO();
        userSetting.setUserId(user.getId());
        userSetting.setCreativeAbility(creativeAbility);
        boolean result = userSettingMapper.update(userSetting) > 0;
        log.info("[用户设置] openId={}, creativeAbility={}, 创造力, 设置【{}】", openId, creativeAbility, result);
        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean setOpenAiKey(String openId, String openAiKey) {
        if (StringUtils.isBlank(openId)) {
            throw new DefaultException("openId不可为空");
        }
        if (StringUtils.isBlank(openAiKey)) {
            throw new DefaultException("Key不可为空");
        }
        UserDTO user = userMapper.queryByOpenId(openId);
        if (null == user) {
            throw new DefaultException("用户信息不存在");
        }
        UserSettingDTO userSetting = new UserSettingDTO();
        userSetting.setUserId(user.getId());
        userSetting.setOpenAiKey(openAiKey);
        boolean result = userSettingMapper.update(userSetting) > 0;
        // The key is masked in the log line.
        log.info("[用户设置] openId={}, openAiKey=******, 设置【{}】", openId, result);
        return result;
    }

}
