/*
 * Runs against the full application context. One test checks that each chat command word, and null
 * for plain chat, resolves to its handler class. The other writes two chat_content rows whose chat
 * ids hash to different shards, then reads the physical tables over plain JDBC to see where each
 * row landed.
 */
package com.calletix.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.calletix.dal.mapper.ChatContentMapper;
import com.calletix.dal.sharding.HashAlgorithmUtil;
import com.calletix.model.dto.ChatContentDTO;
import com.calletix.service.chat.ChatPointContext;
import com.calletix.service.chat.impl.CancelChatPointService;
import com.calletix.service.chat.impl.DefaultChatPointService;
import com.calletix.service.chat.impl.PointChatPointService;
import com.calletix.service.chat.impl.UserLetterChatPointService;
import com.calletix.service.chat.impl.ViewChatPointService;
import com.calletix.service.chat.impl.YesChatPointService;
import com.calletix.service.chat.impl.novel.NovelChatPointService;
import com.calletix.service.chat.impl.novel.NovelNextOptionChatPointService;
import com.calletix.service.chat.impl.novel.NovelNextSceneChatPointService;
import com.calletix.service.chat.impl.novel.NovelTypeChatPointService;
import com.calletix.service.chat.impl.novel.NovelViewChatPointService;
import com.calletix.service.chat.impl.paper.PaperCancelChatPointService;
import com.calletix.service.chat.impl.paper.PaperChatPointService;
import com.calletix.service.chat.impl.paper.PaperCompleteChatPointService;
import com.calletix.service.chat.impl.paper.PaperViewChatPointService;
import com.calletix.util.SnowflakeUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;

class ServiceApplicationTest extends ServiceTestBase {

    @Autowired
    private ChatPointContext chatPointContext;
    @Autowired
    private ChatContentMapper chatContentMapper;

    @Test
    void everyChatPointIsRegistered() {
        // HashMap accepts the null key, which stands for a message that is not a command.
        Map<String, Class<?>> points = new HashMap<>();
        points.put(null, DefaultChatPointService.class);
        points.put("指令", PointChatPointService.class);
        points.put("至用户的一封信", UserLetterChatPointService.class);
        points.put("论文", PaperChatPointService.class);
        points.put("完成论文", PaperCompleteChatPointService.class);
        points.put("取消论文", PaperCancelChatPointService.class);
        points.put("查看论文", PaperViewChatPointService.class);
        points.put("查看", ViewChatPointService.class);
        points.put("是", YesChatPointService.class);
        points.put("取消", CancelChatPointService.class);
        points.put("小说", NovelChatPointService.class);
        points.put("小说类型", NovelTypeChatPointService.class);
        points.put("下一场景", NovelNextSceneChatPointService.class);
        points.put("下一幕", NovelNextOptionChatPointService.class);
        points.put("查看小说", NovelViewChatPointService.class);
        // getTargetClass unwraps any Spring proxy so the real bean class is compared. The point is
        // passed as the failure message.
        points.forEach((point, type) -> assertEquals(type, AopUtils.getTargetClass(chatPointContext.get(point)), point));
    }

    @Test
    void chatContentRowsAreSplitByChatId() throws Exception {
        long first = SnowflakeUtils.nextId();
        long second = SnowflakeUtils.nextId();
        // New ids are drawn until the two chat ids fall into different buckets of four, so the
        // test can show the rows being split.
        while (HashAlgorithmUtil.hash("" + second, 4) == HashAlgorithmUtil.hash("" + first, 4)) {
            second = SnowflakeUtils.nextId();
        }
        long firstRow = save(first);
        long secondRow = save(second);

        // The expected table suffix is the hash of the chat id as a decimal string, taken over 4
        // tables.
        assertEquals(HashAlgorithmUtil.hash("" + first, 4), tableOf(firstRow));
        assertEquals(HashAlgorithmUtil.hash("" + second, 4), tableOf(secondRow));
        assertNotEquals(tableOf(firstRow), tableOf(secondRow));
        // Reading through the mapper with the chat id shows that the routed query finds the row
        // again.
        assertEquals("内容", chatContentMapper.queryById(1L, second, secondRow).getContent());
    }

    /**
     * The row id and the chat id are separate snowflake ids. Rows are routed by the chat id, and
     * the helper returns the row id.
     */
    private long save(long chatId) {
        ChatContentDTO content = new ChatContentDTO();
        content.setId(SnowflakeUtils.nextId());
        content.setUserId(1L);
        content.setChatId(chatId);
        content.setContent("内容");
        content.setType(0);
        content.setStatus(1);
        chatContentMapper.save(content);
        return content.getId();
    }

    /**
     * The suffix of the physical table that holds the row, read past ShardingSphere.
     */
    private long tableOf(long id) throws Exception {
        // A plain JDBC connection bypasses the sharding layer. Each of chat_content_0 to
        // chat_content_3 is searched for the id, and -1 means the row was found in none of them.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/calletix_test", "root", "")) {
            for (int i = 0; i < 4; i++) {
                PreparedStatement query = connection.prepareStatement("SELECT id FROM chat_content_" + i + " WHERE id = ?");
                query.setLong(1, id);
                if (query.executeQuery().next()) {
                    return i;
                }
            }
        }
        return -1;
    }
}
