/*
 * Drives the novel-writing chat commands through chatChatService and checks both the replies and
 * what NovelMapper and NovelSceneMapper hold afterwards. Each test makes a fresh user and sends
 * commands such as 小说类型:title_type, 下一幕:title and 下一场景:title_direction through chat, which waits
 * for the finished answer. It then reads the saved novel and its scenes back by user id and title.
 * Replies that carry a scene are also checked by assertUploaded, so the file name saved on the
 * novel, the download URL in the reply and the stored docx must agree.
 */
package com.calletix.service.chat.novel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calletix.dal.mapper.NovelMapper;
import com.calletix.dal.mapper.NovelSceneMapper;
import com.calletix.model.controller.response.ChatContentResp;
import com.calletix.model.dto.NovelDTO;
import com.calletix.model.dto.NovelSceneDTO;
import com.calletix.service.ServiceTestBase;
import com.calletix.service.transfer.FileService;
import com.calletix.util.SnowflakeUtils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class NovelTest extends ServiceTestBase {

    @Autowired
    private NovelMapper novelMapper;
    @Autowired
    private NovelSceneMapper novelSceneMapper;
    @Autowired
    private FileService fileService;

    /**
     * Sends one message with no chat id and blocks in awaitAnswer until that answer is ready, so
     * every assertion after it sees the novel and scenes already saved.
     */
    private ChatContentResp chat(String openId, String content) throws InterruptedException {
        return awaitAnswer(openId, chatChatService.chat(openId, null, content));
    }

    /**
     * The expected URL encodes the file name as UTF-8, so a slash or a Chinese letter in it
     * becomes percent escapes. The stored object must start with PK, the zip signature that begins
     * every docx.
     */
    private void assertUploaded(NovelDTO novel, ChatContentResp answer) {
        assertEquals("http://127.0.0.1:8080/novel/download/" + URLEncoder.encode(novel.getFileName(), StandardCharsets.UTF_8),
                answer.getFileUrl());
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        fileService.downloadAliyunOSS(docx, "novel/", novel.getFileName());
        assertEquals("PK", docx.toString().substring(0, 2));
    }

    @Test
    void novelWithoutTitleListsAndNewTitleOffersTheTypes() throws Exception {
        String openId = newUser(0);
        assertEquals("您还没有撰写小说，可通过以下指令进行操作：", chat(openId, "小说").getContent());
        // Naming a title with the full-width colon asks for a type: there are 15 buttons, each
        // text built as 小说类型:title_type, and index 14 is the last of them.
        ChatContentResp types = chat(openId, "小说：星海");
        assertEquals("您正在撰写《星海》，请选择小说的类型：", types.getContent());
        assertEquals(15, types.getButtons().size());
        assertEquals("小说类型:星海_穿越", types.getButtons().getJSONObject(14).getString("text"));
    }

    @Test
    void typeWritesTheOpeningAndTheDirectionsLeadToTheNextScene() throws Exception {
        String openId = newUser(0);
        long userId = userId(openId);
        // Picking a type creates the novel and writes scene 1. The reply is the title, a ......
        // separator and the scene text, and its button is the 下一幕 command for the same title.
        ChatContentResp opening = chat(openId, "小说类型:星海_科幻");
        NovelDTO novel = novelMapper.queryByTitle(userId, "星海");
        assertEquals("科幻", novel.getType());
        NovelSceneDTO first = novelSceneMapper.queryLastByNovel(userId, novel.getId());
        assertEquals(1, first.getSeq());
        assertEquals("《星海》\n\n......\n\n" + first.getContent() + "\n", opening.getContent());
        assertEquals("下一幕:星海", opening.getButtons().getJSONObject(0).getString("text"));
        assertUploaded(novel, opening);

        // Asking for the next act stores five directions as newline-separated text on the last
        // scene. It offers one button per direction, whose value is the direction and whose text
        // is the 下一场景 command that applies it.
        ChatContentResp options = chat(openId, "下一幕:星海");
        assertEquals(5, options.getButtons().size());
        String option = options.getButtons().getJSONObject(0).getString("value");
        assertEquals("下一场景:星海_" + option, options.getButtons().getJSONObject(0).getString("text"));
        assertEquals(5, novelSceneMapper.queryById(first.getId()).getNextOption().split("\n").length);

        // Viewing the novel while directions are pending shows the same five buttons again, and
        // the content ends with the latest scene.
        ChatContentResp viewed = chat(openId, "查看小说:星海");
        assertEquals(5, viewed.getButtons().size());
        assertTrue(viewed.getContent().endsWith(first.getContent() + "\n"));

        // Choosing a direction appends scene 2 and uploads the file again, so the novel is read
        // afresh for its current file name.
        ChatContentResp next = chat(openId, "下一场景:星海_" + option);
        List<NovelSceneDTO> scenes = novelSceneMapper.queryByNovel(userId, novel.getId());
        assertEquals(2, scenes.size());
        assertEquals("《星海》\n\n......\n\n" + scenes.get(1).getContent() + "\n", next.getContent());
        assertUploaded(novelMapper.queryByTitle(userId, "星海"), next);

        // A type of 192 characters is stored whole, and picking a type again for an existing title
        // overwrites the stored type.
        String longType = "历史".repeat(96);
        chat(openId, "小说类型:星海_" + longType);
        assertEquals(longType, novelMapper.queryByTitle(userId, "星海").getType());
        // The bare 查看小说 command lists the user's novels as buttons in the full-width colon form.
        assertEquals("查看小说：星海", chat(openId, "查看小说").getButtons().getJSONObject(0).getString("text"));
    }

    @Test
    void titlesWithSlashOrManyCharactersGetTheirFileAndEscapingTitlesStoreNone() throws Exception {
        String openId = newUser(0);
        long userId = userId(openId);
        // The first title keeps a slash and the second is 90 characters long; both must still get
        // a stored file that matches the reply's URL.
        for (String title : new String[]{"TCP/IP往事", "往事".repeat(45)}) {
            ChatContentResp opening = chat(openId, "小说类型:" + title + "_科幻");
            assertUploaded(novelMapper.queryByTitle(userId, title), opening);
        }
        // A title that climbs out of the novel folder gets the overloaded-server apology as its
        // answer, and its novel row is kept with no file name.
        assertTrue(chat(openId, "小说类型:../x_科幻").getContent().startsWith("抱歉，远程服务器负载过高"));
        assertNull(novelMapper.queryByTitle(userId, "../x").getFileName());
    }

    @Test
    void aSceneHoldingAnUnderscoreGoesOnAndANovelWithoutScenesIsShown() throws Exception {
        String openId = newUser(0);
        long userId = userId(openId);
        // Scene 2 is saved by hand with an underscore and quotation marks in its text. Its
        // directions still parse into five lines, and the chosen one makes scene 3, one past the
        // last seq.
        chat(openId, "小说类型:代码_科幻");
        NovelDTO novel = novelMapper.queryByTitle(userId, "代码");
        NovelSceneDTO scene = new NovelSceneDTO();
        scene.setId(SnowflakeUtils.nextId());
        scene.setUserId(userId);
        scene.setNovelId(novel.getId());
        scene.setSeq(2);
        scene.setContent("程序员把变量命名为user_name，然后“离开了机房”");
        novelSceneMapper.save(scene);
        String option = chat(openId, "下一幕:代码").getButtons().getJSONObject(0).getString("value");
        assertEquals(5, novelSceneMapper.queryById(scene.getId()).getNextOption().split("\n").length);
        chat(openId, "下一场景:代码_" + option);
        assertEquals(3, novelSceneMapper.queryLastByNovel(userId, novel.getId()).getSeq());

        // A novel saved with a type but no scenes sends both continue commands back to the type
        // choice.
        NovelDTO empty = new NovelDTO();
        empty.setId(SnowflakeUtils.nextId());
        empty.setUserId(userId);
        empty.setTitle("空白");
        empty.setType("科幻");
        novelMapper.save(empty);
        assertEquals("您正在撰写《空白》，请选择小说的类型：", chat(openId, "下一幕:空白").getContent());
        assertEquals("您正在撰写《空白》，请选择小说的类型：", chat(openId, "下一场景:空白_方向").getContent());
    }

    @Test
    void unknownTitlesFallBackToTheNotStartedViewAndATypeNeedsItsUnderscore() throws Exception {
        String openId = newUser(0);
        String notStarted = "您还没有开始撰写《无名》，可通过以下指令进行操作：";
        // For a title the user never started, all three commands answer with the not-started view,
        // whose first button is 小说:title to begin it.
        assertEquals(notStarted, chat(openId, "下一幕:无名").getContent());
        assertEquals(notStarted, chat(openId, "下一场景:无名_方向").getContent());
        assertEquals(notStarted, chat(openId, "查看小说:无名").getContent());
        assertEquals("小说:无名", chat(openId, "查看小说:无名").getButtons().getJSONObject(0).getString("text"));

        // Without the underscore the message is not taken as a type choice. The reply is the
        // general answer about the text, and no novel row is created.
        ChatContentResp plain = chat(openId, "小说类型:无名");
        assertTrue(plain.getContent().startsWith("关于“小说类型:无名”"), plain.getContent());
        assertNull(novelMapper.queryByTitle(userId(openId), "无名"));
    }
}
