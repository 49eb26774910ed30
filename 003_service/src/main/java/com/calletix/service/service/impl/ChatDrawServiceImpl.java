/*
 * Starts an image drawing for a user and finishes it in the background. draw checks the text, the
 * balance and the user's drawing chat, then takes a per-chat lock so only one drawing runs in that
 * chat at a time. Inside one transaction it saves a question row and an unfinished answer row,
 * hands requestDraw to chatExecutor and returns the answer placeholder at once. The background
 * task asks OpenAI for one image, copies it to OSS and replaces the answer content with the stored
 * file name. It then bills the user, and the task's finally block releases the lock.
 */
package com.calletix.service.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calletix.dal.mapper.ChatContentMapper;
import com.calletix.dal.mapper.ChatMapper;
import com.calletix.dal.mapper.UserSettingMapper;
import com.calletix.model.controller.request.OpenAIDrawRequest;
import com.calletix.model.controller.response.ChatContentResp;
import com.calletix.model.controller.response.OpenAIDrawResp;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;
import com.calletix.model.enums.ChatContentStatusEnum;
import com.calletix.model.enums.ChatContentTypeEnum;
import com.calletix.model.enums.ChatCreativeAbilityEnum;
import com.calletix.model.enums.GPTRoleEnum;
import com.calletix.model.enums.GPTSizeEnum;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.service.AccountService;
import com.calletix.service.service.ChatDrawService;
import com.calletix.service.service.UserService;
import com.calletix.service.transfer.FileService;
import com.calletix.service.transfer.LimitService;
import com.calletix.service.transfer.OpenAIService;
import com.calletix.util.DateUtil;
import com.calletix.util.DisableWordUtil;
import com.calletix.util.GuidUtil;
import com.calletix.util.SnowflakeUtils;

