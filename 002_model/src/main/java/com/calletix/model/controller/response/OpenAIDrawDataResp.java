/*
 * One generated image in a drawing reply, given by its URL.
 */
package com.calletix.model.controller.response;

import java.io.Serializable;

import lombok.Data;

/**
 * OpenAI 图片
 */
@Data
public class OpenAIDrawDataResp implements Serializable {

    private String url;
}
