/*
 * A chat owned by a user, with its name and a type code telling chatting from drawing.
 */
package com.calletix.model.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 会话
 */
@Data
public class ChatDTO implements Serializable {

    private Long id;

    private Long userId;

    private String chatName;

    /** ChatTypeEnum */
    private Integer type;
}