import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChatDrawServiceImpl implements ChatDrawService {

    private static final Logger log = LoggerFactory.getLogger(ChatDrawServiceImpl.class);

    @Autowired
    private UserSettingMapper userSettingMapper;
    @Autowired
    private ChatMapper chatMapper;
    @Autowired
    private ChatContentMapper chatContentMapper;
    /**
     * Named executor bean that runs the drawing task submitted by draw, so the caller gets the
     * placeholder answer without waiting for the remote image request.
     */
    @Resource(name = "chatExecutor")
    private Executor chatExecutor;

    @Autowired
    private UserService userService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private OpenAIService openAIService;
    @Autowired
    private FileService fileService;
    /**
     * Holds the per-chat lock; draw takes it, and either the background task's finally block or
     * draw's catch block gives it back.
     */
    @Autowired
    private LimitService limitService;

    /**
     * The transaction wraps both row inserts, so if the answer insert fails the question insert is
     * rolled back too. The cheap text checks come before any database access.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ChatContentResp draw(String openId, String content) {
        if (StringUtils.isBlank(content)) {
            throw new DefaultException("内容可不为空");
        }
        // The limit counts Java chars (UTF-16 units), so each Chinese character counts as one.
        if (content.length() > 350) {
            throw new DefaultException("绘画描述最多350个字符");
        }
        if (DisableWordUtil.containsDisable(content)) {
            throw new DefaultException("请文明用语");
        }
        // 获取用户信息
        UserDTO user = userService.getUserInfo(openId);
        UserSettingDTO userSetting = userSettingMapper.queryByUser(user.getId());

        // 账户是否欠费
        if (accountService.isArrears(user.getId(), GPTSizeEnum.SIZE_1024.getPrice())) {
            throw new DefaultException("501", "余额不足");
        }

        // 获取会话
        ChatDTO chat = chatMapper.queryByDraw(user.getId());
        // The drawing chat is created by ChatServiceImpl.getChatContentListByDraw, not here, so
        // the user must have opened the drawing list first.
        if (null == chat) {
            throw new DefaultException("会话未创建");
        }

        // 会话队列锁定
        boolean isLock = limitService.lockChat(openId, chat.getId());
        // Only one drawing runs per chat at a time. Once the executor task is started, the lock is
        // released only in its finally block, so it spans the whole background request.
        if (!isLock) {
            throw new DefaultException("小燕子正在努力绘画, 请耐心等待哦");
        }

        try {
            // 问题信息
            ChatContentDTO question = new ChatContentDTO();
            question.setId(SnowflakeUtils.nextId());
            question.setUserId(user.getId());
            question.setChatId(chat.getId());
            question.setModel(userSetting.getModel());
            // The user's creative ability level is mapped to a temperature through the enum, and
            // the answer row copies the same value.
            question.setTemperature(ChatCreativeAbilityEnum.get(userSetting.getCreativeAbility()).getTemperature());
            question.setRole(GPTRoleEnum.USER.getValue());
            question.setContent(content);
            question.setType(ChatContentTypeEnum.PICTURE.getValue());
            question.setStatus(ChatContentStatusEnum.COMPLETED.getValue());

            boolean result = chatContentMapper.save(question) > 0;
            if (!result) {
                throw new DefaultException("问题入库失败");
            }

            // 答案信息
            ChatContentDTO answer = new ChatContentDTO();
            answer.setId(SnowflakeUtils.nextId());
            // A user id of 0 marks an assistant row. ChatServiceImpl.handleContent only renders a
            // row as an image when it has user id 0, type PICTURE and status COMPLETED.
            answer.setUserId(0L);
            answer.setChatId(question.getChatId());
            answer.setModel(userSetting.getModel());
            answer.setTemperature(ChatCreativeAbilityEnum.get(userSetting.getCreativeAbility()).getTemperature());
            answer.setRole(GPTRoleEnum.ASSISTANT.getValue());
            answer.setContent("小燕子正在努力绘制中");
            answer.setType(ChatContentTypeEnum.PICTURE.getValue());
            // While the status stays INCOMPLETE, handleContent appends 2 to 5 dots to this
            // placeholder text on every read.
            answer.setStatus(ChatContentStatusEnum.INCOMPLETE.getValue());
            answer.setQuestionId(question.getId());

            result = chatContentMapper.save(answer) > 0;
            if (!result) {
                throw new DefaultException("答案入库失败");
            }

            // 异步执行绘画操作
            chatExecutor.execute(() -> {
                try {
                    requestDraw(user, question, answer);
                } catch (Exception e) {
                    // Only id, chatId, content and status are set, so the failure update replaces
                    // the placeholder text and marks the row EXCEPTION.
                    ChatContentDTO updateChatContent = new ChatContentDTO();
                    updateChatContent.setId(answer.getId());
                    updateChatContent.setChatId(answer.getChatId());
                    updateChatContent.setContent("抱歉，远程服务器负载过高，暂时无法绘画，您可以稍后尝试。");
                    updateChatContent.setStatus(ChatContentStatusEnum.EXCEPTION.getValue());
                    chatContentMapper.update(updateChatContent);
                    log.error("[绘画] userId={}, chatId={}, questionId={}, answerId={}, GPT请求异常: {}",
                            user.getId(), question.getChatId(), question.getId(), answer.getId(), e.getMessage(), e);
                } finally {
                    limitService.unlockChat(user.getOpenId(), question.getChatId());
                }
            });

            ChatContentResp resp = new ChatContentResp();
            // "0" matches the assistant user id stored on the answer row. The returned id is the
            // answer's id, which getChatContent can look up later to see progress.
            resp.setUserId("0");
            resp.setChatId("" + answer.getChatId());
            resp.setChatContentId("" + answer.getId());
            resp.setContent(answer.getContent());
            resp.setType(answer.getType());
            resp.setStatus(answer.getStatus());

            return resp;
        } catch (RuntimeException e) {
            // A failure before the task is handed to the executor, whose finally releases the
            // lock otherwise, releases it here.
            limitService.unlockChat(openId, chat.getId());
            throw e;
        }
    }

    /**
     * 执行会话请求
     *
     * @param user     - 用户
     * @param question - 问题
     * @param answer   - 答案
     */
    private void requestDraw(UserDTO user, ChatContentDTO question, ChatContentDTO answer) {
        // 图片尺寸
        GPTSizeEnum size = GPTSizeEnum.SIZE_1024;

        // 记录开始时间
        long startTime = System.currentTimeMillis();

        // OpenAI绘画
        OpenAIDrawRequest drawRequest = new OpenAIDrawRequest();
        // The user's text goes to OpenAI unchanged as the prompt. draw has already limited it to
        // 350 chars and checked it for blocked words.
        drawRequest.setPrompt(question.getContent());
        drawRequest.setN(1);
        drawRequest.setSize(size.getValue());

        // startTime and endTime bracket only this remote call, so the logged duration and the
        // stored response and complete times leave out the OSS copy.
        OpenAIDrawResp drawResp = openAIService.requestDraw(drawRequest);
        // 记录结束时间
        long endTime = System.currentTimeMillis();

        // With n set to 1, the first data entry is the only image. An empty list throws here, and
        // the task's catch in draw turns that into the EXCEPTION status.
        String imageUrl = drawResp.getData().get(0).getUrl();
        log.info("[绘画] userId={}, chatId={}, imageUrl={}, 请求GPT绘画, 耗时: {}ms",
                user.getId(), question.getChatId(), imageUrl, (endTime - startTime));

        // 下载图片并上传至OSS
        String fileName = GuidUtil.getUUID() + ".png";
        // The image is copied to OSS under a random UUID name, so the answer row never stores the
        // temporary OpenAI URL.
        fileService.downloadAndUploadAliyunOSS(imageUrl, FileService.FOLDER_DRAW, fileName);
        log.info("[绘画] userId={}, chatId={}, questionId={}, answerId={}, 下载图片, 图片上传OSS", user.getId(), question.getChatId(), question.getId(), answer.getId());

        // 更新GPT的返回结果
        ChatContentDTO updateChatContent = new ChatContentDTO();
        updateChatContent.setId(answer.getId());
        updateChatContent.setChatId(answer.getChatId());
        // Only the file name is stored. ChatServiceImpl.handleContent later adds the original and
        // thumbnail URL prefixes to it.
        updateChatContent.setContent(fileName);
        updateChatContent.setGptResponseTime(DateUtil.now(startTime));
        updateChatContent.setGptCompleteTime(DateUtil.now(endTime));
        updateChatContent.setStatus(ChatContentStatusEnum.COMPLETED.getValue());

        // 执行更新操作
        boolean result = chatContentMapper.update(updateChatContent) > 0;
        log.info("[绘画] userId={}, chatId={}, questionId={}, answerId={}, 绘画完成: {}", user.getId(), question.getChatId(), question.getId(), answer.getId(), result);

        // 添加支出账单
        JSONObject explain = new JSONObject();
        // These details go into the bill as JSON text, linking the charge to the question and
        // answer rows and to the image size.
        explain.put("info", "绘画");
        explain.put("question", question.getId());
        explain.put("answer", answer.getId());
        explain.put("size", size.getValue());

        // Billing runs after the answer is marked COMPLETED. An exception thrown here still
        // reaches the task's catch in draw, which rewrites the answer with the EXCEPTION status
        // and message.
        result = accountService.consumption(user.getId(), size.getPrice(), explain.toJSONString());
        log.info("[绘画] userId={}, chatId={}, questionId={}, answerId={}, size={}, 费用扣除, 添加账单: {}", user.getId(), question.getChatId(), question.getId(), answer.getId(), size, result);
    }
}
