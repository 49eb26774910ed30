/*
 * Registers a Spring thread pool as the dataShadowExecutor bean and enables async method support;
 * tasks beyond its threads and queue fail with an exception.
 */
package com.calletix.service.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class DataShadowExecutorConfiguration {

    private static final int CORE_POOL_SIZE = 10;
    /**
     * Core threads take tasks first, then the queue fills, and only then do extra threads start;
     * with 20 running and 300 queued, the 321st task is rejected.
     */
    private static final int MAX_POOL_SIZE = 20;
    private static final int QUEUE_CAPACITY = 300;
    private static final String NAME_PREFIX = "thread-dataShadow-";

    @Bean(name = "dataShadowExecutor")
    public Executor executor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(CORE_POOL_SIZE);
        executor.setMaxPoolSize(MAX_POOL_SIZE);
        executor.setQueueCapacity(QUEUE_CAPACITY);
        executor.setThreadNamePrefix(NAME_PREFIX);
        // 直接抛出异常，进行熔断
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // Builds the underlying pool from the settings above.
        executor.initialize();
        return executor;
    }
}
