package com.calletix.service.service;

import com.calletix.model.controller.request.DataShadowRequest;
import com.calletix.model.controller.request.OpenAIChatRequest;
import com.calletix.model.dto.DataShadowDTO;

import java.util.List;

public interface DataShadowService {

    void set(DataShadowRequest request);

    String queryDescription(String keyword);

    /**
     * Looks up several names in one call and returns a list.
     */
    List<DataShadowDTO> queryByKeyword(List<String> names);

    boolean appendDataShadow(List<String> names, OpenAIChatRequest request);

}
