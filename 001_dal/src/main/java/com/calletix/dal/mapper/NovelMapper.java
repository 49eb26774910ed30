/*
 * MyBatis mapper for novel records: save, update, load by id, list a user's novels, or find one by
 * user and title.
 */
package com.calletix.dal.mapper;

import com.calletix.model.dto.NovelDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface NovelMapper {
    int save(@Param("item")NovelDTO item);
    int update(@Param("item")NovelDTO item);
    NovelDTO queryById(@Param("id")long id);

    List<NovelDTO> queryByUser(@Param("userId")long userId);
    /**
     * Returns a single DTO, so MyBatis throws if more than one row matches.
     */
    NovelDTO queryByTitle(@Param("userId")long userId, @Param("title")String title);
}
