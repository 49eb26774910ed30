/*
 * Declares a user's paper lifecycle: saving a title and content, writing, paying, completing and
 * cancelling, each by user and paper id.
 */
package com.calletix.service.service;

import com.calletix.model.dto.PaperDTO;

public interface PaperService {
    PaperDTO save(long userId, String title, String content);

    boolean write(PaperDTO paper);

    boolean pay(long userId, long paperId);

    boolean complete(long userId, long paperId);

    boolean cancel(long userId, long paperId);
}
