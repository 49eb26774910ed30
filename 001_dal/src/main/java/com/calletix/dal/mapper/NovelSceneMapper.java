/*
 * MyBatis mapper for novel scenes: save, update, load by id, or read a user's scenes in one novel.
 */
package com.calletix.dal.mapper;

import com.calletix.model.dto.NovelSceneDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface NovelSceneMapper {
    /**
     * The parameter is bound as "item", not "scene", so the mapped SQL must refer to item.
     */
    int save(@Param("item")NovelSceneDTO scene);
    int update(@Param("item")NovelSceneDTO scene);
    NovelSceneDTO queryById(@Param("id")long id);
    List<NovelSceneDTO> queryByNovel(@Param("userId")long userId, @Param("novelId")long novelId);
    /**
     * Uses the same userId and novelId pair as queryByNovel.
     */
    NovelSceneDTO queryLastByNovel(@Param("userId")long userId, @Param("novelId")long novelId);
}
