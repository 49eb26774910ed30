/*
 * Handles the next-scene command. It parses a novel title and a chosen option from the user's text
 * and, when the novel exists and already has a scene, asks the model to continue the story from
 * its latest scene. chatPoint packs scene, title, type and option into the question content.
 * generateChatRequest unpacks all four into the prompt, and requestChatStop reads back only the
 * title. When the reply is complete, requestChatStop stores it as the next scene, gets a file name
 * from NovelChatPointService.uploadWord and replaces the answer with NovelViewChatPointService's
 * file view.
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
public class NovelNextSceneChatPointService extends AbstractChatPointService {

    private static final Logger log = LoggerFactory.getLogger(NovelNextSceneChatPointService.class);

    /**
     * Splits the question's "scene_title_type_option" at its last three underscores only, so the
     * scene text may hold underscores of its own.
     */
    private static final String SPLIT = "_(?=[^_]*(_[^_]*){0,2}$)";

    @Autowired
    private NovelMapper novelMapper;

    @Autowired
    private NovelSceneMapper novelSceneMapper;

    @Autowired
    private NovelChatPointService novelChatPointService;

    @Autowired
    private NovelViewChatPointService novelViewChatPointService;

    @Autowired
    private NovelNextOptionChatPointService novelNextOptionChatPointService;

    @Override
    public String getPoint() {
        return "下一场景";
    }

    @Override
    public ChatContentDTO chatPoint(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, String content) {
        content = content.replaceAll("：", ":");
        // 下一场景: 小说_nextOption
        if (content.split(":").length < 2) {
            return null;
        }

        // The title is the text before the first underscore and the option the text after it, so
        // "Tale_Escape" gives title "Tale" and option "Escape".
        String title = content.split(":")[1].trim();
        if (title.split("_").length < 2) {
            return null;
        }
        String nextOption = title.split("_")[1].trim();
        title = title.split("_")[0].trim();

        // An unknown title is passed to the view command, which builds its own reply for a novel
        // it cannot find.
        NovelDTO novel = novelMapper.queryByTitle(user.getId(), title);
        if (null == novel) {
            String viewContent = "查看小说:" + title;
            return novelViewChatPointService.chat(user, userSetting, chat, viewContent);
        }

        NovelSceneDTO novelSceneLast = novelSceneMapper.queryLastByNovel(user.getId(), novel.getId());
        // A novel whose opening was never written has no scene to go on from, so it is shown
        // instead.
        if (null == novelSceneLast) {
            return novelViewChatPointService.chat(user, userSetting, chat, "查看小说:" + title);
        }

        // The question is created from the user's text and only then overwritten, so chatExecute
        // and both overrides get the packed form.
        ChatContentDTO question = super.createQuestion(user, userSetting, chat, content, null, null);
        ChatContentDTO answer = super.createAnswer(userSetting, question, null);
        // generateChatRequest and requestChatStop read this string by position: 0 scene, 1 title,
        // 2 type, 3 option. Only the scene may contain "_", as the split is made at the last three.
        question.setContent(novelSceneLast.getContent()
                + "_" + novel.getTitle() + "_" + novel.getType() + "_" + nextOption);
        super.chatExecute(user, userSetting, chat, question, answer);
        return answer;
    }

    @Override
    protected boolean requestChatStop(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, ChatContentDTO question, ChatContentDTO answer) {
        // The stored answer is read again to get the model's full reply, which becomes the scene
        // content and the outputTokens count.
        ChatContentDTO completeAnswer = super.chatContentMapper.queryById(user.getId(), answer.getChatId(), answer.getId());
        // Only the packed string carries data from chatPoint to here, so the novel is found again
        // by its title.
        String title = question.getContent().split(SPLIT)[1].trim();
        NovelDTO novel = this.novelMapper.queryByTitle(user.getId(), title);

        NovelSceneDTO novelSceneLast = this.novelSceneMapper.queryLastByNovel(user.getId(), novel.getId());
        NovelSceneDTO novelScene = new NovelSceneDTO();
        novelScene.setId(SnowflakeUtils.nextId());
        novelScene.setUserId(user.getId());
        novelScene.setNovelId(novel.getId());
        // Sequence numbers continue from the latest scene: a last seq of 3 gives 4, and with no
        // scene the new one starts at 1.
        novelScene.setSeq(null == novelSceneLast ? 1 : novelSceneLast.getSeq() + 1);
        novelScene.setContent(completeAnswer.getContent());

        // The save result is only logged; the method returns the result of the answer update.
        boolean result = this.novelSceneMapper.save(novelScene) > 0;
        log.info("[{}] userId={}, chatId={}, answerId={}, 添加小说场景: {}",
                getPoint(), user.getId(), completeAnswer.getChatId(), completeAnswer.getId(), result);

        // uploadWord runs after the save, and its return value is the file name that
        // generateFileContent URL-encodes into the download link.
        novel.setFileName(this.novelChatPointService.uploadWord(novel));

        ChatContentDTO updateChatContent = new ChatContentDTO();
        updateChatContent.setId(completeAnswer.getId());
        updateChatContent.setChatId(completeAnswer.getChatId());
        updateChatContent.setStatus(ChatContentStatusEnum.COMPLETED.getValue());
        updateChatContent.setGptCompleteTime(DateUtil.now());
        // This is a character count, not a token count: a 1200-character scene records 1200.
        updateChatContent.setOutputTokens(completeAnswer.getContent().length());
        // The latest scene is queried again after the save instead of reusing novelSceneLast,
        // which holds the scene before this one.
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
        // Temperature is stored in tenths, so a stored 7 becomes 0.7.
        chatRequest.setTemperature(question.getTemperature() / 10.0);
        OpenAIChatMessageRequest message = chatRequest.addMessage(question.getRole(), question.getContent());
        String scene = question.getContent().split(SPLIT)[0].trim();
        String title = question.getContent().split(SPLIT)[1].trim();
        String type = question.getContent().split(SPLIT)[2].trim();
        String nextOption = question.getContent().split(SPLIT)[3].trim();
        // The prompt quotes the previous scene, names the title and type, and asks for the chosen
        // option as the next scene, with dialogue and no summary.
        String content = "“%s”\n\n这是一部关于“%s”的“%s”小说，根据以上情节，继续写出下一个场景“%s”。场景刻画要细腻，需要有人物之间的交流。我还会继续写，不要有总结性的内容。";
        message.setContent(String.format(content, scene, title, type, nextOption));
        log.info("[{}] userId={}, chatId={}, chatRequest={}, 构建聊天请求",
                getPoint(), question.getUserId(), question.getChatId(), chatRequest);
        return chatRequest;
    }
}
