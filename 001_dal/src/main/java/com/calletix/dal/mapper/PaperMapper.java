package com.calletix.dal.mapper;

import com.calletix.model.dto.PaperDTO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PaperMapper {

    int save(@Param("item") PaperDTO papers);

    int update(@Param("item") PaperDTO papers);

    PaperDTO queryById(@Param("id") long id);

    /**
     * MyBatis throws if more than one row matches.
     */
    PaperDTO queryByUser(@Param("userId") long userId);

    PaperDTO queryByTitle(@Param("userId") long userId, @Param("title") String title);

}
