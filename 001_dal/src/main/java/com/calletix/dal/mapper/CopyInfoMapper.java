/*
 * MyBatis data access for copy text entries: batch save plus four parameterless list queries for
 * chat round items, drawing round items, chat tips and share items.
 */
package com.calletix.dal.mapper;

import com.calletix.model.dto.CopyInfoDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * The queries take no user id, so their results do not depend on which user asks.
 */
@Mapper
public interface CopyInfoMapper {

    /**
     * 批量保存
     */
    int save(@Param("list") List<CopyInfoDTO> list);

    /**
     * 查询会话轮数项
     */
    List<CopyInfoDTO> queryPointListByChat();

    /**
     * 查询绘画轮数项
     */
    List<CopyInfoDTO> queryPointListByDraw();

    /**
     * 查询会话tip
     */
    List<CopyInfoDTO> queryListByTips();

    /**
     * 查询分享项
     */
    List<CopyInfoDTO> queryListByShare();

}
