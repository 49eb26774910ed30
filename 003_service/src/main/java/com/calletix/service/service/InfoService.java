package com.calletix.service.service;

import com.calletix.model.dto.CopyInfoDTO;

public interface InfoService {

    void init();

    CopyInfoDTO getPoint(int index);

    CopyInfoDTO getTips();

    CopyInfoDTO getShare();

    /**
     * Builds share content for one chat from its title, user id and chat id.
     */
    CopyInfoDTO getChatShare(String title, long userId, long chatId);
}
