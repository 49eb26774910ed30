/*
 * Declares the Redis cache operations the service layer relies on. These cover string, hash, list
 * and set commands, key expiry, counters and a lock. Expiry presets are shared as constants.
 */
package com.calletix.service.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RedisManager {

    /**
     * The presets are in seconds: 300 is five minutes, 3600 is one hour, 86400 is one day and
     * 604800 is seven days.
     */
    int DEFAULT_EXPIRE = 300;
    int TEN_MINUTES_EXPIRE = 600;
    int THIRTY_MINUTES_EXPIRE = 1800;
    int ONE_HOUR_EXPIRE = 3600;
    int ONE_DAY_EXPIRE = 86400;
    int HOT_DATA_EXPIRE = 604800;

    /**
     * Takes seconds, the same unit as the constants above.
     */
    boolean expire(String key, int seconds);

    // =========================String==========================

    String set(String key, String value);

    /**
     * The expire argument is in seconds, so a constant such as ONE_HOUR_EXPIRE can be passed
     * directly.
     */
    String set(String key, String value, int expire);

    String get(String key);

    // =========================Hash==========================

    void setMap(String key, Map<String, String> map);

    /**
     * Same seconds unit as the String overload with an expire argument.
     */
    void setMap(String key, Map<String, String> map, int expire);

    /**
     * The varargs names the hash fields to read and returns their values as a list, while the
     * one-argument overload returns the whole hash.
     */
    List<String> getMap(String key, String... args);

    Map<String, String> getMap(String key);

    <T> T setObject(String key, T t);

    <T> T setObject(String key, T t, int expire);

    <T> T getObject(String key, Class<T> clazz);

    // =========================List==========================

    <T> List<T> setList(String key, List<T> list);

    <T> List<T> setList(String key, List<T> list, int expire);

    <T> List<T> getList(String key);

    // =========================key==========================

    Boolean del(String key);

    Long hdel(String key, String field);

    // 获取list长度
    Long llen(String key);

    <T> Long lpush(String key, T data);

    <T> T rpop(String key, Class<T> clazz);

    Long sadd(String key, String value);

    <T> Long rpush(String key, T value);

    <T> List<T> lrange(String key, long start, long end);

    void ltrim(String key, long start, long end);

    String hget(String key, String field);

    void hset(String key, String field, String value);

    Set<String> smembers(String key);

    boolean exists(String key);

    boolean hexists(String key, String field);

    Long hlen(String key);

    String lindex(String key, Long i);

    /**
     * Callers hold the key until they call unLock on the same key, so each successful lock needs a
     * matching unLock.
     */
    boolean lock(String key, long timeOut);

    boolean lock(String key, long timeOut, int deadline);

    boolean unLock(String key);

    <T> List<T> getList(String key, int start, int end);

    String lpop(String key);

    Long incrBy(String key, long count);

    Long incr(String key);

}
