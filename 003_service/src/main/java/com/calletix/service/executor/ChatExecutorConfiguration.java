/*
 * Defines the thread pool registered under the bean name chatExecutor, for asynchronous work that
 * asks for it by that name.
 */
package com.calletix.service.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * @description: 对话线程池
 **/
@Configuration
@EnableAsync
public class ChatExecutorConfiguration {
    /**
     * Up to 100 threads run tasks directly; further tasks wait in the queue, and threads beyond
     * 100 start only once the queue is full.
     */
    private static final int CORE_POOL_SIZE = 100;
    private static final int MAX_POOL_SIZE = 200;
    /**
     * With 200 threads busy and 3000 tasks queued, the next task is rejected by the abort policy
     * below, so at most 3200 tasks are held.
     */
    private static final int QUEUE_CAPACITY = 3000;
    private static final String NAME_PREFIX = "thread-chat-";

    @Bean(name = "chatExecutor")
    public Executor executor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(CORE_POOL_SIZE);
        executor.setMaxPoolSize(MAX_POOL_SIZE);
        executor.setQueueCapacity(QUEUE_CAPACITY);
        executor.setThreadNamePrefix(NAME_PREFIX);

        // reject-policy：当pool已经达到max size的时候，如何处理新任务
        // ThreadPoolExecutor.CallerRunsPolicy：不在新线程中执行任务，而是由调用者所在的线程来执行
        // ThreadPoolExecutor.AbortPolicy：拒绝新任务并抛出RejectedExecutionException
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // This builds the pool from the settings above, so they must all be set before this call.
        executor.initialize();
        return executor;
    }
}
