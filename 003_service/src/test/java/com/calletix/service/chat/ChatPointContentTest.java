/*
 * Checks that the reply templates in ChatPointContent, once filled with String.format, parse as
 * JSON with the expected content and buttons. It also checks that generateFileResult wraps plain
 * text and extends text that is already JSON.
 */
package com.calletix.service.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ChatPointContentTest {

    @Test
    void templatesFormatIntoJsonWithButtons() {
        // Each element of buttons is itself a JSON string, which is why it is parsed again with
        // parseObject(getString).
        JSONObject reply = JSONObject.parseObject(String.format(ChatPointContent.ANSWER_1003, "题目"));
        assertEquals("论文《题目》正在进行中，可通过以下指令进行操作：", reply.getString("content"));
        JSONArray buttons = reply.getJSONArray("buttons");
        assertEquals("完成论文", JSONObject.parseObject(buttons.getString(0)).getString("text"));

        // Sixteen placeholders: the title in the content and in each of the 15 type buttons.
        Object[] titles = new Object[16];
        java.util.Arrays.fill(titles, "书");
        JSONArray types = JSONObject.parseObject(String.format(ChatPointContent.ANSWER_1006, titles)).getJSONArray("buttons");
        assertEquals(15, types.size());
        // Index 14 is the fifteenth and last type button.
        assertEquals("小说类型:书_穿越", JSONObject.parseObject(types.getString(14)).getString("text"));

        // ANSWER_1010 serializes its button first, so the title fills the button and the text the content.
        JSONObject view = JSONObject.parseObject(String.format(ChatPointContent.ANSWER_1010, "书", "正文"));
        assertEquals("正文", view.getString("content"));
        assertEquals("下一幕:书", JSONObject.parseObject(view.getJSONArray("buttons").getString(0)).getString("text"));
    }

    @Test
    void fileResultWrapsPlainTextAndExtendsJson() {
        // Plain text becomes the content field, and the file name is wrapped in 《》.
        JSONObject plain = JSONObject.parseObject(ChatPointContent.generateFileResult("正文", "题", "u"));
        assertEquals("正文", plain.getString("content"));
        assertEquals("《题》", plain.getString("fileName"));
        // When the input is already JSON, its own keys are kept and the file fields are added to
        // it.
        JSONObject json = JSONObject.parseObject(ChatPointContent.generateFileResult("{\"content\":\"c\",\"buttons\":[]}", "题", "u"));
        assertTrue(json.containsKey("buttons"));
        assertEquals("u", json.getString("fileUrl"));
    }
}
