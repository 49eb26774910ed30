/*
 * Extracts keywords from a finished assistant answer by asking a chat-completion service, then
 * stores them on that chat content row. It also tracks, per keyword, how often questions are
 * linked to it. Those counts live in a static in-memory map that is filled from memory first, then
 * the database, then a new row. After each `addRelation` call, an executor writes the cached
 * counts back to the database together with a version read per keyword.
 */
package com.calletix.service.service.impl;

import com.calletix.dal.mapper.ChatContentMapper;
import com.calletix.dal.mapper.PrioriQuestionMapper;
import com.calletix.model.controller.request.OpenAIChatRequest;
import com.calletix.model.controller.response.OpenAIChatChoicesResp;
import com.calletix.model.controller.response.OpenAIChatResp;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.PrioriQuestionDTO;
import com.calletix.model.enums.ChatContentStatusEnum;
import com.calletix.model.enums.ChatContentTypeEnum;
import com.calletix.model.enums.GPTModelEnum;
import com.calletix.model.enums.GPTRoleEnum;
import com.calletix.service.service.PrioriQuestionService;
import com.calletix.service.transfer.OpenAIService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class PrioriQuestionServiceImpl implements PrioriQuestionService {
    private static final Logger log = LoggerFactory.getLogger(PrioriQuestionServiceImpl.class);

    /**
     * Cache from keyword to its DTO, shared by every instance because it is static. It is a
     * concurrent map because the executor thread reads it while request threads add entries.
     */
    private static final Map<String, PrioriQuestionDTO> PRIORI_QUESTION_MAP = new ConcurrentHashMap<>();

    /**
     * Runs the database flush at the end of `addRelation` off the caller's thread.
     */
    @Resource(name = "prioriExecutor")
    private Executor prioriExecutor;
    @Autowired
    private PrioriQuestionMapper prioriQuestionMapper;
    @Autowired
    private ChatContentMapper chatContentMapper;
    @Autowired
    private OpenAIService openAIService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void setKeyword(long chatContentId) {
        ChatContentDTO chatContent = chatContentMapper.queryById(chatContentId);
        // Only a completed text message with non-blank content from the assistant role gets
        // keywords; anything else, including a missing row, returns without a request.
        if (null == chatContent || StringUtils.isBlank(chatContent.getContent())
                || ChatContentTypeEnum.TEXT.getValue() != chatContent.getType()
                || ChatContentStatusEnum.COMPLETED.getValue() != chatContent.getStatus()
                || !GPTRoleEnum.ASSISTANT.getValue().equals(chatContent.getRole())) {
            return;
        }
        long beginTime = System.currentTimeMillis();
        OpenAIChatRequest chatRequest = new OpenAIChatRequest();
        chatRequest.setModel(GPTModelEnum.GPT_3_5.getValue());
        // The prompt asks for 3 to 5 keywords separated by commas, so the reply is expected to be
        // one comma-separated line.
        chatRequest.setTemperature(1.0);
        // The prompt is the user's request, with the answer's text quoted in it.
        chatRequest.addMessage(GPTRoleEnum.USER.getValue(), "提取以下内容的3至5个关键词用逗号分割：" + chatContent.getContent());
        OpenAIChatResp chatResp = openAIService.requestChatComplete(chatRequest);
        long endTime = System.currentTimeMillis();
        log.info("[设置会话内容关键词] chatContentId={}, chatResp={}, 请求GPT提取关键词。耗时: {}ms",
                chatContent.getId(), chatResp, endTime - beginTime);
        // Only the first choice's message content is used as the keyword string.
        String keywords = chatResp.getChoices().get(0).getMessage().getContent();
        // `replaceAll` takes a regex, which is why the dot is escaped on the next line. Traced
        // example: "a，b。" becomes "a,b." and then "a,b".
        keywords = keywords.replaceAll("，", ",");
        keywords = keywords.replaceAll("。", ".");
        keywords = keywords.replaceAll("\\.", "");
        // A fresh DTO with only the id and keyword set, so the update carries just those values;
        // the result is true when at least one row was affected.
        ChatContentDTO updateChatContent = new ChatContentDTO();
        updateChatContent.setId(chatContent.getId());
        updateChatContent.setKeyword(keywords);
        boolean result = chatContentMapper.update(updateChatContent) > 0;
        log.info("[设置会话内容关键词] chatContentId={}, keywords={}, 更新回答关键词: {}",
                chatContent.getId(), keywords, result);
    }

    @Override
    public void addRelation(String question, List<String> keywordList) {
        if (StringUtils.isBlank(question) || CollectionUtils.isEmpty(keywordList)) {
            return;
        }
        // Each non-blank keyword is looked up in memory, then in the database, and is created only
        // if both miss.
        for (String keyword : keywordList) {
            if (StringUtils.isBlank(keyword)) {
                continue;
            }
            PrioriQuestionDTO prioriQuestion = PRIORI_QUESTION_MAP.get(keyword);
            if (null != prioriQuestion) {
                prioriQuestion.addQuestionCount(question);
                log.info("[添加关联] keyword={}, question={}, 从内存获取, 添加问题计数", keyword, question);
                continue;
            }
            prioriQuestion = prioriQuestionMapper.queryByKeyword(keyword);
            if (null != prioriQuestion) {
                prioriQuestion.addQuestionCount(question);
                // Caching the database copy after adding the question means later calls increment
                // this same object instead of reloading it.
                PRIORI_QUESTION_MAP.put(keyword, prioriQuestion);
                log.info("[添加关联] keyword={}, question={}, 从数据库获取, 添加问题计数", keyword, question);
                continue;
            }
            prioriQuestion = new PrioriQuestionDTO();
            prioriQuestion.setKeyword(keyword);
            prioriQuestion.addQuestionCount(question);
            // The new row is cached on the next line whatever `save` returns, so later calls for
            // this keyword use the cached object.
            boolean result = prioriQuestionMapper.save(List.of(prioriQuestion)) > 0;
            PRIORI_QUESTION_MAP.put(keyword, prioriQuestion);
            log.info("[添加关联] keyword={}, question={}, 新建, 添加问题计数: {}", keyword, question, result);
        }
        // Flush the in-memory counts to the database asynchronously
        prioriExecutor.execute(() -> {
            for (String keyword : keywordList) {
                if (StringUtils.isBlank(keyword)) {
                    continue;
                }
                try {
                    PrioriQuestionDTO prioriQuestion = PRIORI_QUESTION_MAP.get(keyword);
                    PrioriQuestionDTO update = new PrioriQuestionDTO();
                    update.setKeyword(keyword);
                    // The questions column is written from the cached object's counts, so it
                    // includes increments made by other calls for the same keyword.
                    update.setQuestions(prioriQuestion.getQuestionCountJSON());
                    // The version is read just before the update and passed along with it; a false
                    // result is only logged, not retried.
                    int version = prioriQuestionMapper.getVersion(keyword);
                    boolean result = prioriQuestionMapper.update(update, version) > 0;
                    log.info("[添加关联] keyword={}, question={}, version={}, 关键词刷库: {}",
                            keyword, question, version, result);
                } catch (Exception e) {
                    log.error("[添加关联] keyword={}, question={}, 关键词刷库异常: {}",
                            keyword, question, e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public String getQuestion(List<String> keywordList) {
        return null;
    }
}
