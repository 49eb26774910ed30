package com.calletix.service.transfer;

import com.calletix.service.redis.RedisManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 限制服务
 */
@Component
public class LimitService {

    private static final Logger log = LoggerFactory.getLogger(LimitService.class);

    private static final String USER_LOCK = "User:Lock:";
    private static final String USER_LIMIT_SECOND = "User:Limit:second";
    private static final String USER_LIMIT_MINUTE = "User:Limit:minute";
    private static final String USER_LIMIT_MINUTE_10 = "User:Limit:minute10";

    @Autowired
    private RedisManager redisManager;

    /**
     * 锁
     * 限制用户对接口的并发请求
     * 限制时长1分钟
     * @param key 键
     * @return true=未锁定 false=已锁定
     */
    public boolean lock(String key) {
        // A blank key is never locked.
        if (StringUtils.isBlank(key)) return true;
        String lockTime = redisManager.get(USER_LOCK + key);
        // The value is the lock time in epoch millis. A non-numeric value is ignored here.
        if (!StringUtils.isBlank(lockTime) && lockTime.matches("[0-9]+")) {
            // Locked while the stored time is at most 60000 ms old, even if the key has not yet
            // expired.
            if (System.currentTimeMillis() - Long.parseLong(lockTime) <= 60 * 1000) return false;
        }
        // Stores the time that the age check above compares against, only if no other request
        // took the lock since the read above.
        return redisManager.lock(USER_LOCK + key, 60 * 1000L);
    }

    /**
     * 解锁
     * @param key 键
     */
    public void unlock(String key) {
        // Deletes the lock whoever took it.
        if (StringUtils.isBlank(key)) return;
        redisManager.del(USER_LOCK + key);
    }

    /**
     * 锁定对话
     * @param openId 用户OpenId
     * @param chatId 对话ID
     * @return true=未锁定 false=已锁定
     */
    public boolean lockChat(String openId, Long chatId) {
        // The key is "openId:chatId". A null chatId gives "openId:null", which still locks.
        return lock(openId + ":" + chatId);
    }

    /**
     * 解锁对话
     * @param openId 用户OpenId
     * @param chatId 对话ID
     */
    public void unlockChat(String openId, Long chatId) {
        unlock(openId + ":" + chatId);
    }

    /**
     * 设置访问限制
     * @param openId 用户OpenId
     */
    public void setLimit(String openId) {
        if (StringUtils.isBlank(openId)) return;
        // The short key is rewritten on every call, so any request within its lifetime is limited.
        redisManager.set(USER_LIMIT_SECOND + openId, "1", 5);
        // Minute windows start at the first request and are not extended by later calls.
        if(!redisManager.exists(USER_LIMIT_MINUTE + openId)) {
            redisManager.set(USER_LIMIT_MINUTE + openId, "1", 60);
        }
        if(!redisManager.exists(USER_LIMIT_MINUTE_10 + openId)) {
            redisManager.set(USER_LIMIT_MINUTE_10 + openId, "1", 600);
        }
    }

    /**
     * 判定是否访问超出限制
     * @param openId 用户OpenId
     * @return true=超出限制 false=未超出
     */
    public boolean isLimit(String openId) {
        if (StringUtils.isBlank(openId)) return false;
        // Counters below are incremented on every check, including requests already limited.
        boolean isLimit = redisManager.exists(USER_LIMIT_SECOND + openId);

        // A missing counter starts from 0 and opens its window. A non-numeric value makes incr
        // throw.
        long count = redisManager.incr(USER_LIMIT_MINUTE + openId);
        if (count == 1) redisManager.expire(USER_LIMIT_MINUTE + openId, 60);
        // The sixth check within the minute window is limited.
        if (count > 5) isLimit = true;

        count = redisManager.incr(USER_LIMIT_MINUTE_10 + openId);
        if (count == 1) redisManager.expire(USER_LIMIT_MINUTE_10 + openId, 600);
        // The twenty-first check within the ten-minute window is limited.
        if (count > 20) isLimit = true;

        return isLimit;
    }
}
