/*
 * Charges the user one unit, streams the audio to a speech-dictation websocket and returns the
 * recognised text. The websocket listener reports back on another thread through a callback that
 * fills two shared AtomicReference slots, one for text and one for an error. The calling thread
 * polls those slots until one is set or five seconds pass. Any exception thrown here rolls back
 * the transaction.
 */
package com.calletix.service.service.impl;

import com.calletix.model.dto.UserDTO;
import com.calletix.model.exp.DefaultException;
import com.calletix.service.service.AccountService;
import com.calletix.service.service.SoundService;
import com.calletix.service.service.UserService;
import com.calletix.service.transfer.xunfei.SoundDictationWebSocketListener;

import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SoundServiceImpl implements SoundService {

    private static final Logger log = LoggerFactory.getLogger(SoundServiceImpl.class);

    /**
     * 应用ID
     */
    public static final String APP_ID = "YOUR_APP_ID";

    /**
     * 秘钥
     */
    public static final String API_SECRET = "YOUR_API_SECRET";

    /**
     * 秘钥
     */
    public static final String API_KEY = "YOUR_API_KEY";

    /**
     * 超时时间为5s
     */
    private static final long TIME_OUT = 5000L;

    /**
     * The https default is rewritten to wss before connecting, so either http or https URLs may be
     * configured.
     */
    @Value("${xunfei.url:https://iat-api.xfyun.cn/v2/iat}")
    private String dictationUrl;

    /**
     * The settings xunfei.api-secret and xunfei.api-key hold the real keys; the constants above
     * are only their defaults.
     */
    @Value("${xunfei.api-secret:" + API_SECRET + "}")
    private String apiSecret;

    @Value("${xunfei.api-key:" + API_KEY + "}")
    private String apiKey;

    @Autowired
    private UserService userService;

    @Autowired
    private AccountService accountService;

    /**
     * rollbackFor = Exception.class makes checked exceptions roll back as well as runtime ones.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String soundDictation(String openId, FileInputStream input) {
        UserDTO user = userService.getUserInfo(openId);

        // The balance is checked for the same amount of 1 that is charged next, so the charge is
        // only attempted when it can be covered.
        if (accountService.isArrears(user.getId(), 1L)) {
            throw new DefaultException("501", "余额不足");
        }

        boolean consumptionResult = accountService.consumption(user.getId(), 1L, "语音识别");
        log.info("[科大讯飞] userId={}, 语音识别费用扣除, 添加账单: {}", user.getId(), consumptionResult);

        long beginTime = System.currentTimeMillis();

        //构建鉴权url
        AtomicReference<String> content = new AtomicReference<>();
        // A failure reported on the websocket's thread is handed to this one through error.
        AtomicReference<String> error = new AtomicReference<>();
        try {
            // The callback runs on the OkHttp websocket thread. A failed result stores its data as
            // the error message, and a successful one stores trimmed text.
            SoundDictationWebSocketListener xunfei = new SoundDictationWebSocketListener(APP_ID, apiSecret, apiKey, input, result -> {
                if (!result.isResult()) {
                    error.set((String) result.getData());
                    return;
                }
                content.set(((String) result.getData()).trim());
            });
            String authUrl = xunfei.getAuthUrl(dictationUrl);
            String url = authUrl.replace("http://", "ws://").replace("https://", "wss://");
            Request request = new Request.Builder().url(url).build();
            OkHttpClient client = new OkHttpClient.Builder().build();
            // newWebSocket returns at once and the exchange runs asynchronously, hence the polling
            // below.
            client.newWebSocket(request,xunfei);
        } catch (Exception e) {
            log.error("[科大讯飞] 语音识别异常: {}", e.getMessage(), e);
            throw new DefaultException("对不起, 小燕子没听太清楚");
        }

        // Checks every 300 ms. beginTime is taken before the connection is built, so setup time
        // also counts toward the 5000 ms limit.
        while (StringUtils.isBlank(content.get()) && null == error.get() && (System.currentTimeMillis() - beginTime) < TIME_OUT) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
                // Restores the interrupt flag and stops waiting. The checks below then decide the
                // outcome.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // An error is checked first, so a reported failure wins even if some text also arrived.
        if (null != error.get()) {
            throw new DefaultException(error.get());
        }

        // Reached on timeout, interruption or an all-blank result.
        if (StringUtils.isBlank(content.get())) {
            throw new DefaultException("小燕子太累了, 让它休息一会吧");
        }

        return content.get();
    }
}
