/*
 * Implements RedisManager over one JedisPool, built from the configured host and port and closed
 * when the bean is destroyed. Each call borrows a connection through execute. Strings are stored
 * as given, while objects and list items are written as fastjson JSON text. getObject and rpop
 * read values back into a given class; getList and lrange return fastjson's untyped values. The
 * lock is a key written only when absent, with a millisecond expiry, and unLock deletes it.
 */
package com.calletix.service.redis;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.SetParams;

/**
 * RedisManager on a Jedis pool; objects and list items are stored as fastjson JSON.
 */
@Component
public class JedisRedisManager implements RedisManager {

    private final JedisPool pool;

    public JedisRedisManager(@Value("${spring.redis.host}") String host, @Value("${spring.redis.port}") int port) {
        this.pool = new JedisPool(host, port);
    }

    @PreDestroy
    public void close() {
        pool.close();
    }

    private <R> R execute(Function<Jedis, R> action) {
        // Try-with-resources closes the pooled Jedis, which returns it to the pool even when the
        // command throws, so the action must finish all its work inside this call.
        try (Jedis jedis = pool.getResource()) {
            return action.apply(jedis);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(String value) {
        // JSON.parse builds fastjson's own values (JSONObject, JSONArray, strings, numbers), not a
        // chosen class. The cast to T is unchecked, so a mismatch shows up only where the caller
        // uses the value. Missing data gives null.
        return null == value ? null : (T) JSON.parse(value);
    }

    private static <T> List<T> parseAll(List<String> values) {
        return values.stream().map(JedisRedisManager::<T>parse).collect(Collectors.toList());
    }

    @Override
    public boolean expire(String key, int seconds) {
        // Redis replies 1 when the timeout was set and 0 when the key does not exist, so false
        // means there is no such key.
        return execute(jedis -> jedis.expire(key, seconds)) == 1;
    }

    @Override
    public String set(String key, String value) {
        // KEEPTTL keeps any timeout already on the key, where a plain SET would clear it; the
        // server must support this option.
        return execute(jedis -> jedis.set(key, value, SetParams.setParams().keepttl()));
    }

    @Override
    public String set(String key, String value, int expire) {
        // SETEX writes the value and its timeout in seconds in one command; note the order: key,
        // seconds, value.
        return execute(jedis -> jedis.setex(key, expire, value));
    }

    @Override
    public String get(String key) {
        return execute(jedis -> jedis.get(key));
    }

    @Override
    public void setMap(String key, Map<String, String> map) {
        execute(jedis -> jedis.hset(key, map));
    }

    @Override
    public void setMap(String key, Map<String, String> map, int expire) {
        // HSET and EXPIRE go as two commands, so the hash briefly exists with no timeout. The
        // timeout covers the whole hash and restarts on every call.
        setMap(key, map);
        expire(key, expire);
    }

    @Override
    public List<String> getMap(String key, String... args) {
        // HMGET returns one entry per field asked for, in the same order, with null for a missing
        // field.
        return execute(jedis -> jedis.hmget(key, args));
    }

    @Override
    public Map<String, String> getMap(String key) {
        return execute(jedis -> jedis.hgetAll(key));
    }

    @Override
    public <T> T setObject(String key, T t) {
        set(key, JSON.toJSONString(t));
        return t;
    }

    @Override
    public <T> T setObject(String key, T t, int expire) {
        set(key, JSON.toJSONString(t), expire);
        return t;
    }

    @Override
    public <T> T getObject(String key, Class<T> clazz) {
        // A missing key makes get return null, and fastjson's parseObject turns null text into
        // null.
        return JSON.parseObject(get(key), clazz);
    }

    @Override
    public <T> List<T> setList(String key, List<T> list) {
        set(key, JSON.toJSONString(list));
        return list;
    }

    @Override
    public <T> List<T> setList(String key, List<T> list, int expire) {
        set(key, JSON.toJSONString(list), expire);
        return list;
    }

    @Override
    public <T> List<T> getList(String key) {
        // No target class is given, so stored objects come back as JSONObject rather than their
        // own type.
        return parse(get(key));
    }

    @Override
    public Boolean del(String key) {
        // DEL returns the number of keys removed, so true means the key existed.
        return execute(jedis -> jedis.del(key)) > 0;
    }

    @Override
    public Long hdel(String key, String field) {
        return execute(jedis -> jedis.hdel(key, field));
    }

    @Override
    public Long llen(String key) {
        return execute(jedis -> jedis.llen(key));
    }

    @Override
    public <T> Long lpush(String key, T data) {
        return execute(jedis -> jedis.lpush(key, JSON.toJSONString(data)));
    }

    @Override
    public <T> T rpop(String key, Class<T> clazz) {
        // RPOP takes from the tail; with lpush adding at the head, the list serves items oldest
        // first. An empty or missing list gives null.
        return JSON.parseObject(execute(jedis -> jedis.rpop(key)), clazz);
    }

    @Override
    public Long sadd(String key, String value) {
        return execute(jedis -> jedis.sadd(key, value));
    }

    @Override
    public <T> Long rpush(String key, T value) {
        return execute(jedis -> jedis.rpush(key, JSON.toJSONString(value)));
    }

    @Override
    public <T> List<T> lrange(String key, long start, long end) {
        // Start and end are inclusive and negative indexes count from the tail, so 0 and -1 read
        // the whole list; each item is parsed separately.
        return parseAll(execute(jedis -> jedis.lrange(key, start, end)));
    }

    @Override
    public void ltrim(String key, long start, long end) {
        // Keeps only the items from start to end inclusive; for example, 0 and 99 keep the first
        // 100.
        execute(jedis -> jedis.ltrim(key, start, end));
    }

    @Override
    public String hget(String key, String field) {
        return execute(jedis -> jedis.hget(key, field));
    }

    @Override
    public void hset(String key, String field, String value) {
        execute(jedis -> jedis.hset(key, field, value));
    }

    @Override
    public Set<String> smembers(String key) {
        return execute(jedis -> jedis.smembers(key));
    }

    @Override
    public boolean exists(String key) {
        return execute(jedis -> jedis.exists(key));
    }

    @Override
    public boolean hexists(String key, String field) {
        return execute(jedis -> jedis.hexists(key, field));
    }

    @Override
    public Long hlen(String key) {
        return execute(jedis -> jedis.hlen(key));
    }

    @Override
    public String lindex(String key, Long i) {
        // Returns the raw stored text, so an item written by lpush or rpush is still JSON.
        return execute(jedis -> jedis.lindex(key, i));
    }

    /**
     * One attempt: takes the key for timeOut milliseconds if nobody holds it, with the time taken
     * in epoch millis as its value.
     */
    @Override
    public boolean lock(String key, long timeOut) {
        // NX makes the write fail when the key exists, and PX sets the expiry in milliseconds. SET
        // replies "OK" only when it wrote; otherwise it returns null, which equals() handles.
        return "OK".equals(execute(jedis -> jedis.set(key, "" + System.currentTimeMillis(), SetParams.setParams().nx().px(timeOut))));
    }

    /**
     * Retries every 100 ms until deadline seconds have passed.
     */
    @Override
    public boolean lock(String key, long timeOut, int deadline) {
        // The deadline is in seconds and timeOut in milliseconds. With deadline 3, the loop tries
        // about thirty times, 100 ms apart, before returning false; the 1000L keeps the product a
        // long.
        long end = System.currentTimeMillis() + deadline * 1000L;
        while (!lock(key, timeOut)) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so the caller can still see it, and gives up
                // without the lock.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean unLock(String key) {
        // Deletes the key whatever its value, returning true only if the key still existed.
        return del(key);
    }

    @Override
    public <T> List<T> getList(String key, int start, int end) {
        // Reads a Redis list through lrange, unlike getList(key), which reads a single JSON
        // string.
        return lrange(key, start, end);
    }

    @Override
    public String lpop(String key) {
        // Returns the raw head item, not a parsed one as rpop does.
        return execute(jedis -> jedis.lpop(key));
    }

    @Override
    public Long incrBy(String key, long count) {
        // INCRBY treats a missing key as 0, so the first call returns count itself.
        return execute(jedis -> jedis.incrBy(key, count));
    }

    @Override
    public Long incr(String key) {
        return execute(jedis -> jedis.incr(key));
    }
}
