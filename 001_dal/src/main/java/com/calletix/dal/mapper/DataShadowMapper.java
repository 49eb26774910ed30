package com.calletix.dal.mapper;

import com.calletix.model.dto.DataShadowDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DataShadowMapper {
    /**
     * Saves a whole list in one call; the SQL sees it as list.
     */
    int save(@Param("list") List<DataShadowDTO> dataShadows);

    int update(@Param("item") DataShadowDTO item);

    DataShadowDTO queryById(@Param("id") long id);

    DataShadowDTO queryByUser(@Param("userId") long userId);
}
