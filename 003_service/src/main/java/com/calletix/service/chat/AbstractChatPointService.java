/*
 * Runs one chat turn as a template: chat() wraps a subclass's chatPoint in lock and unlock hooks
 * inside one transaction. Subclasses store rows with createQuestion and createAnswer, then call
 * chatExecute to stream the model reply on the chatExecutor pool. The stream callback parses
 * "data: " chunks. It fills in role and model on the first chunk, appends each content delta to
 * the stored answer, and marks the row completed on a "stop" finish reason. Output that is not a
 * stream marks the answer as an exception instead. The lock, unlock, generateChatRequest and
 * requestChatComplete hooks have no-op defaults.
 */
package com.calletix.service.chat;

import com.alibaba.fastjson.JSONObject;
import com.calletix.dal.mapper.ChatContentMapper;
import com.calletix.model.controller.request.OpenAIChatRequest;
import com.calletix.model.controller.response.OpenAIChatResp;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;
import com.calletix.model.enums.ChatContentStatusEnum;
import com.calletix.model.enums.ChatContentTypeEnum;
import com.calletix.model.enums.ChatCreativeAbilityEnum;
import com.calletix.model.enums.GPTModelEnum;
import com.calletix.model.enums.GPTRoleEnum;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.service.AccountService;
import com.calletix.service.service.DataShadowService;
import com.calletix.service.transfer.LimitService;
import com.calletix.service.transfer.OpenAIService;
import com.calletix.service.transfer.WordService;
import com.calletix.util.DateUtil;
import com.calletix.util.SnowflakeUtils;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractChatPointService implements ChatPointService {
    private static final Logger log = LoggerFactory.getLogger(AbstractChatPointService.class);

    @Autowired
    protected ChatContentMapper chatContentMapper;
    @Resource(name = "chatExecutor")
    protected Executor chatExecutor;
    @Autowired
    protected AccountService accountService;
    @Autowired
    protected OpenAIService openAIService;
    @Autowired
    protected LimitService limitService;
    @Autowired
    protected WordService wordService;
    @Autowired
    private DataShadowService dataShadowService;

    @Value("${service.url}")
    protected String fileUrl;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ChatContentDTO chat(UserDTO user,
                               UserSettingDTO userSetting,
                               ChatDTO chat,
                               String content) {
        // Lock refusal throws before chatPoint runs, so nothing is written and unlock is not
        // called.
        boolean isLock = lock(user.getOpenId(), chat.getId());
        if (!isLock) {
            throw new DefaultException("小燕子正在努力回答问题, 请耐心等待哦");
        }

        // Starts as null so the finally block passes null to unlock when chatPoint throws, letting
        // an override tell failure from success.
        ChatContentDTO result = null;
        try {
            result = chatPoint(user, userSetting, chat, content);
            return result;
        } finally {
            unlock(user.getOpenId(), chat.getId(), result);
        }
    }

    /**
     * Default grants every request; subclasses override it to keep one answer in flight per openId
     * and chatId.
     */
    protected boolean lock(String openId, long chatId) {
        return true;
    }

    /**
     * No-op by default; result is null if chatPoint threw.
     */
    protected void unlock(String openId, long chatId, ChatContentDTO result) {
    }

    protected abstract ChatContentDTO chatPoint(UserDTO user,
                                                UserSettingDTO userSetting,
                                                ChatDTO chat,
                                                String content);

    /**
     * Saves the user's message as a COMPLETED TEXT row. Token fields are character lengths, not
     * tokenizer counts: content "你好吗" gives inputTokens 3.
     */
    protected ChatContentDTO createQuestion(UserDTO user,
                                            UserSettingDTO userSetting,
                                            ChatDTO chat,
                                            String content,
                                            String keywords,
                                            String answerContent) {
        ChatContentDTO question = new ChatContentDTO();
        question.setId(SnowflakeUtils.nextId());
        question.setUserId(user.getId());
        question.setChatId(chat.getId());
        question.setModel(userSetting.getModel());
        question.setTemperature(ChatCreativeAbilityEnum.get(userSetting.getCreativeAbility()).getTemperature());
        question.setRole(GPTRoleEnum.USER.getValue());
        question.setContent(content);
        question.setKeyword(keywords);
        question.setType(ChatContentTypeEnum.TEXT.getValue());
        question.setStatus(ChatContentStatusEnum.COMPLETED.getValue());
        question.setInputTokens(content.length());
        // gptModel is fixed here whatever model the user setting names; the streamed first chunk
        // rewrites it only on the answer row.
        question.setGptModel(GPTModelEnum.GPT_3_5.getValue());
        // Output length is filled only when the reply is already known, e.g. a canned answer saved
        // at once.
        if (StringUtils.isNotBlank(answerContent)) {
            question.setOutputTokens(answerContent.length());
        }

        // The mapper returns affected rows; zero throws, which makes the transaction in chat()
        // roll back.
        boolean result = chatContentMapper.save(question) > 0;
        if (!result) {
            throw new DefaultException("问题入库失败");
        }

        return question;
    }

    protected ChatContentDTO createAnswer(UserSettingDTO userSetting,
                                          ChatContentDTO question,
                                          String answerContent) {
        ChatContentDTO answer = new ChatContentDTO();
        answer.setId(SnowflakeUtils.nextId());
        // The assistant row is stored with userId 0 rather than the asker's id.
        answer.setUserId(0L);
        answer.setChatId(question.getChatId());
        answer.setModel(userSetting.getModel());
        answer.setTemperature(ChatCreativeAbilityEnum.get(userSetting.getCreativeAbility()).getTemperature());
        answer.setRole(GPTRoleEnum.ASSISTANT.getValue());
        answer.setType(ChatContentTypeEnum.TEXT.getValue());
        answer.setQuestionId(question.getId());
        // A blank answer means the reply will be streamed: the row gets placeholder text and
        // INCOMPLETE until the stream finishes. A non-blank answer is stored as COMPLETED straight
        // away.
        if (StringUtils.isBlank(answerContent)) {
            answer.setContent("小燕子正在努力思考中");
            answer.setStatus(ChatContentStatusEnum.INCOMPLETE.getValue());
        } else {
            answer.setContent(answerContent);
            answer.setStatus(ChatContentStatusEnum.COMPLETED.getValue());
        }

        boolean result = chatContentMapper.save(answer) > 0;
        if (!result) {
            throw new DefaultException("答案入库失败");
        }

        return answer;
    }

    protected void chatExecute(UserDTO user,
                               UserSettingDTO userSetting,
                               ChatDTO chat,
                               ChatContentDTO question,
                               ChatContentDTO answer) {
        // The stream runs on another thread, so chat() returns without waiting, and the Spring
        // transaction bound to the caller's thread does not cover these writes.
        chatExecutor.execute(() -> {
            try {
                requestChatStream(user, userSetting, chat, question, answer);
            } catch (Exception e) {
                // Any exception from the stream overwrites the answer with the overload message
                // and EXCEPTION status.
                ChatContentDTO updateChatContent = new ChatContentDTO();
                updateChatContent.setId(answer.getId());
                updateChatContent.setChatId(answer.getChatId());
                updateChatContent.setContent("抱歉，远程服务器负载过高，暂时无法回答您的问题，您可以稍后尝试。");
                updateChatContent.setStatus(ChatContentStatusEnum.EXCEPTION.getValue());
                chatContentMapper.update(updateChatContent);
                log.error("[聊天] userId={}, chatId={}, questionId={}, answerId={}, GPT请求异常: {}",
                        user.getId(), question.getChatId(), question.getId(), answer.getId(), e.getMessage(), e);
            } finally {
                // Releases the limit-service chat lock only when the stream ends or fails, on
                // success and error alike, not when chat() returns.
                limitService.unlockChat(user.getOpenId(), question.getChatId());
            }
        });
    }

    private void requestChatStream(UserDTO user,
                                   UserSettingDTO userSetting,
                                   ChatDTO chat,
                                   ChatContentDTO question,
                                   ChatContentDTO answer) {
        long startTime = System.currentTimeMillis();
        OpenAIChatRequest chatRequest = generateChatRequest(userSetting, question);
        // 请求AI
        boolean[] isException = { false };
        AtomicBoolean isComplete = new AtomicBoolean(false);
        StringBuilder dataSB = new StringBuilder();
        openAIService.requestChatStream(chatRequest, data -> {
            // Blank keep-alive lines and anything arriving after the stop signal are ignored.
            if (StringUtils.isBlank(data) || isComplete.get()) {
                return;
            }

            // 非流式、失败场景
            if (isException[0] || data.indexOf("data: ") != 0) {
                // A chunk without the "data: " prefix, such as a plain JSON error body, flags the
                // call as failed. It and all later chunks are buffered in dataSB for the error log
                // instead of being parsed.
                isException[0] = true;
                dataSB.append(data);
                return;
            }
            // 获取内容块
            String dataJson = data.substring(6);
            // substring(6) strips the six-character "data: " prefix, so "data: {...}" parses as
            // "{...}".
            OpenAIChatResp chatResp = JSONObject.parseObject(dataJson, OpenAIChatResp.class);
            // 停止信号
            if ("stop".equals(chatResp.getChoices().get(0).getFinish_reason())) {
                isComplete.set(true);
                // 回答停止
                boolean result = requestChatStop(user, userSetting, chat, question, answer);
                log.info("[聊天] userId={}, chatId={}, answerId={}, 答案完成: {}",
                        user.getId(), answer.getChatId(), answer.getId(), result);
                return;
            }

            // 持久化内容
            if (StringUtils.isNotBlank(chatResp.getChoices().get(0).getDelta().getRole())) {
                // 角色数据回填
                ChatContentDTO updateChatContent = new ChatContentDTO();
                updateChatContent.setId(answer.getId());
                updateChatContent.setChatId(answer.getChatId());
                updateChatContent.setRole(chatResp.getChoices().get(0).getDelta().getRole());
                updateChatContent.setGptModel(chatResp.getModel());
                updateChatContent.setGptContentId(chatResp.getId());
                updateChatContent.setGptResponseTime(DateUtil.now());
                updateChatContent.setStatus(ChatContentStatusEnum.INCOMPLETE.getValue());
                // Content with no NOVEL_SPLIT marker, such as the placeholder from createAnswer,
                // is cleared so the deltas build the reply from empty. Content that holds the
                // marker is written back unchanged so the deltas follow it.
                if (!answer.getContent().contains(ChatPointContent.NOVEL_SPLIT)) {
                    updateChatContent.setContent("");
                } else {
                    updateChatContent.setContent(answer.getContent());
                }
                boolean result = chatContentMapper.update(updateChatContent) > 0;
                log.info("[聊天] gptId={}, answerId={}, 更新角色、模型、gptId: {}",
                        chatResp.getId(), answer.getId(), result);
            } else {
                // Every other chunk appends its delta text to the stored answer, keyed by chat id
                // and answer id, without reading the row first.
                String appendContent = chatResp.getChoices().get(0).getDelta().getContent();
                chatContentMapper.appendContentByContentId(answer.getChatId(), answer.getId(), appendContent);
            }
        });
        long endTime = System.currentTimeMillis();
        // Reloads the row after requestChatStream returns, to get the text accumulated by the
        // appends for the log and the completion hook.
        ChatContentDTO completeAnswer = chatContentMapper.queryById(user.getId(), answer.getChatId(), answer.getId());
        log.info("[聊天] userId={}, chatId={}, answer={}, 请求GPT, 耗时: {}ms",
                user.getId(), question.getChatId(), completeAnswer.getContent(), endTime - startTime);
        // On failure the accumulated text is replaced by the overload message, and
        // requestChatComplete is skipped.
        if (isException[0]) {
            // 异常
            ChatContentDTO updateChatContent = new ChatContentDTO();
            updateChatContent.setId(answer.getId());
            updateChatContent.setChatId(answer.getChatId());
            updateChatContent.setContent("抱歉，远程服务器负载过高，暂时无法回答您的问题，您可以稍后尝试。");
            updateChatContent.setStatus(ChatContentStatusEnum.EXCEPTION.getValue());
            chatContentMapper.update(updateChatContent);
            log.error("[聊天] userId={}, chatId={}, questionId={}, answerId={}, GPT请求异常: {}",
                    user.getId(), question.getChatId(), question.getId(), answer.getId(), dataSB);
            return;
        }
        // 答案完成
        requestChatComplete(user, userSetting, chat, question, completeAnswer);
    }

    /**
     * Partial update: only status and completion time are set, so the streamed content already
     * stored is kept.
     */
    protected boolean requestChatStop(UserDTO user,
                                      UserSettingDTO userSetting,
                                      ChatDTO chat,
                                      ChatContentDTO question,
                                      ChatContentDTO answer) {
        // 回答完成
        ChatContentDTO updateChatContent = new ChatContentDTO();
        updateChatContent.setId(answer.getId());
        updateChatContent.setChatId(answer.getChatId());
        updateChatContent.setStatus(ChatContentStatusEnum.COMPLETED.getValue());
        updateChatContent.setGptCompleteTime(DateUtil.now());
        return chatContentMapper.update(updateChatContent) > 0;
    }

    /**
     * Hook run after a stream that raised no failure flag. It gets the reloaded answer with the
     * full streamed text.
     */
    protected void requestChatComplete(UserDTO user,
                                       UserSettingDTO userSetting,
                                       ChatDTO chat,
                                       ChatContentDTO question,
                                       ChatContentDTO completeAnswer) {}

    /**
     * The default returns null; subclasses that call chatExecute build the request here from the
     * setting and the question.
     */
    protected OpenAIChatRequest generateChatRequest(UserSettingDTO userSetting, ChatContentDTO question) {
        return null;
    }

    /**
     * Lets a subclass enrich a request with data-shadow entries matched by the question's
     * keywords.
     */
    protected void appendDataShadow(ChatContentDTO question, OpenAIChatRequest chatRequest) {
        if (StringUtils.isBlank(question.getKeyword())) {
            // 无需扫描数据字典
            return;
        }

        // 追加数据字典
        boolean isAppend = dataShadowService.appendDataShadow(List.of(question.getKeyword().split(",")), chatRequest);
        if (!isAppend) {
            log.info("[聊天] keyword={}, 未匹配到合适的数字缩影", question.getKeyword());
        }
    }

}
