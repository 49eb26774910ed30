/*
 * Holds the name and description sent in a data shadow request.
 */
package com.calletix.model.controller.request;

import java.io.Serializable;

import lombok.Data;

/**
 * 数字缩影请求
 */
@Data
public class DataShadowRequest implements Serializable {

    private String name;

    private String description;
}
