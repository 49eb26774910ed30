/*
 * Serializable chat response carrying the session id as a string and its display name, with
 * Lombok-generated accessors.
 */
package com.calletix.model.controller.response;

import lombok.Data;

import java.io.Serializable;

/**
 * @Description: 问答基础信息
 */
@Data
public class ChatResp implements Serializable {

	private static final long serialVersionUID = 572293152228257612L;

	/**
	 * 问答会话 id
	 *
	 */
	private String chatId;

	/**
	 * 问答名称
	 */
	private String chatName;

}
