/*
 * MyBatis data access for per-chat settings: batch save, update of one row from an item, and
 * lookup by user id and chat id.
 */
package com.calletix.dal.mapper;

import com.calletix.model.dto.ChatSettingDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * queryByChat returns null when no setting row matches.
 */
@Mapper
public interface ChatSettingMapper {

    /**
     * 批量保存
     */
    int save(@Param("list") List<ChatSettingDTO> list);

    /**
     * 更新
     */
    int update(@Param("item") ChatSettingDTO item);

    /**
     * 查询单条
     */
    ChatSettingDTO queryByChat(@Param("userId") long userId, @Param("chatId") long chatId);

}
