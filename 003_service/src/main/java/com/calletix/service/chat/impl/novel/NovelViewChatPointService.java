/*
 * Answers the view command without a model call: chatPoint builds the reply text itself and stores
 * it through createQuestion and createAnswer. With no title it lists the user's novels as buttons.
 * With a title it reports a missing novel or one without scenes, or else shows the latest scene
 * through generateFileContent. generateViewContent renders that scene and turns its next options
 * into next-scene command buttons. generateFileContent wraps the view with a shortened title and a
 * download link, and the type and next-scene services reuse it for their finished answers.
 */
package com.calletix.service.chat.impl.novel;

import com.calletix.dal.mapper.NovelMapper;
import com.calletix.dal.mapper.NovelSceneMapper;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.NovelDTO;
import com.calletix.model.dto.NovelSceneDTO;
import com.calletix.model.dto.UserDTO;
import com.calletix.model.dto.UserSettingDTO;
import com.calletix.service.chat.AbstractChatPointService;
import com.calletix.service.chat.ChatPointContent;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class NovelViewChatPointService extends AbstractChatPointService {

    private static final Logger log = LoggerFactory.getLogger(NovelViewChatPointService.class);

    @Autowired
    private NovelMapper novelMapper;

    @Autowired
    private NovelSceneMapper novelSceneMapper;

    @Override
    public String getPoint() {
        return "查看小说";
    }

    @Override
    public ChatContentDTO chatPoint(UserDTO user, UserSettingDTO userSetting, ChatDTO chat, String content) {
        content = content.replaceAll("：", ":");
        // 查看小说: 小说
        String result;
        String title = null;
        // With no colon, or only blanks after it, the title stays blank and the novel list is
        // shown.
        if (content.split(":").length >= 2) {
            title = content.split(":")[1].trim();
        }
        if (StringUtils.isBlank(title)) {
            List<NovelDTO> novelList = this.novelMapper.queryByUser(user.getId());
            if (CollectionUtils.isEmpty(novelList)) {
                result = ChatPointContent.ANSWER_1009;
            } else {
                // The array is sized to the whole list, so a null novel leaves a null slot in
                // btns.
                String[] btns = new String[novelList.size()];
                for (int i = 0; i < novelList.size(); i++) {
                    NovelDTO novel = novelList.get(i);
                    if (null == novel) {
                        continue;
                    }

                    // Each button sends the view command for that title with a full-width colon,
                    // which chatPoint turns into ":" on the next call.
                    btns[i] = String.format(ChatPointContent.BTN_AUTO_TRUE, "查看小说：" + novel.getTitle(), "《" + novel.getTitle() + "》");
                }
                result = ChatPointContent.generateButtonResult(ChatPointContent.ANSWER_1007, btns);
            }
        } else {
            NovelDTO novel = this.novelMapper.queryByTitle(user.getId(), title);
            if (null == novel) {
                result = String.format(ChatPointContent.ANSWER_1008, title, title);
            } else {
                NovelSceneDTO novelSceneLast = this.novelSceneMapper.queryLastByNovel(user.getId(), novel.getId());
                if (null == novelSceneLast) {
                    // The same title is passed as every format argument of ANSWER_1006.
                    result = String.format(ChatPointContent.ANSWER_1006,
                            title, title, title, title, title, title, title, title, title, title, title, title, title, title, title, title, title);
                } else {
                    result = this.generateFileContent(novel, novelSceneLast);
                }
            }
        }
        // A blank result returns null before any question or answer is created.
        if (StringUtils.isBlank(result)) {
            return null;
        }

        // The finished result is passed to both question and answer, so no model request follows.
        ChatContentDTO question = super.createQuestion(user, userSetting, chat, content, null, result);
        ChatContentDTO answer = super.createAnswer(userSetting, question, result);
        log.info("[{}] userId={}, content={}, 查看小说信息, 对话入库", getPoint(), user.getId(), content);
        return answer;
    }

    public String generateViewContent(NovelDTO novel, NovelSceneDTO novelSceneLast) {
        StringBuilder result = new StringBuilder();
        result.append("《").append(novel.getTitle()).append("》\n\n");
        result.append("......\n\n");
        result.append(novelSceneLast.getContent()).append("\n");
        if (StringUtils.isBlank(novelSceneLast.getNextOption())) {
            return String.format(ChatPointContent.ANSWER_1010, novel.getTitle(), result);
        }
        // Next options are stored one per line: "Run\n\nHide" gives three slots, and the blank
        // middle one stays null.
        String[] nextOptions = novelSceneLast.getNextOption().split("\n");
        String[] btns = new String[nextOptions.length];
        for (int i = 0; i < nextOptions.length; i++) {
            if (StringUtils.isBlank(nextOptions[i])) {
                continue;
            }
            // Each button sends "下一场景:" plus title_option, the form that
            // NovelNextSceneChatPointService.chatPoint splits into title and option.
            btns[i] = String.format(ChatPointContent.BTN_AUTO_TRUE, "下一场景:" + novel.getTitle() + "_" + nextOptions[i], nextOptions[i]);
        }
        return ChatPointContent.generateButtonResult(result.toString(), btns);
    }

    public String generateFileContent(NovelDTO novel, NovelSceneDTO novelSceneLast) {
        String fileName = novel.getTitle();
        // Titles over 11 characters become their first 8 plus "...", so a 12-character title shows
        // as 11 characters. Titles of 11 or fewer are kept whole.
        if (fileName.length() > 11) {
            fileName = fileName.substring(0, 8) + "...";
        }
        // The novel's file name must be non-null, as URLEncoder.encode throws NullPointerException
        // on null. UTF-8 form encoding turns spaces into "+".
        return ChatPointContent.generateFileResult(this.generateViewContent(novel, novelSceneLast), fileName,
                super.fileUrl + "novel/download/" + URLEncoder.encode(novel.getFileName(), StandardCharsets.UTF_8));
    }
}
