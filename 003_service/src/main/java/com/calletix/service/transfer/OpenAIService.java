/*
 * Sends chat and image-generation requests to HTTP endpoints taken from Spring settings, each
 * authorised with a bearer key read from configuration. The blocking chat and draw calls go
 * through the injected HttpClientService, turn any non-200 reply or other failure into a
 * DefaultException with code "502", and map the JSON body onto a response type. The streaming chat
 * call hands every raw response line to a callback. getKeywords builds on the stream, collecting
 * the content fragments and normalising the punctuation. main is a standalone probe outside
 * Spring.
 */
package com.calletix.service.transfer;

import com.alibaba.fastjson.JSONObject;
import com.calletix.model.HttpClientResult;
import com.calletix.model.controller.request.OpenAIChatRequest;
import com.calletix.model.controller.request.OpenAIDrawRequest;
import com.calletix.model.controller.response.OpenAIChatResp;
import com.calletix.model.controller.response.OpenAIDrawResp;
import com.calletix.model.enums.ChatCreativeAbilityEnum;
import com.calletix.model.enums.GPTModelEnum;
import com.calletix.model.enums.GPTRoleEnum;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.service.ICallBack;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @description OpenAI
 */
@Component
@Slf4j
public class OpenAIService {

    /** KEY: the default of the setting openai.key, which holds the real one */
    private static final String KEY = "YOUR_OPENAI_API_KEY";

    /**
     * Filled from the openai.key setting, falling back to the KEY constant; every request method
     * puts it in the Authorization header as "Bearer " plus this value.
     */
    @Value("${openai.key:" + KEY + "}")
    private String key;

    /** URL - GPT接口 */
    public static final String URL_CHAT = "https://api.openai.com/v1/chat/completions";

    /** URL - 绘制接口 */
    public static final String URL_DRAW = "https://api.openai.com/v1/images/generations";

    /**
     * Endpoint used by both chat methods; the setting openai.url.chat overrides the constant.
     */
    @Value("${openai.url.chat:" + URL_CHAT + "}")
    private String urlChat;

    /**
     * Endpoint used only by requestDraw; the setting openai.url.draw overrides the constant.
     */
    @Value("${openai.url.draw:" + URL_DRAW + "}")
    private String urlDraw;

    /**
     * Injected by Spring, so the instance methods only work on the managed bean, not on an object
     * built with new.
     */
    @Autowired
    private HttpClientService httpClientService;

