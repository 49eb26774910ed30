package com.calletix.dal.mapper;

import com.calletix.model.dto.PaperDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PaperMapper {

    int save(@Param("item") PaperDTO paper);

    int update(@Param("item") PaperDTO paper);

    PaperDTO queryById(@Param("id") long id);

    /**
     * MyBatis throws if more than one row matches.
     */
    PaperDTO queryByUser(@Param("userId") long userId);

    PaperDTO queryByTitle(@Param("userId") long userId, @Param("title") String title);

    /**
     * The user's paper in OUTLINE or WRITING status, or null.
     */
    PaperDTO queryIncomplete(@Param("userId") long userId);

    /**
     * Same rows as queryIncomplete; 查看 reads it as the paper being written.
     */
    PaperDTO queryByWriting(@Param("userId") long userId);

    List<PaperDTO> queryCompleteByUser(@Param("userId") long userId);

    /**
     * How many of the user's papers are PAID.
     */
    int queryByPayCount(@Param("userId") long userId);

    /**
     * Up to size PAID papers in WRITING status whose ids are not in ids; ids may be empty.
     */
    List<PaperDTO> queryWritingByPage(@Param("size") int size, @Param("list") List<Long> ids);

}
