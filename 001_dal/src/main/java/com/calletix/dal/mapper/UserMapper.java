/*
 * MyBatis data access for users: batch insert, update of a user's login time by id, and lookups by
 * user id or by openId string.
 */
package com.calletix.dal.mapper;

import com.calletix.model.dto.UserDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Both lookups return a single UserDTO, or null in MyBatis when no row matches.
 */
@Mapper
public interface UserMapper {

    /**
     * 批量插入用户
     */
    int save(@Param("list") List<UserDTO> list);

    /**
     * 更新用户登录时间
     */
    int updateLoginTime(@Param("userId") long userId);

    /**
     * 查询用户
     */
    UserDTO queryById(@Param("userId") long userId);

    /**
     * 查询用户
     */
    UserDTO queryByOpenId(@Param("openId") String openId);
}