    /**
     * 聊天-内容非流式请求
     */
    public OpenAIChatResp requestChatComplete(OpenAIChatRequest chatRequest) {
        try {
            // 构建headers参数
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "*/*");
            headers.put("Accept-Encoding", "gzip, deflate, br");
            headers.put("Connection", "keep-alive");
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + key);
            // HTTP POST 请求
            HttpClientResult result = httpClientService
                .doPost(urlChat, headers, null, OpenAIChatRequest.getRequestBody(chatRequest),
                    StandardCharsets.UTF_8);
            // A non-200 reply throws its body as the message, but the catch below rewraps it, so
            // callers see code "502" with that body as the message.
            if (result.getCode() != HttpStatus.SC_OK) {
                throw new DefaultException(result.getContent());
            }
            // Only reached on a 200; a body that does not parse also falls into the catch and
            // becomes a "502" failure.
            return JSONObject.parseObject(result.getContent(), OpenAIChatResp.class);
        } catch (Exception e) {
            log.error("[OpenAI] chatRequest={}, 聊天请求异常: {}", chatRequest, e.getMessage(), e);
            throw new DefaultException("502", e.getMessage());
        }
    }

    /**
     * 聊天-流式请求
     */
    public void requestChatStream(OpenAIChatRequest chatRequest, ICallBack<String> callback) {
        // Changes the caller's request object, so it stays in streaming mode after this call
        // returns.
        chatRequest.setStream(true);
        InputStream input = null;
        BufferedReader bufferedReader = null;

        try {
            // 构建headers参数
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "*/*");
            headers.put("Accept-Encoding", "gzip, deflate, br");
            headers.put("Connection", "keep-alive");
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + key);
            // HTTP POST 流请求
            input = httpClientService.getResponseStreamByPost(urlChat, headers, null, OpenAIChatRequest.getRequestBody(chatRequest));
            // 获取字符流
            bufferedReader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            // 逐行读取响应数据
            String line;
            // Each raw line goes to the callback unchanged, including blank lines and any "data: "
            // prefix, so the callback must do its own parsing and filtering. The loop ends when
            // the stream closes.
            while ((line = bufferedReader.readLine()) != null) {
                // 处理响应数据
                callback.handle(line);
            }
        } catch (Exception e) {
            log.error("[OpenAI] chatRequest={}, 聊天-流响应请求异常: {}", chatRequest, e.getMessage(), e);
            // Exceptions thrown inside the callback also land here and stop the read.
            throw new DefaultException("502", e.getMessage());
        } finally {
            // Closes the reader before the stream it wraps; a failure while closing is only
            // logged, so it never hides the outcome of the try block.
            try {
                if (null != bufferedReader) {
                    bufferedReader.close();
                }
                if (null != input) {
                    input.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 获取关键词
     */
    @Deprecated
    public String getKeywords(String content, int min, int max) {
        long startTime = System.currentTimeMillis();
        OpenAIChatRequest chatRequest = new OpenAIChatRequest();
        chatRequest.setModel(GPTModelEnum.GPT_3_5.getValue());
        chatRequest.setTemperature(1.0);
        chatRequest.addMessage(GPTRoleEnum.USER.getValue(), "提取以下内容" + min + "-" + max + "个关键词用逗号分割：" + content);

        // 异常拦截
        boolean[] isException = new boolean[] {false};
        // 流响应是否完成
        AtomicBoolean isComplete = new AtomicBoolean(false);
        // 追加内容
        StringBuilder result = new StringBuilder();

        this.requestChatStream(chatRequest, data -> {
            // Once the "stop" chunk has been seen, every later line is ignored.
            if (StringUtils.isBlank(data) || isComplete.get()) {
                return;
            }
            // 有出现异常，不进行数据追加
            if (isException[0] || data.indexOf("data: ") != 0) {
                isException[0] = true;
                return;
            }
            // substring(6) drops the six-character "data: " prefix, so "data: {...}" becomes the
            // JSON "{...}".
            OpenAIChatResp chatResp = JSONObject.parseObject(data.substring(6), OpenAIChatResp.class);
            if("stop".equals(chatResp.getChoices().get(0).getFinish_reason())) {
                // 流响应结束了
                isComplete.set(true);
                return;
            }
            // Only chunks whose delta carries no role are treated as text, so a chunk that carries
            // just the role adds nothing.
            if (StringUtils.isBlank(chatResp.getChoices().get(0).getDelta().getRole())) {
                // 流返回的字段 role=null，表示是正文
                String appendContent = chatResp.getChoices().get(0).getDelta().getContent();
                result.append(appendContent);
                log.info("[OpenAI] gptId={}, appendContent={}, 获取关键词, 追加内容: {}", chatResp.getId(), appendContent, result);
            }
        });

        long endTime = System.currentTimeMillis();
        // The text gathered before the error is logged but thrown away.
        if (isException[0]) {
            log.info("[OpenAI] content={}, min={}, max={}, GPT请求异常: {}, 耗时: {}ms", content, min, max, result, endTime - startTime);
            return "";
        }

        // Turns full-width separators into ASCII commas, then removes every full stop and space.
        // For example "苹果、香蕉，梨。" becomes "苹果,香蕉,梨".
        String keywords = result.toString()
            .replaceAll("、", ",")
            .replaceAll("，", ",")
            .replaceAll("。", ".")
            .replaceAll("\\.", "")
            .replaceAll(" ", "");
        log.info("[OpenAI] content={}, min={}, max={}, keywords={}, 请求GPT, 耗时: {}ms", content, min, max, keywords, endTime - startTime);
        return keywords;
    }

    /**
     * 图片-生成
     */
    public OpenAIDrawResp requestDraw(OpenAIDrawRequest drawRequest) {
        try {
            // 构建headers参数
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + key);
            // HTTP POST 请求
            HttpClientResult result = httpClientService.doPost(urlDraw, headers, null, OpenAIDrawRequest.getRequestBody(drawRequest), null);
            // Logs the whole serialised result, body included, before the status check, so failed
            // replies also appear in the info log.
            log.info("[OpenAI] drawRequest={}, 绘画请求响应: {}", drawRequest, JSONObject.toJSONString(result));
            // Works the same way as in requestChatComplete: a non-200 body is rethrown and then
            // rewrapped as a "502".
            if (result.getCode() != HttpStatus.SC_OK) {
                throw new DefaultException(result.getContent());
            }
            return JSONObject.parseObject(result.getContent(), OpenAIDrawResp.class);
        } catch (Exception e) {
            log.error("[OpenAI] drawRequest={}, 绘画请求异常: {}", drawRequest, e.getMessage(), e);
            throw new DefaultException("502", e.getMessage());
        }
    }

    /**
     * A standalone run that builds its own client and logs each raw streamed line between the
     * separators; the system property openai.url.chat points it elsewhere.
     */
    public static void main(String[] args) throws Exception {
        OpenAIChatRequest request = new OpenAIChatRequest();
        request.setModel(GPTModelEnum.GPT_3_5.getValue());
        // The enum's temperature is divided by 10.0, so a stored value of 7 would be sent as 0.7.
        request.setTemperature(ChatCreativeAbilityEnum.TEMPERATURE_1_0.getTemperature() / 10.0);
        request.setStream(true);
        request.addMessage(GPTRoleEnum.USER.getValue(), "给我一个启发");

        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        // The URL comes from a JVM system property rather than the Spring setting, since no
        // application context exists here.
        HttpPost httpPost = new HttpPost(System.getProperty("openai.url.chat", URL_CHAT));
        StringEntity entity = new StringEntity(OpenAIChatRequest.getRequestBody(request), ContentType.APPLICATION_JSON);
        httpPost.setEntity(entity);
        // Sent straight through a fresh HttpClient, bypassing HttpClientService and the header set
        // the service methods build.
        HttpResponse httpResponse = httpClient.execute(httpPost);

        InputStream inputStream = httpResponse.getEntity().getContent();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

        log.info("=========================================");

        String line;
        // Logs every raw line unchanged until the server closes the stream.
        while ((line = bufferedReader.readLine()) != null) {
            log.info(line);
        }

        log.info("=========================================");
    }
}
