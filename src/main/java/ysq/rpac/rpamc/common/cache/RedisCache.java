/*
 * Wraps one shared Jedis connection pool behind a singleton and offers list and hash operations on
 * it. Each method borrows a connection and gives it back when its try block ends, so no connection
 * is held between calls.
 */
package ysq.rpac.rpamc.common.cache;

import java.net.URI;

import kd.bos.dataentity.serialization.SerializationUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis 缓存，地址取系统参数 ysq.redis.url
 */
public class RedisCache {
    private static final RedisCache INSTANCE = new RedisCache();
    /**
     * The pool is built when the class initialises, so the ysq.redis.url system property must be
     * set before the first getInstance call; later changes to it have no effect.
     */
    private final JedisPool pool = new JedisPool(URI.create(System.getProperty("ysq.redis.url", "redis://127.0.0.1:6379")));

    private RedisCache() {
    }

    public static RedisCache getInstance() {
        return INSTANCE;
    }

    /**
     * 取出列表头部的元素，列表为空时返回 null
     */
    public <T> T pop(String key, Class<T> type) {
        try (Jedis jedis = pool.getResource()) {
            // Together with rightPush this gives first-in, first-out order, and the stored text
            // must be JSON that SerializationUtils can turn into the requested type.
            String value = jedis.lpop(key);
            return value == null ? null : SerializationUtils.fromJsonString(value, type);
        }
    }

    /**
     * 放入列表尾部
     */
    public void rightPush(String key, String value) {
        try (Jedis jedis = pool.getResource()) {
            jedis.rpush(key, value);
        }
    }

    /**
     * 列表长度
     */
    public long size(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.llen(key);
        }
    }

    /**
     * 从列表中移除所有等于 value 的元素
     */
    public void listRemove(String key, String value) {
        try (Jedis jedis = pool.getResource()) {
            // A count of zero tells Redis to remove every matching element, not a fixed number of
            // them.
            jedis.lrem(key, 0, value);
        }
    }

    /**
     * 哈希中该字段的值，没有时返回 null
     */
    public String hashGet(String key, String field) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.hget(key, field);
        }
    }
}
