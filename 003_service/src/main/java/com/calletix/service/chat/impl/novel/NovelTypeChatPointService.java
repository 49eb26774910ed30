/*
 * Handles the novel-type command. It parses a title and a type from the user's text, creates the
 * novel with that type or changes the type of an existing one, and asks the model for the story's
 * opening. chatPoint packs the question content as title_type. generateChatRequest reads both
 * parts back for the prompt, and requestChatStop reads the title. When the reply is complete,
 * requestChatStop saves it as a scene, gets a file name from uploadWord and replaces the answer
 * with the file view from NovelViewChatPointService.
 */
package com.calletix.service.chat.impl.novel;

import com.calletix.dal.mapper.NovelMapper;
import com.calletix.dal.mapper.NovelSceneMapper;
import com.calletix.model.controller.request.OpenAIChatMessageRequest;
import com.calletix.model.controller.request.OpenAIChatRequest;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.NovelDTO;
import com.calletix.model.dto.NovelSceneDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;
import com.calletix.model.enums.ChatContentStatusEnum;
import com.calletix.service.chat.AbstractChatPointService;
import com.calletix.util.DateUtil;
import com.calletix.util.SnowflakeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NovelTypeChatPointService extends AbstractChatPointService {

    private static final Logger log = LoggerFactory.getLogger(NovelTypeChatPointService.class);

    @Autowired
    private NovelMapper novelMapper;

    @Autowired
    private NovelSceneMapper novelSceneMapper;

    @Autowired
    private NovelChatPointService novelChatPointService;

    @Autowired
    private NovelViewChatPointService novelViewChatPointService;

    @Override
    public String getPoint() {
        return "小说类型";
    }

    @Override
    public ChatContentDTO chatPoint(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, String content) {
        content = content.replaceAll("：", ":");
        // 小说类型: 小说_悬疑
        if (content.split(":").length < 2) {
            return null;
        }

        // The title is taken from before the first underscore, so it never contains one, and later
        // splits of the packed "title_type" on "_" stay aligned.
        String title = content.split(":")[1].trim();
        if (title.split("_").length < 2) {
            return null;
        }
        String type = title.split("_")[1].trim();
        title = title.split("_")[0].trim();

        NovelDTO novel = novelMapper.queryByTitle(user.getId(), title);
        // The novel is saved before the model is called, so requestChatStop can find it by title
        // once the reply is complete.
        if (null == novel) {
            novel = new NovelDTO();
            novel.setId(SnowflakeUtils.nextId());
            novel.setUserId(user.getId());
            novel.setTitle(title);
            novel.setType(type);
            this.novelMapper.save(novel);
            log.info("[{}] novel={}, 创建小说", getPoint(), novel);
        } else {
            // On an existing novel only the type changes. Its scenes are kept, and the new opening
            // gets the next sequence number after them.
            novel.setType(type);
            this.novelMapper.update(novel);
            log.info("[{}] novel={}, 更新小说类型", getPoint(), novel);
        }

        ChatContentDTO question = super.createQuestion(user, userSetting, chat, content, null, null);
        ChatContentDTO answer = super.createAnswer(userSetting, question, null);
        // Overwritten after createQuestion: generateChatRequest and requestChatStop read index 0
        // as the title and index 1 as the type.
        question.setContent(title + "_" + type);
        super.chatExecute(user, userSetting, chat, question, answer);
        return answer;
    }

    @Override
    protected boolean requestChatStop(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, ChatContentDTO question, ChatContentDTO answer) {
        // The stored answer is read again to get the model's full reply for the scene content and
        // the outputTokens count.
        ChatContentDTO completeAnswer = super.chatContentMapper.queryById(user.getId(), answer.getChatId(), answer.getId());
        String title = question.getContent().split("_")[0].trim();
        NovelDTO novel = this.novelMapper.queryByTitle(user.getId(), title);

        NovelSceneDTO novelSceneLast = this.novelSceneMapper.queryLastByNovel(user.getId(), novel.getId());
        NovelSceneDTO novelScene = new NovelSceneDTO();
        novelScene.setId(SnowflakeUtils.nextId());
        novelScene.setUserId(user.getId());
        novelScene.setNovelId(novel.getId());
        // A fresh novel has no scene, so its opening gets seq 1. For a novel that already has
        // scenes the opening follows the latest one, so a last seq of 4 gives 5.
        novelScene.setSeq(null == novelSceneLast ? 1 : novelSceneLast.getSeq() + 1);
        novelScene.setContent(completeAnswer.getContent());

        // Only the update result further down is returned; this save result is just logged.
        boolean result = this.novelSceneMapper.save(novelScene) > 0;
        log.info("[{}] userId={}, chatId={}, answerId={}, 添加小说场景: {}",
                getPoint(), user.getId(), completeAnswer.getChatId(), completeAnswer.getId(), result);

        // The name from uploadWord is set on the novel before generateFileContent, which encodes
        // it into the download link.
        novel.setFileName(this.novelChatPointService.uploadWord(novel));

        ChatContentDTO updateChatContent = new ChatContentDTO();
        updateChatContent.setId(completeAnswer.getId());
        updateChatContent.setChatId(completeAnswer.getChatId());
        updateChatContent.setStatus(ChatContentStatusEnum.COMPLETED.getValue());
        updateChatContent.setGptCompleteTime(DateUtil.now());
        // This records the reply's character count, so a 900-character opening stores 900.
        updateChatContent.setOutputTokens(completeAnswer.getContent().length());
        // The latest scene is queried again after the save, so the view shows the scene stored
        // above rather than novelSceneLast.
        updateChatContent.setContent(this.novelViewChatPointService.generateFileContent(novel,
                this.novelSceneMapper.queryLastByNovel(user.getId(), novel.getId())));
        result = super.chatContentMapper.update(updateChatContent) > 0;
        log.info("[{}] userId={}, chatId={}, answerId={}, novelScene={}, 更新回答内容: {}",
                getPoint(), user.getId(), completeAnswer.getChatId(), completeAnswer.getId(), novelScene.getId(), result);
        return result;
    }

    @Override
    protected OpenAIChatRequest generateChatRequest(UserSettingDTO userSetting, ChatContentDTO question) {
        OpenAIChatRequest chatRequest = new OpenAIChatRequest();
        chatRequest.setModel(question.getGptModel());
        // The stored temperature is in tenths; for example, 7 becomes 0.7.
        chatRequest.setTemperature(question.getTemperature() / 10.0);
        OpenAIChatMessageRequest message = chatRequest.addMessage(question.getRole(), question.getContent());
        String title = question.getContent().split("_")[0].trim();
        String type = question.getContent().split("_")[1].trim();
        // The prompt asks for the opening of a novel of this title and type, with at least one
        // main character, dialogue and no summary.
        String content = "我要写一部关于“%s”的“%s”小说，请帮我写出小说的开篇，至少一位主角。场景刻画要细腻，需要有人物之间的交流。我还会继续写，不要有总结性的内容。";
        message.setContent(String.format(content, title, type));
        log.info("[{}] userId={}, chatId={}, chatRequest={}, 构建聊天请求",
                getPoint(), question.getUserId(), question.getChatId(), chatRequest);
        return chatRequest;
    }
}
