/*
 * Declares the MyBatis operations on chat content records: saving and updating one item, appending
 * text to an existing item, looking items up within a chat, and reading a chat's items page by
 * page for one role. The `@Param` names are the names that the SQL statements bound to each method
 * refer to.
 */
package com.calletix.dal.mapper;

import com.calletix.model.dto.ChatContentDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ChatContentMapper {
    /**
     * By MyBatis convention, an `int` result on a write is the number of rows affected.
     */
    int save(@Param("item") ChatContentDTO item);

    int update(@Param("item") ChatContentDTO item);

    /**
     * Finds the item to append to by the GPT-side content id within the chat, whereas
     * `appendContentByContentId` finds it by the local record id.
     */
    int appendContent(@Param("chatId") long chatId,
                      @Param("gptContentId") String gptContentId,
                      @Param("content") String content);

    int appendContentByContentId(
            @Param("chatId") long chatId,
            @Param("chatContentId") long chatContentId,
            @Param("content") String content);

    ChatContentDTO queryById(@Param("userId") long userId,
                             @Param("chatId") long chatId,
                             @Param("id") long id);

    ChatContentDTO queryByQuestionId(@Param("userId") long userId,
                                     @Param("chatId") long chatId,
                                     @Param("id") long id);

    ChatContentDTO queryLastByChat(@Param("userId") long userId,
                                   @Param("chatId") long chatId);

    List<ChatContentDTO> queryByChat(@Param("userId") long userId,
                                     @Param("chatId") long chatId);

    /**
     * Unlike the other queries, this one has no user filter; `start` and `size` give the paging
     * offset and the page length.
     */
    List<ChatContentDTO> queryByChatByRole(@Param("chatId") long chatId,
                                           @Param("role") String role,
                                           @Param("start") int start,
                                           @Param("size") int size);
}
