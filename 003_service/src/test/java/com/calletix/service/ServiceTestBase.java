package com.calletix.service;

import com.calletix.stubs.Stubs;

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
            return new Stubs(0, 0, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) {
        String model = "http://127.0.0.1:" + STUBS.languageModel.getAddress().getPort() + "/v1/";
        registry.add("openai.url.chat", () -> model + "chat/completions");
        registry.add("openai.url.draw", () -> model + "images/generations");
        registry.add("oss.endpoint", () -> "http://127.0.0.1:" + STUBS.objectStore.getAddress().getPort());
        registry.add("xunfei.url", () -> "http://127.0.0.1:" + STUBS.dictation.getPort() + "/v2/iat");
    }
}
