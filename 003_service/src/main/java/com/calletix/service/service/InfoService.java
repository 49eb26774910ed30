package com.calletix.service.service;

import com.calletix.model.dto.CopyInfoDTO;

public interface InfoService {

    void init();

    CopyInfoDTO getPoint(int type);

    CopyInfoDTO getTips();

    CopyInfoDTO getShare();

    /**
     * Builds share content from one chat content of the user.
     */
    CopyInfoDTO getChatShare(String openId, long chatId, long chatContentId);
}
