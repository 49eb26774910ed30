/*
 * Keeps ViewChatPointService's handling unchanged and only reports the PAPER_VIEW point, so that
 * point is served the same way.
 */
package com.calletix.service.chat.impl.paper;

import com.calletix.service.chat.ChatPointContent;
import com.calletix.service.chat.impl.ViewChatPointService;

import org.springframework.stereotype.Service;

/**
 * @description: 查看论文，与 查看 同样的逻辑
 **/
@Service
public class PaperViewChatPointService extends ViewChatPointService {

    @Override
    public String getPoint() {
        return ChatPointContent.PAPER_VIEW;
    }
}
