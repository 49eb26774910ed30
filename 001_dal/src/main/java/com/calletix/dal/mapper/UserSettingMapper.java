/*
 * MyBatis data access for per-user settings: batch save, update of one row from an item, and
 * lookup by user id.
 */
package com.calletix.dal.mapper;

import com.calletix.model.dto.UserSettingDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * queryByUser expects at most one row: MyBatis throws if several match and returns null if none
 * does.
 */
@Mapper
public interface UserSettingMapper {

    /**
     * 批量保存
     */
    int save(@Param("list") List<UserSettingDTO> list);

    /**
     * 更新
     */
    int update(@Param("item") UserSettingDTO item);

    /**
     * 查询单条
     */
    UserSettingDTO queryByUser(@Param("userId") long userId);

}
