/*
 * Checks the model module's helpers: the chat assembler's conversions, exact-match lookups on
 * several enums, and how DataShadowResponse collects answers. Each lookup must return the matching
 * constant or null on a miss, never throw.
 */
package com.calletix.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calletix.model.controller.response.ChatContentResp;
import com.calletix.model.controller.response.ChatResp;
import com.calletix.model.controller.response.DataShadowResponse;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.model.dto.ChatDTO;
import com.calletix.model.enums.ChatCreativeAbilityEnum;
import com.calletix.model.enums.ChatModelEnum;
import com.calletix.model.enums.GPTSizeEnum;
import com.calletix.model.enums.NovelTypeEnum;
import com.calletix.model.enums.PaperStatusEnum;
import com.calletix.model.enums.PaperTitleEnum;
import com.calletix.model.mapping.ChatAssemblerImpl;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModelHelpersTest {

    private final ChatAssemblerImpl assembler = new ChatAssemblerImpl();

    @Test
    void assemblerTurnsIdsIntoTextAndKeepsNulls() {
        ChatDTO chat = new ChatDTO();
        chat.setId(12L);
        chat.setChatName("名字");
        ChatContentDTO content = new ChatContentDTO();
        content.setChatId(7L);
        content.setContent("答");
        content.setStatus(1);

        // A null element turns into a null entry rather than being dropped, so the output list
        // keeps the same size and order.
        List<ChatResp> chats = assembler.convertChat(Arrays.asList(chat, null));
        assertEquals("12", chats.get(0).getChatId());
        assertEquals("名字", chats.get(0).getChatName());
        assertNull(chats.get(1));
        ChatContentResp resp = assembler.convertChatContent(List.of(content)).get(0);
        assertEquals("7", resp.getChatId());
        // The DTO's id was never set, so chatContentId stays null instead of becoming the text
        // "null".
        assertNull(resp.getChatContentId());
        assertEquals("答", resp.getContent());
        // The cast picks the list overload; a null list gives back null, not an empty list.
        assertNull(assembler.convertChatContent((List<ChatContentDTO>) null));
    }

    @Test
    void enumLookUpsMatchExactlyAndGiveNullOtherwise() {
        assertEquals(ChatModelEnum.PRIVATE, ChatModelEnum.get(4));
        // Code 4 maps to PRIVATE, while 5 matches no constant, so get returns null.
        assertNull(ChatModelEnum.get(5));
        assertEquals(15, ChatCreativeAbilityEnum.getByDesc("不拘一格").getTemperature());
        // A null label gives null here instead of an exception.
        assertNull(ChatCreativeAbilityEnum.getValueByDesc(null));
        assertEquals(NovelTypeEnum.PASS_THROUGH, NovelTypeEnum.getByDesc("穿越"));
        assertEquals(PaperStatusEnum.COMPLETED, PaperStatusEnum.getByDesc("已完成"));
        // A leading space makes the match fail, so labels are compared without trimming.
        assertNull(PaperStatusEnum.getByDesc(" 已完成"));
        assertEquals(PaperTitleEnum.TEXT_3, PaperTitleEnum.getByNode("三"));
        assertNull(PaperTitleEnum.getByNode(""));
        // Case matters: the upper-case X misses, while get with the lower-case value finds the
        // size priced at 50.
        assertNull(GPTSizeEnum.getByDesc("512X512"));
        assertEquals(50, GPTSizeEnum.get("1024x1024").getPrice());
    }

    @Test
    void dataShadowResponseDropsBlankAnswers() {
        DataShadowResponse response = new DataShadowResponse();
        // A blank answer is skipped and the list stays null rather than empty.
        response.addAnswer(" ");
        assertNull(response.getAnswerList());
        response.addAnswer("一");
        // A null answer is skipped too, so only "一" remains.
        response.addAnswer(null);
        assertEquals(List.of("一"), response.getAnswerList());
    }
}
