package com.calletix.service.service;

import com.calletix.model.controller.request.DataShadowRequest;
import com.calletix.model.controller.request.OpenAIChatRequest;
import com.calletix.model.dto.DataShadowDTO;

import java.util.List;

public interface DataShadowService {

    void set(DataShadowRequest request);

    String queryDescription(String name);

    /**
     * Looks up several keywords in one call and returns a list.
     */
    List<DataShadowDTO> queryByKeyword(List<String> keywordList);

    boolean appendDataShadow(List<String> questionKeywordList, OpenAIChatRequest request);

}
