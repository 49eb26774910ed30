/*
 * Collects each row that an EasyExcel read passes to invoke into one in-memory list and logs the
 * row as JSON. After reading ends, callers get the rows through getList.
 */
package com.calletix.service.listener;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.read.listener.ReadListener;
import com.alibaba.fastjson.JSON;
import com.calletix.model.dto.impt.DemoImportDTO;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommoditySpuImportListener implements ReadListener<DemoImportDTO> {
    private static final Logger log = LoggerFactory.getLogger(CommoditySpuImportListener.class);

    private static final int BATCH_COUNT = 100;
    /**
     * This list is never flushed or cleared, so it holds every row read since construction. Use
     * one instance per read.
     */
    private final List<DemoImportDTO> cachedDataList = new ArrayList<>();

    /**
     * Returns the listener's own list, not a copy, so changes made by callers change the
     * listener's state.
     */
    public List<DemoImportDTO> getList() {
        return this.cachedDataList;
    }

    @Override
    public void invoke(DemoImportDTO data, AnalysisContext context) {
        log.info("解析到一条数据:{}", JSON.toJSONString(data));
        cachedDataList.add(data);
    }

    public void doAfterAllAnalysed(AnalysisContext context) {
        log.info("所有数据解析完成！");
    }
}
