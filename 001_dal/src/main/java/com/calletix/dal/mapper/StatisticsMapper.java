/*
 * MyBatis data access for statistics records: batch insert of a list and history lookup by user
 * id.
 */
package com.calletix.dal.mapper;

import com.calletix.model.dto.StatisticsDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * The save result is the affected row count.
 */
@Mapper
public interface StatisticsMapper {

    /**
     * 批量插入统计
     */
    int save(@Param("list") List<StatisticsDTO> list);

    /**
     * 查询历史
     */
    List<StatisticsDTO> queryByUser(@Param("userId") long userId);

}
