/*
 * MyBatis data access for bills: saves one bill and lists the bills stored for a user id.
 */
package com.calletix.dal.mapper;

import com.calletix.model.dto.BillDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * The save result is the row count written for the item.
 */
@Mapper
public interface BillMapper {

    /**
     * 持久化
     */
    int save(@Param("item") BillDTO item);

    /**
     * 查询列表
     */
    List<BillDTO> queryByUser(@Param("userId") long userId);
}
