/*
 * Fetches a batch of papers from the mapper every few minutes and fills in their missing parts
 * through a streamed chat service, running one executor task per paper. A concurrent id set shared
 * by the scheduler and the executor threads keeps papers that are queued or running out of the
 * next query. Each task builds a plain-text outline and requests, in order, the summary, keywords,
 * each section, references and translations of the title, summary and keywords. It stores each
 * answer as soon as it arrives, and marks the paper complete only when the re-read record says
 * writing is done. Steps whose field is already filled are skipped, so a later run picks up where
 * a failed one stopped.
 */
package com.calletix.service.executor.job;

import com.alibaba.fastjson.JSONObject;
import com.calletix.dal.mapper.PaperMapper;
import com.calletix.model.controller.request.OpenAIChatRequest;
import com.calletix.model.controller.response.OpenAIChatChoicesResp;
import com.calletix.model.controller.response.OpenAIChatResp;
import com.calletix.model.dto.PaperDTO;
import com.calletix.model.dto.paper.OutlineDTO;
import com.calletix.model.dto.paper.PaperTitleDTO;
import com.calletix.model.dto.paper.PaperTranslateDTO;
import com.calletix.model.enums.GPTModelEnum;
import com.calletix.model.enums.GPTRoleEnum;
import com.calletix.service.chat.impl.paper.PaperViewChatPointService;
import com.calletix.service.service.PaperService;
import com.calletix.service.transfer.OpenAIService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class PaperJob {
    private static final Logger log = LoggerFactory.getLogger(PaperJob.class);
    @Autowired
    private PaperMapper paperMapper;
    @Resource(name = "paperExecutor")
    protected Executor paperExecutor;
    @Autowired
    private PaperService paperService;
    @Autowired
    private OpenAIService openAIService;
    @Autowired
    private PaperViewChatPointService paperViewChatPointService;
    /**
     * Ids are added on the scheduler thread and removed on executor threads, so the set must be
     * concurrent; an id stays in it from queueing until its task ends.
     */
    private Set<Long> writingIdSet = ConcurrentHashMap.newKeySet();

    /**
     * Fires at second 0 of every fifth minute (for example 10:00, 10:05, 10:10), whether or not
     * earlier tasks have finished.
     */
    @Scheduled(cron = "0 0/5 * * * ?")
    private void configureTasks() {
        // Passes 20 and a copy of the in-progress ids, so the set can change while the query runs
        // without affecting the list it was given.
        List<PaperDTO> paperList = paperMapper.queryWritingByPage(20, new ArrayList<>(writingIdSet));
        for (PaperDTO paper : paperList) {
            if(null == paper){
                continue;
            }
            write(paper);
        }
    }

    public void write(PaperDTO paper) {
        // The id is added before the task is queued, so a run that comes while the task still
        // waits in the executor's queue excludes the paper too.
        writingIdSet.add(paper.getId());
        try {
            // If execute throws, for example because the executor rejects the task, the catch
            // below removes the id so a later run can queue the paper again.
            paperExecutor.execute(() -> {
                try {
                    // Each task waits 300 ms before it starts writing.
                    Thread.sleep(300L);
                    log.info("[论文定时任务] userId={}, paper={}, 开始撰写", paper.getUserId(), paper.getTitle());
                    writePaper(paper);
                } catch (Exception e) {
                    log.error("[论文定时任务] userId={}, paper={}, 撰写异常: {}", paper.getUserId(), paper.getTitle(), e.getMessage(), e);
                }finally {
                    writingIdSet.remove(paper.getId());
                }
            });
        } catch (Exception e) {
            writingIdSet.remove(paper.getId());
            log.error("[论文定时任务] userId={}, paper={}, 撰写异常: {}", paper.getUserId(), paper.getTitle(), e.getMessage(), e);
        }
    }

    private void writePaper(PaperDTO paper) {
        OutlineDTO outline;
        // text holds the whole outline serialized again after each saved step, section contents
        // included, so it is preferred over the raw outline to resume with the work already done.
        if(StringUtils.isNotBlank(paper.getText())){
            outline = JSONObject.parseObject(paper.getText(), OutlineDTO.class);
        }else {
            outline = JSONObject.parseObject(paper.getOutline(), OutlineDTO.class);
        }

        // Lists only the levels below each top-level title, one "node，title" line per entry; for
        // example node "1.1" with title "Background" becomes "1.1，Background\n". The same text
        // goes into every prompt.
        StringBuilder chatOutline = new StringBuilder();
        for (PaperTitleDTO title : outline.getTitleList()) {
            for (PaperTitleDTO first : title.getSubTitle()) {
                chatOutline.append(first.getNode()).append("，").append(first.getTitle()).append("\n");
                for (PaperTitleDTO second : first.getSubTitle()) {
                    chatOutline.append(second.getNode()).append("，").append(second.getTitle()).append("\n");
                }
            }
        }

        // Each step writes a partial DTO holding only id, userId and the new field; the update's
        // row count is only logged, so a failed save does not stop later steps.
        if (StringUtils.isBlank(paper.getSummary())) {
            String content = "根据大纲“" + chatOutline + "”，帮我写一篇关于《" + paper.getTitle() + "》的“摘要”";
            String answer = requestChat(content);
            log.info("[论文定时任务] userId={}, paper={}, 摘要撰写完成: {}", paper.getUserId(), paper.getTitle(), answer);
            if(StringUtils.isNotBlank(answer)){
                PaperDTO update = new PaperDTO();
                update.setId(paper.getId());update.setUserId(paper.getUserId());
                update.setSummary(answer);
                boolean result = paperMapper.update(update) > 0;
                log.info("[论文定时任务] userId={}, paper={}, 摘要入库完成: {}", paper.getUserId(), paper.getTitle(), result);
                // Updating the in-memory paper lets the summary translation below run in this same
                // pass.
                paper.setSummary(answer);
            }
        }
        if (StringUtils.isBlank(paper.getKeywords())) {
            String content = "根据大纲“" + chatOutline + "”，帮我提取关于《" + paper.getTitle() + "》的“关键词”";
            String answer = requestChat(content);
            log.info("[论文定时任务] userId={}, paper={}, 关键词撰写完成: {}", paper.getUserId(), paper.getTitle(), answer);
            if(StringUtils.isNotBlank(answer)){
                PaperDTO update = new PaperDTO();
                update.setId(paper.getId());update.setUserId(paper.getUserId());
                update.setKeywords(answer);
                boolean result = paperMapper.update(update) > 0;
                log.info("[论文定时任务] userId={}, paper={}, 关键词入库完成: {}", paper.getUserId(), paper.getTitle(), result);
                paper.setKeywords(answer);
            }
        }
        // Sections go top-level first, then depth-first through the two nested levels; each call
        // saves the whole outline, so an exception partway through keeps the sections already
        // written.
        for (PaperTitleDTO title : outline.getTitleList()) {
            writeTitle(paper, chatOutline.toString(), outline, title);
            for (PaperTitleDTO first : title.getSubTitle()) {
                writeTitle(paper, chatOutline.toString(), outline, first);
                for (PaperTitleDTO second : first.getSubTitle()) {
                    writeTitle(paper, chatOutline.toString(), outline, second);
                }
            }
        }

        if (StringUtils.isBlank(paper.getReference())) {
            String format = "[1] 李明，张华，陈静. (2021). 自注意力机制与深度学习. 《计算机科学》, 48(5), 1-7.";
            String content = "根据大纲“" + chatOutline + "”，按照格式“" + format + "”，帮我提取关于《" + paper.getTitle() + "》的“参考文献”";
            String answer = requestChat(content);
            log.info("[论文定时任务] userId={}, paper={}, 参考文献撰写完成: {}", paper.getUserId(), paper.getTitle(), answer);
            if(StringUtils.isNotBlank(answer)){
                PaperDTO update = new PaperDTO();
                update.setId(paper.getId());update.setUserId(paper.getUserId());
                update.setReference(answer);
                boolean result = paperMapper.update(update) > 0;
                log.info("[论文定时任务] userId={}, paper={}, 参考文献入库完成: {}", paper.getUserId(), paper.getTitle(), result);
            }
        }

        // Older outlines may have no translate object; creating one here lets the three checks
        // below read its fields without a null check.
        if(null == outline.getTranslate()){
            outline.setTranslate(new PaperTranslateDTO());
        }
        if (StringUtils.isBlank(outline.getTranslate().getTitle())) {
            String content = "翻译：" + paper.getTitle();
            String answer = requestChat(content);
            log.info("[论文定时任务] userId={}, paper={}, 标题翻译撰写完成: {}", paper.getUserId(), paper.getTitle(), answer);
            if(StringUtils.isNotBlank(answer)){
                outline.getTranslate().setTitle(answer);
                String textJSON = JSONObject.toJSONString(outline);
                PaperDTO update = new PaperDTO();
                update.setId(paper.getId());update.setUserId(paper.getUserId());
                update.setText(textJSON);
                boolean result = paperMapper.update(update) > 0;
                log.info("[论文定时任务] userId={}, paper={}, 标题翻译入库完成: {}", paper.getUserId(), paper.getTitle(), result);
            }
        }
        // Needs a summary, which may have been written earlier in this same pass; when the summary
        // is still blank, its translation waits for a later run.
        if (StringUtils.isNotBlank(paper.getSummary()) && StringUtils.isBlank(outline.getTranslate().getSummary())) {
            String content = "翻译：" + paper.getSummary();
            String answer = requestChat(content);
            log.info("[论文定时任务] userId={}, paper={}, 摘要翻译撰写完成: {}", paper.getUserId(), paper.getTitle(), answer);
            if(StringUtils.isNotBlank(answer)){
                outline.getTranslate().setSummary(answer);
                String textJSON = JSONObject.toJSONString(outline);
                PaperDTO update = new PaperDTO();
                update.setId(paper.getId());update.setUserId(paper.getUserId());
                update.setText(textJSON);
                boolean result = paperMapper.update(update) > 0;
                log.info("[论文定时任务] userId={}, paper={}, 摘要翻译入库完成: {}", paper.getUserId(), paper.getTitle(), result);
            }
        }
        if (StringUtils.isNotBlank(paper.getKeywords()) && StringUtils.isBlank(outline.getTranslate().getKeywords())) {
            String content = "翻译：" + paper.getKeywords();
            String answer = requestChat(content);
            log.info("[论文定时任务] userId={}, paper={}, 关键词翻译撰写完成: {}", paper.getUserId(), paper.getTitle(), answer);
            if(StringUtils.isNotBlank(answer)){
                outline.getTranslate().setKeywords(answer);
                String textJSON = JSONObject.toJSONString(outline);
                PaperDTO update = new PaperDTO();
                update.setId(paper.getId());update.setUserId(paper.getUserId());
                update.setText(textJSON);
                boolean result = paperMapper.update(update) > 0;
                log.info("[论文定时任务] userId={}, paper={}, 关键词翻译入库完成: {}", paper.getUserId(), paper.getTitle(), result);
            }
        }

        // Completion is decided from the re-read stored record, not the in-memory copy; if it is
        // not done, the paper stays eligible and the next run retries only the blank parts.
        if(!paperMapper.queryById(paper.getId()).isWriteComplete()){
            log.info("[论文定时任务] userId={}, paper={}, 撰写未完成", paper.getUserId(), paper.getTitle());
            return;
        }

        boolean result = paperService.complete(paper.getUserId(), paper.getId());
        log.info("[论文定时任务] userId={}, paper={}, 撰写完成: {}", paper.getUserId(), paper.getTitle(), result);
    }


    /**
     * Returns true when the section already has content or was just written and saved, and false
     * for a null title or a blank or failed answer, which leaves the section for a later run.
     */
    private boolean writeTitle(PaperDTO paper, String chatOutline, OutlineDTO outline, PaperTitleDTO title){
        if(null == title){
            return false;
        }
        if(StringUtils.isNotBlank(title.getContent())){
            return true;
        }
        String content = "根据大纲“" + chatOutline + "”，帮我写出关于《" + paper.getTitle() + "》的“" + title.getTitle() + "”";
        String answer = requestChat(content);
        log.info("[论文定时任务] userId={}, paper={}, node={}, title={}, 撰写完成: {}", paper.getUserId(), paper.getTitle(), title.getNode(), title.getTitle(), answer);
        if (StringUtils.isBlank(answer)) {
            return false;
        }
        title.setContent(answer);
        // Saving the whole outline, not just this section, is what lets writePaper resume from
        // text.
        String textJSON = JSONObject.toJSONString(outline);
        PaperDTO update = new PaperDTO();
        update.setId(paper.getId());update.setUserId(paper.getUserId());
        update.setText(textJSON);
        boolean result = paperMapper.update(update) > 0;
        log.info("[论文定时任务] userId={}, paper={}, node={}, title={}, 入库完成: {}", paper.getUserId(), paper.getTitle(), title.getNode(), title.getTitle(), result);
        return true;
    }

    private String requestChat(String content) {
        OpenAIChatRequest chatRequest = new OpenAIChatRequest();
        // Sends a single user message with temperature 1.0; each call has no memory of earlier
        // prompts, so the outline is repeated in every prompt.
        chatRequest.setModel(GPTModelEnum.GPT_3_5.getValue());
        chatRequest.setTemperature(1.0);
        chatRequest.addMessage(GPTRoleEnum.USER.getValue(), content);

        log.info("[论文定时任务] chatRequest={}, 请求GPT", chatRequest);
        try {
            long startTime = System.currentTimeMillis();
            // A one-element array and an AtomicBoolean let the lambda change flags that must be
            // effectively final.
            boolean[] isException = new boolean[]{false};
            AtomicBoolean isComplete = new AtomicBoolean(false);
            StringBuilder exceptionContent = new StringBuilder();
            StringBuilder answer = new StringBuilder();
            openAIService.requestChatStream(chatRequest, (data) -> {
                if (!StringUtils.isBlank(data) && !isComplete.get()) {
                    // Only lines starting with "data: " are parsed; any other non-blank line sets
                    // the error flag, and after that every later line, even a data line, is
                    // gathered as error text.
                    if (!isException[0] && data.indexOf("data: ") == 0) {
                        // substring(6) drops the six-character "data: " prefix before parsing the
                        // JSON chunk.
                        OpenAIChatResp chatResp = JSONObject.parseObject(data.substring(6), OpenAIChatResp.class);
                        // After a "stop" finish reason, the isComplete check makes the callback
                        // ignore every later line.
                        if ("stop".equals(chatResp.getChoices().get(0).getFinish_reason())) {
                            isComplete.set(true);
                            return;
                        }
                        // Deltas that carry a role are skipped; only role-less deltas add their
                        // content to the answer.
                        if (!StringUtils.isNotBlank(chatResp.getChoices().get(0).getDelta().getRole())) {
                            answer.append(chatResp.getChoices().get(0).getDelta().getContent());
                        }
                    } else {
                        isException[0] = true;
                        exceptionContent.append(data);
                    }
                }
            });
            long endTime = System.currentTimeMillis();
            log.info("[论文定时任务] chatRequest={}, 回答完成, 耗时: {}ms", chatRequest, endTime - startTime);
            // The answer is read right after requestChatStream returns, so this relies on every
            // callback having run by then.
            if (isException[0]) {
                log.error("[论文定时任务] chatRequest={}, 回答异常: {}", chatRequest, exceptionContent);
                return null;
            }
            // Can be empty if no content delta arrived; callers treat blank the same as null and
            // skip saving.
            return answer.toString();
        }catch (Exception e){
            log.error("[论文定时任务] chatRequest={}, 回答异常: {}", chatRequest, e.getMessage(), e);
            return null;
        }
    }

}
