/*
 * Streams one audio input to a speech-dictation websocket and hands the recognised text to a
 * callback. The caller signs the endpoint with getAuthUrl and opens the socket with this listener.
 * onOpen then starts a thread that sends the audio in JSON frames. onMessage appends the words of
 * each partial result to the shared text builder. When the server's final status arrives, or on an
 * error or connection failure, the callback receives a Result. Because text is never reset, each
 * dictation needs its own listener.
 */
package com.calletix.service.transfer.xunfei;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calletix.service.service.ICallBack;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.AllArgsConstructor;
import lombok.Data;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 语音听写（流式）websocket：连接后按帧发送音频，最后一帧后把识别出的文本交给回调
 */
public class SoundDictationWebSocketListener extends WebSocketListener {

    private static final Logger log = LoggerFactory.getLogger(SoundDictationWebSocketListener.class);

    /**
     * One frame is 40 ms of 16 kHz 16-bit mono audio.
     */
    private static final int FRAME_SIZE = 1280;
    /**
     * These values go into data.status of each outgoing frame. The server uses 2 in its own
     * data.status to mark the final result.
     */
    private static final int STATUS_FIRST_FRAME = 0;
    private static final int STATUS_CONTINUE_FRAME = 1;
    private static final int STATUS_LAST_FRAME = 2;

    /**
     * appId is sent in the first frame, while apiKey and apiSecret are used only to sign the URL.
     */
    private final String appId;
    private final String apiSecret;
    private final String apiKey;
    /**
     * The sending thread consumes and closes this stream.
     */
    private final InputStream input;
    private final ICallBack<Result> callBack;
    private final StringBuilder text = new StringBuilder();

    public SoundDictationWebSocketListener(String appId, String apiSecret, String apiKey, InputStream input,
                                           ICallBack<Result> callBack) {
        this.appId = appId;
        this.apiSecret = apiSecret;
        this.apiKey = apiKey;
        this.input = input;
        this.callBack = callBack;
    }

    /**
     * Signs "host", "date" and the request line with HMAC-SHA256 and returns url with the
     * authorization, date and host query parameters.
     */
    public String getAuthUrl(String url) throws Exception {
        URL target = new URL(url);
        // The date uses English day and month names in GMT. It is both signed and sent, so the two
        // copies match.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        // For the path /v2/iat the last line reads "GET /v2/iat HTTP/1.1"; any query string in url
        // is not part of the signed text.
        String signatureOrigin = "host: " + target.getHost() + "\n"
                + "date: " + date + "\n"
                + "GET " + target.getPath() + " HTTP/1.1";
        Mac mac = Mac.getInstance("hmacsha256");
        mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "hmacsha256"));
        // The signature is the Base64 of the raw HMAC bytes.
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(signatureOrigin.getBytes(StandardCharsets.UTF_8)));
        String authorizationOrigin = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",
                apiKey, "hmac-sha256", "host date request-line", signature);
        // The authorization parameter is the whole description string, Base64 encoded.
        String authorization = Base64.getEncoder().encodeToString(authorizationOrigin.getBytes(StandardCharsets.UTF_8));
        // URL encoding is needed because Base64 can contain +, / and =, and the date contains
        // spaces and commas.
        return url + "?authorization=" + URLEncoder.encode(authorization, StandardCharsets.UTF_8)
                + "&date=" + URLEncoder.encode(date, StandardCharsets.UTF_8)
                + "&host=" + URLEncoder.encode(target.getHost(), StandardCharsets.UTF_8);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // Sending runs on its own thread so that onOpen returns at once and replies can be handled
        // while audio is still going out.
        new Thread(() -> send(webSocket), "thread-dictation").start();
    }

    private void send(WebSocket webSocket) {
        byte[] buffer = new byte[FRAME_SIZE];
        int status = STATUS_FIRST_FRAME;
        try (InputStream audio = input) {
            int length;
            // read may return fewer than FRAME_SIZE bytes; copyOf trims the frame to the bytes
            // actually read, so the last chunk is not padded with stale data.
            while ((length = audio.read(buffer)) != -1) {
                webSocket.send(frame(status, Arrays.copyOf(buffer, length)).toJSONString());
                status = STATUS_CONTINUE_FRAME;
            }
            // An empty frame with status 2 tells the server that the audio has ended. With an
            // empty input this is the only frame sent.
            webSocket.send(frame(STATUS_LAST_FRAME, new byte[0]).toJSONString());
        } catch (Exception e) {
            log.error("[语音听写] 音频发送异常: {}", e.getMessage(), e);
            // On a read or send error the socket is closed normally (code 1000) and the callback
            // receives the exception message.
            webSocket.close(1000, "");
            callBack.handle(new Result(false, e.getMessage()));
        }
    }

    private JSONObject frame(int status, byte[] audio) {
        JSONObject data = new JSONObject();
        data.put("status", status);
        data.put("format", "audio/L16;rate=16000");
        data.put("encoding", "raw");
        data.put("audio", Base64.getEncoder().encodeToString(audio));
        JSONObject frame = new JSONObject();
        // Only the first frame carries app_id and the recognition parameters; later frames carry
        // just data.
        if (status == STATUS_FIRST_FRAME) {
            JSONObject common = new JSONObject();
            common.put("app_id", appId);
            JSONObject business = new JSONObject();
            business.put("language", "zh_cn");
            business.put("domain", "iat");
            business.put("accent", "mandarin");
            frame.put("common", common);
            frame.put("business", business);
        }
        frame.put("data", data);
        return frame;
    }

    /**
     * Appends each result's words; a non-zero code ends with the service's message as an error.
     */
    @Override
    public void onMessage(WebSocket webSocket, String message) {
        JSONObject response = JSONObject.parseObject(message);
        // A non-zero code ends the session with the server's message as the error.
        if (response.getIntValue("code") != 0) {
            log.error("[语音听写] sid={}, 识别错误: {}", response.getString("sid"), message);
            webSocket.close(1000, "");
            callBack.handle(new Result(false, response.getString("message")));
            return;
        }
        JSONObject data = response.getJSONObject("data");
        // A message without data adds no text and does not end the session.
        if (null == data) {
            return;
        }
        JSONObject result = data.getJSONObject("result");
        if (null != result) {
            JSONArray ws = result.getJSONArray("ws");
            // Only the first candidate of each word is kept. For example,
            // ws=[{cw:[{w:"你"}]},{cw:[{w:"好"}]}] appends "你好".
            for (int i = 0; null != ws && i < ws.size(); i++) {
                text.append(ws.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
            }
        }
        // Status 2 on the server's data marks the last result, so the accumulated text is
        // delivered and the socket closed.
        if (data.getIntValue("status") == STATUS_LAST_FRAME) {
            webSocket.close(1000, "");
            callBack.handle(new Result(true, text.toString()));
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        log.error("[语音听写] 连接异常: {}", t.getMessage(), t);
        // Only the callback is told here; nothing is closed, because the connection has already
        // failed.
        callBack.handle(new Result(false, t.getMessage()));
    }

    /**
     * isResult says whether data is the recognised text (true) or an error message (false).
     */
    @Data
    @AllArgsConstructor
    public static class Result {

        private boolean result;

        private Object data;
    }
}
