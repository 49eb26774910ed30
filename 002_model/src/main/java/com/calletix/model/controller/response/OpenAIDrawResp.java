/*
 * Parsed drawing reply whose data list holds the returned images.
 */
package com.calletix.model.controller.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * OpenAI 绘画响应
 */
@Data
public class OpenAIDrawResp implements Serializable {

    private List<OpenAIDrawDataResp> data;
}
