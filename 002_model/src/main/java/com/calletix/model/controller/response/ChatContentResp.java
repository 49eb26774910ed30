/*
 * A chat entry as sent to clients: ids as strings, the text or file details, and a fastjson array
 * of buttons. ChatAssemblerImpl fills it from ChatContentDTO.
 */
package com.calletix.model.controller.response;

import java.io.Serializable;

import lombok.Data;
import com.alibaba.fastjson.JSONArray;

/**
 * 会话内容
 */
@Data
public class ChatContentResp implements Serializable {

    private String chatContentId;

    private String userId;

    private String chatId;

    private String content;

    /** ChatContentTypeEnum */
    private Integer type;

    /** ChatContentStatusEnum */
    private Integer status;

    private String fileName;

    private String fileUrl;

    private String fileSize;

    private String fileType;

    private JSONArray buttons;
}
