/*
 * MyBatis data access for user accounts: batch insert, add or subtract an amount for a user id,
 * and lookup of a user's account.
 */
package com.calletix.dal.mapper;

import com.calletix.model.dto.AccountDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * MyBatis generates the implementation, and each int result is the row count the statement
 * affected.
 */
@Mapper
public interface AccountMapper {

    /**
     * 批量插入用户账号
     */
    int save(@Param("list") List<AccountDTO> list);

    /**
     * 增加账号
     */
    int add(@Param("userId") long userId, @Param("account") long account);

    /**
     * 扣减账号
     */
    int sub(@Param("userId") long userId, @Param("account") long account);

    /**
     * 查询用户账户
     */
    AccountDTO queryByUser(@Param("userId") long userId);

}
