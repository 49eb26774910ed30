package com.calletix.dal.mapper;

import com.calletix.model.dto.DataShadowDTO;

import java.util.List;
import java.util.Map;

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

    DataShadowDTO queryByName(@Param("name") String name);

    /**
     * item holds id, keyword and dataShadowId of one keyword-to-data-shadow row.
     */
    int saveMapping(@Param("item") Map<String, Object> item);

    int deleteMapping(@Param("keyword") String keyword, @Param("id") long id);

    /**
     * The ids of the data shadows mapped to keyword.
     */
    List<Long> queryByKeyword(@Param("keyword") String keyword);
}
