/*
 * Turns a user's text content into a drawing chat response.
 */
package com.calletix.service.service;

import com.calletix.model.controller.response.ChatContentResp;

public interface ChatDrawService {
    ChatContentResp draw(String openId, String content);
}
