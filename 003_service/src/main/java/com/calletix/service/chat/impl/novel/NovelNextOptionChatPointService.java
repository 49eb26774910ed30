/*
 * Handles the "next act" command for a user's novel by looking up the novel by title and then its
 * latest scene. If the novel is missing, or has no scene yet, the request goes to the novel view
 * service. Otherwise chatPoint packs scene, title and type into the question, seeds the answer
 * with the scene, and hands both to the inherited chatExecute. generateChatRequest unpacks the
 * question into a prompt asking for five plot directions. requestChatComplete splits the finished
 * answer into scene and options, stores the options on the latest scene, and rewrites the answer
 * as the scene plus one button per option.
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
import com.calletix.service.chat.AbstractChatPointService;
import com.calletix.service.chat.ChatPointContent;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class NovelNextOptionChatPointService extends AbstractChatPointService {

    /**
     * Splits the question's "scene_title_type" at its last two underscores only, so the scene text
     * may hold underscores of its own.
     */
    private static final String SPLIT = "_(?=[^_]*(_[^_]*)?$)";

    @Autowired
    private NovelMapper novelMapper;

    @Autowired
    private NovelSceneMapper novelSceneMapper;

    @Autowired
    private NovelViewChatPointService novelViewChatPointService;

    @Override
    public String getPoint() {
        return "下一幕";
    }

    /**
     * Expects "command:title", with a full-width colon normalised first. Only the text between the
     * first and second colon is the title, so "下一幕：A:B" looks up "A". With no colon at all the
     * method returns null.
     */
    @Override
    public ChatContentDTO chatPoint(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, String content) {
        content = content.replaceAll("：", ":");
        if (content.split(":").length < 2) {
            return null;
        }
        String title = content.split(":")[1].trim();

        // 查询小说
        NovelDTO novel = novelMapper.queryByTitle(user.getId(), title);

        // 不存在，则直接查看
        if (null == novel) {
            String viewContent = "查看小说:" + title;
            return novelViewChatPointService.chat(user, userSetting, chat, viewContent);
        }

        // 查询最新情节
        NovelSceneDTO novelSceneLast = novelSceneMapper.queryLastByNovel(user.getId(), novel.getId());
        // A novel whose opening was never written has no scene to go on from, so it is shown
        // instead.
        if (null == novelSceneLast) {
            return novelViewChatPointService.chat(user, userSetting, chat, "查看小说:" + title);
        }

        // 创建人类问题，并运行 GPT 服务，存在拼接内容
        ChatContentDTO question = super.createQuestion(user, userSetting, chat, content, null, null);
        // Both records are created with null content, and their real content is set only
        // afterwards, just before chatExecute.
        ChatContentDTO answer = super.createAnswer(userSetting, question, null);
        // The question is packed as "scene_title_type". generateChatRequest and
        // requestChatComplete split it at its last two "_", so only the scene may contain one.
        question.setContent(novelSceneLast.getContent() + "_" + novel.getTitle() + "_" + novel.getType());
        // requestChatComplete splits the completed answer on NOVEL_SPLIT, taking part 0 as the
        // scene and part 1 as the options, so text must follow the separator.
        answer.setContent(novelSceneLast.getContent() + ChatPointContent.NOVEL_SPLIT);
        super.chatExecute(user, userSetting, chat, question, answer);
        return answer;
    }

    @Override
    protected void requestChatComplete(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, ChatContentDTO question, ChatContentDTO completeAnswer) {
        String[] splits = completeAnswer.getContent().split(ChatPointContent.NOVEL_SPLIT);
        String scene = splits[0];
        String nextOption = splits[1];

        // 提取下一幕选项
        if (nextOption.contains("\n\n")) {
            splits = nextOption.split("\n\n");
            // With more than five blank-line blocks, blocks 1 to 5 are kept, dropping the first as
            // a lead-in and any after the fifth. Exactly five blocks keeps all of them, and fewer
            // than five keeps block 1 alone. Kept blocks are joined with newlines.
            if (splits.length > 5) {
                nextOption = StringUtils.join(splits[1] + "\n", splits[2] + "\n", splits[3] + "\n", splits[4] + "\n", splits[5]);
            } else if (splits.length < 5) {
                // For the sample in main, "intro\n\n1. …\n…6. …\n" yields two blocks, so the whole
                // numbered list in block 1, all six lines, becomes the options.
                nextOption = splits[1];
            } else {
                nextOption = StringUtils.join(splits[0] + "\n", splits[1] + "\n", splits[2] + "\n", splits[3] + "\n", splits[4]);
            }
        }

        // 更新 Scene 的 nextOption
        String title = question.getContent().split(SPLIT)[1].trim();
        // The title comes from the packed question, and the novel and its latest scene are read
        // again here rather than passed in.
        NovelDTO novel = novelMapper.queryByTitle(user.getId(), title);
        NovelSceneDTO novelSceneLast = novelSceneMapper.queryLastByNovel(user.getId(), novel.getId());

        NovelSceneDTO novelScene = new NovelSceneDTO();
        novelScene.setId(novelSceneLast.getId());
        novelScene.setUserId(user.getId());
        novelScene.setNextOption(nextOption);
        boolean result = novelSceneMapper.update(novelScene) > 0;
        log.info("[{}] userId={}, chatId={}, answerId={}, novelScene={}, 更新场景下一幕: {}", getPoint(), user.getId(), completeAnswer.getChatId(), completeAnswer.getId(), novelScene.getId(), result);

        // 数据格式转换
        String[] nextOptions = nextOption.split("\n");
        // There is one slot per option line. A blank line leaves its slot null, so
        // generateButtonResult may receive nulls.
        String[] btns = new String[nextOptions.length];

        // 拼接按钮内容
        for (int i = 0 ; i < nextOptions.length; i++) {
            if (StringUtils.isBlank(nextOptions[i])) {
                continue;
            }
            // The button's command text is "下一场景:" plus title, "_" and the option, and its label
            // is the option itself.
            btns[i] = String.format(ChatPointContent.BTN_AUTO_TRUE, "下一场景:" + novel.getTitle() + "_" + nextOptions[i], nextOptions[i]);
        }
        String answerContent = ChatPointContent.generateButtonResult(scene + "\n", btns);

        // 更新最终答案
        ChatContentDTO updateChatContent = new ChatContentDTO();
        updateChatContent.setId(completeAnswer.getId());
        updateChatContent.setChatId(completeAnswer.getChatId());
        updateChatContent.setContent(answerContent);
        // The stored answer is replaced by the scene followed by the buttons, matched by the
        // answer's id and chat id.
        result = chatContentMapper.update(updateChatContent) > 0;
        log.info("[{}] userId={}, chatId={}, answerId={}, novelScene={}, 更新回答内容: {}", getPoint(), user.getId(), completeAnswer.getChatId(), completeAnswer.getId(), novelScene.getId(), result);
    }

    @Override
    protected OpenAIChatRequest generateChatRequest(UserSettingDTO userSetting, ChatContentDTO question) {
        // 构建请求内容，新增消息内容
        OpenAIChatRequest chatRequest = new OpenAIChatRequest();
        chatRequest.setModel(question.getGptModel());
        // The stored temperature is truncated to an int and then divided by ten, so 7 gives 0.7
        // and 7.5 also gives 0.7.
        chatRequest.setTemperature(question.getTemperature().intValue() / 10.0);

        OpenAIChatMessageRequest message = chatRequest.addMessage(question.getRole(), question.getContent());
        String scene = question.getContent().split(SPLIT)[0].trim();
        String title = question.getContent().split(SPLIT)[1].trim();
        String type = question.getContent().split(SPLIT)[2].trim();
        // The prompt quotes the scene, names the title and type, and asks for five possible plot
        // directions. It replaces the packed text set on the message above.
        String content = "“%s”\n\n这是一部关于“%s”的“%s”小说，根据以上情节，给我5个可能得剧情发展方向";
        message.setContent(String.format(content, scene, title, type));
        log.info("[{}] userId={}, chatId={}, chatRequest={}, 构建聊天请求", getPoint(), question.getUserId(), question.getChatId(), chatRequest);
        return chatRequest;
    }

    /**
     * Runs the option-extraction steps from requestChatComplete on a sample answer and prints the
     * result.
     */
    public static void main(String[] args) {
        String nextOption = "ddadasdasdasdadnanaldjalj\n\n1. 李满和他的小组成员遇到了一起危机，需要联合其他组织或修仙者共同抵御外敌的威胁。\n2. 李满和他的小组成员在探索修仙界中，发现了一个古老的秘密，必须联手打败敌人并保护这个秘密。\n3. 李满和他的小组成员被卷入了一个史诗级的战争中，为了保护自己和联盟的利益，他们必须全力以赴。\n4. 李满和他的小组成员发现了一些不为人知的黑暗势力，必须全力查明事实真相并打败他们。\n5. 李满和他的小组成员面对内部分歧，需要进行艰苦的斗争和劝说，最终达成共识并继续保卫联盟的利益。\n6. 123123123123123。\n";

        // 提取下一幕选项
        if (nextOption.contains("\n\n")) {
            String[] splits = nextOption.split("\n\n");
            if (splits.length > 5) {
                nextOption = StringUtils.join(splits[1] + "\n", splits[2] + "\n", splits[3] + "\n", splits[4] + "\n", splits[5]);
            } else if (splits.length < 5) {
                nextOption = splits[1];
            } else {
                nextOption = StringUtils.join(splits[0] + "\n", splits[1] + "\n", splits[2] + "\n", splits[3] + "\n", splits[4]);
            }
        }
        System.out.println(nextOption);
    }
}
