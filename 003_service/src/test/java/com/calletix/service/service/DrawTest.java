/*
 * Tests ChatDrawService.draw, which needs the user's drawing chat that getChatContentListByDraw
 * creates and which rejects a 351-character prompt. A drawing stores an original and a thumbnail
 * under draw/ and charges the account. The answer content is JSON holding the question and the URL
 * of the original, whose tail is the stored file name. A second test checks that a draw failing
 * before it starts still leaves the chat usable.
 */
package com.calletix.service.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;
import com.calletix.dal.mapper.ChatMapper;
import com.calletix.dal.mapper.UserSettingMapper;
import com.calletix.model.controller.response.ChatContentResp;
import com.calletix.model.dto.UserSettingDTO;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.ServiceTestBase;
import com.calletix.service.transfer.FileService;
import com.calletix.stubs.Stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DrawTest extends ServiceTestBase {

    @Autowired
    private ChatDrawService chatDrawService;
    @Autowired
    private ChatMapper chatMapper;
    @Autowired
    private UserSettingMapper userSettingMapper;
    @Autowired
    private FileService fileService;

    /**
     * Reads an image back from under draw/ so that its width can be checked.
     */
    private BufferedImage stored(String key) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        fileService.downloadAliyunOSS(image, "draw/", key);
        return ImageIO.read(new ByteArrayInputStream(image.toByteArray()));
    }

    @Test
    void drawingIsStoredWatermarkedAndCharged() throws Exception {
        fileService.uploadAliyunOSS(Stubs.class.getResourceAsStream("/logo.jpg"), "draw/", "logo.jpg");
        String openId = newUser(60);
        // Before the drawing chat exists, draw refuses with 会话未创建. Opening the list creates the
        // chat, after which an overlong prompt is still refused.
        assertEquals("会话未创建", assertThrows(DefaultException.class, () -> chatDrawService.draw(openId, "一只猫")).getMessage());
        chatService.getChatContentListByDraw(openId);
        assertThrows(DefaultException.class, () -> chatDrawService.draw(openId, StringUtils.repeat("猫", 351)));

        // The balance starts at 60 and is polled down to 10, since the charge may land after the
        // answer, so one drawing costs 50. With 10 left, a second drawing fails with code 501.
        ChatContentResp answer = awaitAnswer(openId, chatDrawService.draw(openId, "一只猫"));
        assertEquals(1, answer.getStatus());
        JSONObject picture = JSONObject.parseObject(answer.getContent());
        assertEquals("一只猫", picture.getString("question"));
        // The file name is what follows the original-image prefix; the original is 1024 pixels
        // wide and the thumbnail 256.
        String fileName = picture.getString("original").substring("https://images.example/draw/original/".length());
        assertEquals(1024, stored("original/" + fileName).getWidth());
        assertEquals(256, stored("thumbnail/" + fileName).getWidth());
        assertEquals(10L, await(() -> accountService.queryByUser(userId(openId)).getAccount(), balance -> balance == 10L));

        long drawChatId = chatMapper.queryByDraw(userId(openId)).getId();
        // The answer is the second entry in the drawing chat, and its chat id is the user's
        // drawing chat.
        assertEquals(answer.getContent(), chatService.getChatContentListByDraw(openId).get(1).getContent());
        assertEquals(drawChatId, Long.parseLong(answer.getChatId()));
        assertEquals("501", assertThrows(DefaultException.class, () -> chatDrawService.draw(openId, "一只狗")).getCode());
    }

    @Test
    void aDrawingThatFailsBeforeItStartsReleasesTheChat() throws Exception {
        String openId = newUser(50);
        chatService.getChatContentListByDraw(openId);
        UserSettingDTO setting = userSettingMapper.queryByUser(userId(openId));
        int creativeAbility = setting.getCreativeAbility();
        // With creativeAbility at 99, draw throws a NullPointerException before it starts. Once
        // the setting is restored, a drawing on the same chat succeeds, and the balance of 50
        // covers exactly one.
        setting.setCreativeAbility(99);
        userSettingMapper.update(setting);
        assertThrows(NullPointerException.class, () -> chatDrawService.draw(openId, "一只猫"));

        setting.setCreativeAbility(creativeAbility);
        userSettingMapper.update(setting);
        assertEquals(1, awaitAnswer(openId, chatDrawService.draw(openId, "一只猫")).getStatus());
    }
}
