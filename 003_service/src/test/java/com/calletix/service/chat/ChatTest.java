/*
 * Runs whole chat flows through chatChatService against the stubbed language model. The tests
 * cover answers, charges, input checks, context, settings, deletion, data shadows and commands.
 * Answers arrive asynchronously, so tests wait with awaitAnswer before asserting on state.
 * Requests recorded by the stub show what was actually sent to the model.
 */
package com.calletix.service.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calletix.dal.mapper.ChatContentMapper;
import com.calletix.dal.mapper.ChatMapper;
import com.calletix.model.controller.request.DataShadowRequest;
import com.calletix.model.controller.response.ChatContentResp;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.dto.ChatSettingDTO;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.ServiceTestBase;
import com.calletix.service.service.DataShadowService;
import com.calletix.util.GuidUtil;
import com.calletix.util.SnowflakeUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ChatTest extends ServiceTestBase {

    @Autowired
    private ChatMapper chatMapper;
    @Autowired
    private ChatContentMapper chatContentMapper;
    @Autowired
    private DataShadowService dataShadowService;

    /**
     * Requests are searched newest first and matched on the first message's content; null means no
     * recorded request matched.
     */
    private JSONArray lastRequestAbout(String question) {
        List<JSONObject> requests = STUBS.languageModelStub.chatRequests;
        for (int i = requests.size() - 1; i >= 0; i--) {
            JSONArray messages = requests.get(i).getJSONArray("messages");
            if (messages.getJSONObject(0).getString("content").contains(question)) {
                return messages;
            }
        }
        return null;
    }

    @Test
    void firstMessageCreatesTheChatAndItsAnswerCompletes() throws Exception {
        String openId = newUser(0);
        ChatContentResp answer = chatChatService.chat(openId, null, "天空为什么是蓝色的");
        // The placeholder text comes back at once, and the model's answer replaces it later.
        assertEquals("小燕子正在努力思考中", answer.getContent());

        ChatContentResp done = awaitAnswer(openId, answer);
        assertEquals(1, done.getStatus());
        assertTrue(done.getContent().startsWith("关于“天空为什么是蓝色的”"), done.getContent());
        ChatDTO chat = chatService.getChatList(openId).get(0);
        assertEquals("天空为什么是蓝色的", chat.getChatName());
        // The chat lists the question first and the answer after it.
        assertEquals(List.of("天空为什么是蓝色的", done.getContent()), chatService.getChatContentList(openId, chat.getId())
                .stream().map(ChatContentResp::getContent).collect(Collectors.toList()));
        // With a zero balance the default mode still answers and charges nothing.
        assertEquals(0L, accountService.queryByUser(userId(openId)).getAccount());
    }

    @Test
    void messagesAreCheckedBeforeAnyChatIsCreated() {
        String openId = newUser(0);
        // A blank message and one of 201 characters are both refused.
        assertThrows(DefaultException.class, () -> chatChatService.chat(openId, null, " "));
        assertThrows(DefaultException.class, () -> chatChatService.chat(openId, null, StringUtils.repeat("问", 201)));
        assertEquals("请文明用语", assertThrows(DefaultException.class, () -> chatChatService.chat(openId, null, "你是傻逼")).getMessage());
        userService.setModel(openId, 2);
        // Mode 2 with a zero balance fails with code 501, the same code PaperServiceImpl.pay uses
        // for an insufficient balance.
        assertEquals("501", assertThrows(DefaultException.class, () -> chatChatService.chat(openId, null, "讲个故事")).getCode());
        // None of the refused messages created a chat.
        assertTrue(chatService.getChatList(openId).isEmpty());
    }

    @Test
    void paidModeChargesItsPriceAndNormalRefusesARepeat() throws Exception {
        String openId = newUser(10);
        userService.setModel(openId, 2);
        ChatContentResp first = awaitAnswer(openId, chatChatService.chat(openId, null, "月亮为什么会发光"));
        // The charge may land after the answer, so the balance is polled. Mode 2 takes 3, leaving
        // 10 - 3 = 7.
        assertEquals(7L, await(() -> accountService.queryByUser(userId(openId)).getAccount(), balance -> balance == 7L));

        long chatId = Long.parseLong(first.getChatId());
        // Switching both the chat and the user to mode 0 makes an identical second question fail.
        chatService.setModel(openId, chatId, 0);
        userService.setModel(openId, 0);
        awaitAnswer(openId, chatChatService.chat(openId, chatId, "星星为什么闪烁"));
        assertEquals("重复的问题多无趣，不如换个问题？",
                assertThrows(DefaultException.class, () -> chatChatService.chat(openId, chatId, "星星为什么闪烁")).getMessage());
    }

    @Test
    void relationSendsTheLastQuestionAndAnswerAndPrivateNeedsAPersona() throws Exception {
        String openId = newUser(100);
        ChatContentResp first = awaitAnswer(openId, chatChatService.chat(openId, null, "什么是光合作用"));
        long chatId = Long.parseLong(first.getChatId());
        awaitAnswer(openId, chatChatService.chat(openId, chatId, "它发生在哪里"));
        List<String> sent = lastRequestAbout("它发生在哪里").stream()
                .map(message -> ((JSONObject) message).getString("content")).collect(Collectors.toList());
        // The request carries the new question, then the previous answer, then the previous
        // question: newest first.
        assertEquals(List.of("它发生在哪里", first.getContent(), "什么是光合作用"), sent);

        userService.setModel(openId, 4);
        // Mode 4 refuses a question as short as "zzz".
        assertEquals("问题太简单是找不到合适的私董官的哦！",
                assertThrows(DefaultException.class, () -> chatChatService.chat(openId, null, "zzz")).getMessage());
    }

    @Test
    void chatsAreListedDeletedAndSetOnePerChat() throws Exception {
        String openId = newUser(0);
        ChatContentResp answer = awaitAnswer(openId, chatChatService.chat(openId, null, "一个问题"));
        long chatId = Long.parseLong(answer.getChatId());

        ChatSettingDTO setting = chatService.getChatSetting(openId, chatId);
        // A new chat starts in model 1.
        assertEquals(1, setting.getModel());
        assertTrue(chatService.setModel(openId, chatId, 3));
        assertTrue(chatService.setCreativeAbility(openId, chatId, 4));
        assertTrue(chatService.setOpenAiKey(openId, chatId, "sk-chat"));
        setting = chatService.getChatSetting(openId, chatId);
        assertEquals(List.of(3, 4, "sk-chat"), List.of(setting.getModel(), setting.getCreativeAbility(), setting.getOpenAiKey()));
        // Model 9 is refused, and changing the chat's settings leaves the user's own model at 1.
        assertThrows(DefaultException.class, () -> chatService.setModel(openId, chatId, 9));
        assertEquals(1, userService.getUserInfoAll(openId).getModel());

        chatService.delete(openId, chatId);
        assertTrue(chatService.getChatList(openId).isEmpty());
        ChatContentResp missing = chatService.getChatContent(openId, chatId, 1L);
        // Polling content in a deleted chat gives an empty text with status 0 rather than an
        // error.
        assertEquals(List.of("", 0), List.of(missing.getContent(), missing.getStatus()));
    }

    @Test
    void drawChatCannotBeDeletedAndUnfinishedAnswersGetDots() {
        String openId = newUser(0);
        // A new user already has a draw chat, and its content list is empty.
        assertTrue(chatService.getChatContentListByDraw(openId).isEmpty());
        ChatDTO draw = chatMapper.queryByDraw(userId(openId));
        assertEquals("仅能删除聊天", assertThrows(DefaultException.class, () -> chatService.delete(openId, draw.getId())).getMessage());
        ChatContentDTO pending = new ChatContentDTO();
        pending.setId(SnowflakeUtils.nextId());
        // The pending row belongs to another user id and a fresh chat id; the poll still returns
        // its text.
        pending.setUserId(0L);
        pending.setChatId(SnowflakeUtils.nextId());
        pending.setContent("思考中");
        pending.setType(0);
        pending.setStatus(0);
        chatContentMapper.save(pending);
        String polled = chatService.getChatContent(openId, pending.getChatId(), pending.getId()).getContent();
        // Unfinished content (status 0) is returned with two to five dots appended.
        assertTrue(polled.matches("思考中\\.{2,5}"), polled);
    }

    @Test
    void dataShadowIsSavedAndPutBeforeAMatchingQuestion() throws Exception {
        DataShadowRequest request = new DataShadowRequest();
        request.setName("李白");
        request.setDescription("唐代浪漫主义诗人，被后人誉为诗仙");
        dataShadowService.set(request);
        assertEquals("唐代浪漫主义诗人，被后人誉为诗仙", dataShadowService.queryDescription("李白"));
        // A list containing an empty keyword still finds the entry by "李白".
        assertEquals("李白", dataShadowService.queryByKeyword(List.of("李白", "")).get(0).getName());

        String openId = newUser(0);
        // A question that names the shadow puts its description before the question sent to the
        // model.
        awaitAnswer(openId, chatChatService.chat(openId, null, "李白"));
        String sent = lastRequestAbout("作为李白").getJSONObject(0).getString("content");
        assertEquals("现在我希望你是“李白，唐代浪漫主义诗人，被后人誉为诗仙”\n\nHey AI Assistant，作为李白，你觉得李白", sent);
    }

    @Test
    void dataShadowMappingsFollowTheirDescriptions() {
        // A name without a description is saved and found by its name.
        String name = "王维" + GuidUtil.getUUID();
        DataShadowRequest request = new DataShadowRequest();
        request.setName(name);
        dataShadowService.set(request);
        assertEquals(name, dataShadowService.queryByKeyword(List.of(name)).get(0).getName());

        // A similar description keeps the mappings; a different one later replaces all of them.
        request.setDescription("唐代山水田园诗人，被后人誉为诗佛");
        // After one character of the description changes, the mappings found through "佛" remain.
        dataShadowService.set(request);
        request.setDescription("唐代山水田园诗人，被后人誉为诗圣");
        dataShadowService.set(request);
        assertTrue(dataShadowService.queryByKeyword(List.of("佛")).stream().anyMatch(shadow -> name.equals(shadow.getName())));
        // A clearly different description replaces all of the old mappings, and the new words find
        // the name.
        request.setDescription("盛唐时期的画家与音乐家");
        dataShadowService.set(request);
        assertTrue(dataShadowService.queryByKeyword(List.of("佛")).stream().noneMatch(shadow -> name.equals(shadow.getName())));
        assertTrue(dataShadowService.queryByKeyword(List.of("音乐家")).stream().anyMatch(shadow -> name.equals(shadow.getName())));
    }

    @Test
    void commandsAnswerWithTheirTexts() {
        String openId = newUser(0);
        ChatContentResp help = chatChatService.chat(openId, null, "指令");
        // "指令" answers at once with four buttons, the second of which is "查看论文".
        assertEquals("您可以直接输入内容与AI对话，也可以使用以下指令：", help.getContent());
        assertEquals(4, help.getButtons().size());
        assertEquals("查看论文", help.getButtons().getJSONObject(1).getString("text"));
        ChatContentResp letter = chatChatService.chat(openId, Long.parseLong(help.getChatId()), "至用户的一封信");
        assertTrue(letter.getContent().startsWith("尊敬的用户您好"));
        // The letter is already complete (status 1) when it is returned; there is no need to wait
        // for it.
        assertEquals(1, letter.getStatus());
    }
}
