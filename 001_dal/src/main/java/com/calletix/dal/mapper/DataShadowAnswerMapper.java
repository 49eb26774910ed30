/*
 * Declares MyBatis operations for answer records that belong to a data shadow, with reads scoped
 * by the shadow id, plus a keyword-to-answer mapping table.
 */
package com.calletix.dal.mapper;

import com.calletix.model.dto.DataShadowAnswerDTO;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DataShadowAnswerMapper {
    int save(@Param("item") DataShadowAnswerDTO item);

    int update(@Param("item") DataShadowAnswerDTO item);

    /**
     * Both ids are bound, so an answer is found only under the given data shadow.
     */
    DataShadowAnswerDTO queryById(@Param("dataShadowId") long dataShadowId, @Param("id") long id);

    List<DataShadowAnswerDTO> queryListById(@Param("dataShadowId") long dataShadowId, @Param("list") List<Long> ids);

    List<DataShadowAnswerDTO> queryByDataShadow(@Param("dataShadowId") long dataShadowId);

    int saveMapping(@Param("item") Map<String, Object> item);

    /**
     * Removes the mapping row matched by keyword and id together.
     */
    int deleteMapping(@Param("keyword") String keyword, @Param("id") long id);

    List<Map<String, Long>> queryByKeyword(@Param("keyword") String keyword);
}
