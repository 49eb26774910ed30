/*
 * Declares an OpenFeign client whose queryUser method posts a JSON body to /queryUser under the
 * configured url, with two fixed headers, and returns the parsed JSON response.
 */
package com.calletix.service.transfer;

import com.alibaba.fastjson.JSONObject;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 示例 Feign 客户端
 */
@FeignClient(name = "DemoFeignClient", url = "https://api.openai.com/v1/models")
public interface DemoFeignClient {

    @PostMapping(value = "/queryUser", headers = {"systemCode=123", "secretKey=123"})
    JSONObject queryUser(@RequestBody JSONObject params);

}
