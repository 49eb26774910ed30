/*
 * Base for the service tests. It starts the Stubs servers once, points the application's
 * outside-service URLs at their ports, and gives subclasses the main services. It also provides
 * helpers that create funded users and poll asynchronous answers until they finish.
 */
package com.calletix.service;

import com.calletix.model.controller.response.ChatContentResp;
import com.calletix.model.dto.WechatUserDTO;
import com.calletix.service.redis.RedisManager;
import com.calletix.service.service.AccountService;
import com.calletix.service.service.ChatChatService;
import com.calletix.service.service.ChatService;
import com.calletix.service.service.UserService;
import com.calletix.stubs.Stubs;
import com.calletix.util.GuidUtil;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The real program on MariaDB (database calletix_test, made by .ci/run from the schema) and Redis,
 * with the outside services' stand-ins started in-process on free ports.
 */
@SpringBootTest(classes = ServiceApplication.class, properties = "db.name=calletix_test")
public abstract class ServiceTestBase {

    protected static final Stubs STUBS = start();

    private static Stubs start() {
        try {
            // Port 0 lets the system choose a free port for each server.
            return new Stubs(0, 0, 0);
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so failure surfaces as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected UserService userService;
    @Autowired
    protected AccountService accountService;
    @Autowired
    protected ChatService chatService;
    @Autowired
    protected ChatChatService chatChatService;
    @Autowired
    protected RedisManager redisManager;

    /**
     * Signs a new user in and gives it balance (in hundredths of a yuan); returns its openId.
     */
    protected String newUser(long balance) {
        WechatUserDTO wechatUser = new WechatUserDTO();
        // A UUID in the openId gives every test its own user, so balances and chats never carry
        // over between tests.
        wechatUser.setOpenId("test-" + GuidUtil.getUUID());
        wechatUser.setNickname("测试");
        userService.wechatLogin(wechatUser);
        // The recharge comes after login because the user id exists only once wechatLogin has
        // created the user.
        accountService.recharge(userId(wechatUser.getOpenId()), balance, null);
        return wechatUser.getOpenId();
    }

    protected long userId(String openId) {
        return userService.getUserInfo(openId).getId();
    }

    /**
     * Polls every 100 ms for up to 30 seconds. The last value is returned even if it never met the
     * condition, so the caller's assertion shows what was seen.
     */
    protected static <T> T await(Supplier<T> supplier, Predicate<T> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        T value = supplier.get();
        while (!done.test(value) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            value = supplier.get();
        }
        return value;
    }

    /**
     * Polls the answer as a client does until it is finished and the chat's lock is released.
     */
    protected ChatContentResp awaitAnswer(String openId, ChatContentResp answer) throws InterruptedException {
        // The response carries its ids as strings.
        long chatId = Long.parseLong(answer.getChatId());
        return await(() -> chatService.getChatContent(openId, chatId, Long.parseLong(answer.getChatContentId())),
                resp -> resp.getStatus() != 0 && !redisManager.exists("User:Lock:" + openId + ":" + chatId));
    }

    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) {
        // The chat and draw URLs share the language-model stub's /v1/ base.
        String model = "http://127.0.0.1:" + STUBS.languageModel.getAddress().getPort() + "/v1/";
        registry.add("openai.url.chat", () -> model + "chat/completions");
        registry.add("openai.url.draw", () -> model + "images/generations");
        registry.add("oss.endpoint", () -> "http://127.0.0.1:" + STUBS.objectStore.getAddress().getPort());
        // Dictation is pointed at the dictation stub's /v2/iat path.
        registry.add("xunfei.url", () -> "http://127.0.0.1:" + STUBS.dictation.getPort() + "/v2/iat");
    }
}
