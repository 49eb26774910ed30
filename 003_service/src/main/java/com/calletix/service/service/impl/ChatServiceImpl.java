/*
 * Reads and manages a user's chats and their messages, and turns stored rows into response
 * objects. Every public entry first resolves the openId to a user and scopes all queries by that
 * user's id. The handleContent overloads share the display rules: unfinished rows get animated
 * dots, finished assistant images become JSON with URLs, and other text is filtered for blocked
 * words and unpacked from JSON when it parses. createChat inserts a chat plus a settings row
 * copied from the user's defaults. The setting methods update a single field of one chat's
 * settings.
 */
package com.calletix.service.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calletix.dal.mapper.ChatContentMapper;
import com.calletix.dal.mapper.ChatMapper;
import com.calletix.dal.mapper.ChatSettingMapper;
import com.calletix.dal.mapper.UserSettingMapper;
import com.calletix.model.controller.response.ChatContentResp;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.ChatSettingDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;
import com.calletix.model.enums.ChatContentStatusEnum;
import com.calletix.model.enums.ChatContentTypeEnum;
import com.calletix.model.enums.ChatCreativeAbilityEnum;
import com.calletix.model.enums.ChatModelEnum;
import com.calletix.model.enums.ChatTypeEnum;
import com.calletix.model.exp.DefaultException;
import com.calletix.model.mapping.ChatAssembler;
import com.calletix.service.service.ChatService;
import com.calletix.service.service.UserService;
import com.calletix.util.DisableWordUtil;
import com.calletix.util.SnowflakeUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class ChatServiceImpl implements ChatService {

    private static final Logger log = LoggerFactory.getLogger(ChatServiceImpl.class);

    @Autowired
    private UserSettingMapper userSettingMapper;
    @Autowired
    private ChatMapper chatMapper;
    @Autowired
    private ChatContentMapper chatContentMapper;
    @Autowired
    private ChatSettingMapper chatSettingMapper;
    /**
     * Converts a ChatContentDTO into the ChatContentResp returned to callers.
     */
    @Autowired
    private ChatAssembler chatAssembler;

    @Autowired
    private UserService userService;

    @Override
    public List<ChatDTO> getChatList(String openId) {
        // 获取用户信息
        UserDTO user = userService.getUserInfo(openId);
        return chatMapper.queryListByChat(user.getId());
    }

    @Override
    public void delete(String openId, long chatId) {
        // 获取用户信息
        UserDTO user = userService.getUserInfo(openId);
        // The lookup is scoped by user id, so a chat that does not exist or belongs to someone
        // else makes delete return quietly without doing anything.
        ChatDTO chat = chatMapper.queryById(user.getId(), chatId);
        if (null == chat) {
            return;
        }
        // Only plain CHAT chats can be deleted, so the drawing chat that draw depends on cannot be
        // removed.
        if (ChatTypeEnum.CHAT.getValue() != chat.getType()) {
            throw new DefaultException("仅能删除聊天");
        }
        chatMapper.delete(user.getId(), chat.getId());
    }

    @Override
    public List<ChatContentResp> getChatContentList(String openId, long chatId) {
        // 获取用户信息
        UserDTO user = userService.getUserInfo(openId);
        return handleContent(user.getId(), chatContentMapper.queryByChat(user.getId(), chatId));
    }

    /**
     * The transaction matters when createChat runs: it covers both the chat insert and the
     * settings insert made by that self-call.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public List<ChatContentResp> getChatContentListByDraw(String openId) {
        // 获取用户信息
        UserDTO user = userService.getUserInfo(openId);
        ChatDTO chat = chatMapper.queryByDraw(user.getId());
        if (null == chat) {
            chat = createChat(user, "绘画", ChatTypeEnum.DRAW);
        }
        return handleContent(user.getId(), chatContentMapper.queryByChat(user.getId(), chat.getId()));
    }

    @Override
    public ChatContentResp getChatContent(String openId, long chatId, long chatContentId) {
        // 获取用户信息
        UserDTO user = userService.getUserInfo(openId);
        // 返回会话信息
        ChatContentDTO chatContent = chatContentMapper.queryById(user.getId(), chatId, chatContentId);
        // A missing row does not raise an error. Instead it returns an empty INCOMPLETE
        // placeholder that repeats the requested ids.
        if (null == chatContent) {
            ChatContentResp resp = new ChatContentResp();
            resp.setUserId("" + user.getId());
            resp.setChatId("" + chatId);
            resp.setChatContentId("" + chatContentId);
            resp.setContent("");
            resp.setType(ChatTypeEnum.CHAT.getValue());
            resp.setStatus(ChatContentStatusEnum.INCOMPLETE.getValue());
            return resp;
        }
        // When the row has a question id, it is reloaded through queryByQuestionId using that id.
        // If that lookup returns null, handleContent throws "会话内容不存在".
        if (null != chatContent.getQuestionId()) {
            chatContent = chatContentMapper.queryByQuestionId(user.getId(), chatId, chatContent.getQuestionId());
        }
        return handleContent(user.getId(), chatContent);
    }

    @Override
    public ChatContentResp handleContent(long userId, ChatContentDTO content) {
        // 内容为空时不予处理
        if (null == content) {
            throw new DefaultException("会话内容不存在");
        }

        // 若返回的内容还未生成, 为了让用户体验的不无聊, 我们随机动态显示省略号
        if (ChatContentStatusEnum.INCOMPLETE.getValue() == content.getStatus()) {
            // 随机数
            int rnd = (int) (Math.random() * 4) + 2;
            // rnd is (int)(random*4)+2, so it ranges from 2 to 5. For example, a random value of
            // 0.6 gives 2+2=4, and padding an empty string to length 4 with "." gives "....".
            String waiting = StringUtils.leftPad("", rnd, ".");
            content.setContent(content.getContent() + waiting);
            return chatAssembler.convertChatContent(content);
        }

        /* 是否为绘画图片 */
        boolean isPicture = false;

        // 绘画图片进行处理
        if (ChatContentStatusEnum.COMPLETED.getValue() == content.getStatus() && content.getUserId() == 0 &&
                ChatContentTypeEnum.PICTURE.getValue() == content.getType()) {
            // The question text is added so the image response carries its prompt. If the answer
            // has no question id, or the question row is gone, the prompt is left as "".
            String questionContent = "";
            if (null != content.getQuestionId()) {
                ChatContentDTO question = chatContentMapper.queryById(userId, content.getChatId(), content.getQuestionId());
                if (null != question) {
                    questionContent = question.getContent();
                }
            }

            // 组装JSON
            JSONObject json = new JSONObject();
            json.put("question", questionContent);
            // Both URLs are built by adding the stored file name to fixed prefixes. For example,
            // stored "a.png" becomes ".../original/a.png" and ".../thumbnail/a.png".
            json.put("original", "https://images.example/draw/original/" + content.getContent());
            json.put("thumbnail", "https://images.example/draw/thumbnail/" + content.getContent());
            content.setContent(json.toString());
            isPicture = true;
        }

        // 屏蔽关键字过滤
        content.setContent(DisableWordUtil.filter(content.getContent()));
        // 转换
        ChatContentResp resp = chatAssembler.convertChatContent(content);

        // Picture rows skip the JSON unpacking, because their content is now the question/URL JSON
        // built above and must reach the caller as a whole.
        if (!isPicture) {
            // 处理ChatContentResp
            handleContent(resp);
        }

        return resp;
    }

    @Override
    public void handleContent(ChatContentResp resp) {
        // Any exception ends the unpacking. If the parse itself fails, resp keeps its plain text.
        // If a later cast fails, the fields set before it stay changed.
        try {
            // 转化JSON
            JSONObject contentJSON = JSONObject.parseObject(resp.getContent());
            // A JSON object without a "content" key leaves resp content set to null.
            resp.setContent((String) contentJSON.get("content"));
            resp.setFileName((String) contentJSON.get("fileName"));
            resp.setFileUrl((String) contentJSON.get("fileUrl"));
            resp.setFileSize((String) contentJSON.get("fileSize"));
            resp.setFileType((String) contentJSON.get("fileType"));

            if (null != contentJSON.get("buttons")) {
                // 处理下buttons
                JSONArray buttons = contentJSON.getJSONArray("buttons");
                resp.setButtons(new JSONArray());
                for (Object button : buttons) {
                    // Each button must be a string that holds JSON. It is parsed into an object
                    // and added to a new array, which replaces any buttons already on resp.
                    resp.getButtons().add(JSONObject.parse((String) button));
                }
            }
        } catch (Exception ignored) {
            // 内容不是JSON时, 保留原内容
        }
    }

    /**
     * An empty or null list gives an immutable empty list. Otherwise each row goes through
     * handleContent, so one missing row would throw for the whole list.
     */
    private List<ChatContentResp> handleContent(long userId, List<ChatContentDTO> contentList) {
        if (CollectionUtils.isEmpty(contentList)) {
            return Collections.emptyList();
        }
        List<ChatContentResp> respList = new ArrayList<>();
        for (ChatContentDTO content : contentList) {
            respList.add(handleContent(userId, content));
        }
        return respList;
    }

    @Override
    public ChatDTO createChat(UserDTO user, String chatName, ChatTypeEnum type) {
        // Names longer than 20 chars are cut to 17 chars plus "...", giving exactly 20. For
        // example, a 25-char name keeps its first 17 chars. The shortened name also appears in the
        // error messages below.
        if (chatName.length() > 20) {
            chatName = chatName.substring(0, 17) + "...";
        }
        /* 1. 创建会话信息 */
        ChatDTO chat = new ChatDTO();
        chat.setId(SnowflakeUtils.nextId());
        chat.setUserId(user.getId());
        chat.setChatName(chatName);
        chat.setType(type.getValue());

        // 创建会话
        if (chatMapper.save(chat) <= 0) {
            throw new DefaultException(String.format("创建会话[%s]失败", chatName));
        }

        /* 2. 创建会话设置信息 */
        // 获取用户设置的默认设置
        UserSettingDTO userSetting = userSettingMapper.queryByUser(user.getId());
        // The chat row was already saved at this point. Rolling it back on failure depends on a
        // transaction in the caller, such as getChatContentListByDraw.
        if (null == userSetting) {
            throw new DefaultException(String.format("创建会话[%s]失败, 用户设置信息不存在", chatName));
        }
        ChatSettingDTO chatSetting = new ChatSettingDTO();
        chatSetting.setUserId(user.getId());
        chatSetting.setChatId(chat.getId());
        chatSetting.setModel(userSetting.getModel());
        chatSetting.setCreativeAbility(userSetting.getCreativeAbility());
        // Each new chat starts with the user's default model, creative ability and OpenAI key.
        chatSetting.setOpenAiKey(userSetting.getOpenAiKey());

        if (chatSettingMapper.save(List.of(chatSetting)) <= 0) {
            throw new DefaultException(String.format("创建会话[%s]失败, 创建会话设置失败", chatName));
        }

        return chat;
    }

    @Override
    public ChatSettingDTO getChatSetting(String openId, long chatId) {
        // 获取用户信息
        UserDTO user = userService.getUserInfo(openId);
        return chatSettingMapper.queryByChat(user.getId(), chatId);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean setModel(String openId, long chatId, int model) {
        // 校验模型参数
        ChatModelEnum modelEnum = ChatModelEnum.get(model);
        // The model code is checked against ChatModelEnum before any database work, and an unknown
        // code is rejected with an exception.
        if (null == modelEnum) {
            throw new DefaultException("会话模式错误");
        }

        UserDTO user = userService.getUserInfo(openId);

        ChatSettingDTO chatSetting = new ChatSettingDTO();
        chatSetting.setUserId(user.getId());
        chatSetting.setChatId(chatId);
        chatSetting.setModel(model);
        // The result is true only when the mapper reports at least one updated row for this user
        // and chat.
        boolean result = chatSettingMapper.update(chatSetting) > 0;

        log.info("[会话设置] openId={}, chatId={}, model={}, 会话模式, 设置【{}】", openId, chatId, model, result);

        return result;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean setCreativeAbility(String openId, long chatId, int creativeAbility) {
        // 校验创造力参数
        ChatCreativeAbilityEnum creativeAbilityEnum = ChatCreativeAbilityEnum.get(creativeAbility);
        // Unknown creative ability codes are rejected here, the same way as in setModel.
        if (null == creativeAbilityEnum) {
            throw new DefaultException("创造力错误");
        }

        // 获取用户信息
        UserDTO user = userService.getUserInfo(openId);

        ChatSettingDTO chatSetting = new ChatSettingDTO();
        chatSetting.setUserId(user.getId());
        chatSetting.setChatId(chatId);
        chatSetting.setCreativeAbility(creativeAbility);
        boolean result = chatSettingMapper.update(chatSetting) > 0;

        log.info("[会话设置] openId={}, chatId={}, creativeAbility={}, 创造力, 设置【{}】", openId, chatId, creativeAbility, result);

        return result;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean setOpenAiKey(String openId, long chatId, String openAiKey) {
        // 获取用户信息
        UserDTO user = userService.getUserInfo(openId);

        ChatSettingDTO chatSetting = new ChatSettingDTO();
        chatSetting.setUserId(user.getId());
        chatSetting.setChatId(chatId);
        chatSetting.setOpenAiKey(openAiKey);
        boolean result = chatSettingMapper.update(chatSetting) > 0;

        // The key itself is never written to the log, only masked stars in its place.
        log.info("[会话设置] openId={}, chatId={}, openAiKey=******, 设置【{}】", openId, chatId, result);

        return result;
    }

    /**
     * Builds a download link by URL-encoding a file name as UTF-8 and appending it to a base URL,
     * then prints the result. URLEncoder turns spaces into "+".
     */
    public static void main(String[] args) {
        String service = "https://downloads.example/paper/download/";
        String uri = "李白大战孙悟空_fc1879a41e2a430bb9468f2f0652e153.docx";
        String encode = URLEncoder.encode(uri, StandardCharsets.UTF_8);

        System.out.println(service + encode);
    }

}
