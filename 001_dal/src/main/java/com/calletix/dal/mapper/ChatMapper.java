/*
 * MyBatis data access for chat sessions: save one session, delete or look up one by id, look up
 * one by chat id, list a user's sessions, and fetch one drawing session.
 */
package com.calletix.dal.mapper;

import com.calletix.model.dto.ChatDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Each delete and query takes userId, and each single-row query returns null in MyBatis when no
 * row matches.
 */
@Mapper
public interface ChatMapper {

    /**
     * 保存会话
     */
    int save(@Param("item") ChatDTO item);

    /**
     * 删除会话
     */
    int delete(@Param("userId") long userId, @Param("id") long id);

    /**
     * 查询单条
     */
    ChatDTO queryById(@Param("userId") long userId, @Param("id") long id);

    /**
     * 查询会话列表
     */
    List<ChatDTO> queryListByChat(@Param("userId") long userId);

    /**
     * 查询会话
     */
    ChatDTO queryByChat(@Param("userId") long userId, @Param("chatId") long chatId);

    /**
     * 查询其中一个绘画
     */
    ChatDTO queryByDraw(@Param("userId") long userId);
}
