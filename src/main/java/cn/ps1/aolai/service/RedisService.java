/*
 * Wraps a Jedis pool with string and hash operations. Each call borrows a connection and hands it
 * back through try-with-resources. The pool is built when the instance is constructed, from its
 * own ConfService.
 */
package cn.ps1.aolai.service;

import java.util.Map;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.SetParams;

/**
 * Redis缓存，主机与端口取自配置redis.host、redis.port
 */
@Service
public class RedisService {

    private ConfService confSvc = new ConfService();
    /**
     * redis.port must hold an integer, or construction fails with NumberFormatException.
     */
    private JedisPool pool = new JedisPool(confSvc.getConf("redis.host"),
            Integer.parseInt(confSvc.getConf("redis.port")));

    public String get(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.get(key);
        }
    }

    public void set(String key, String val, int seconds) {
        try (Jedis jedis = pool.getResource()) {
            jedis.setex(key, seconds, val);
        }
    }

    // 保留键的剩余有效期
    public void set(String key, String val) {
        try (Jedis jedis = pool.getResource()) {
            jedis.set(key, val, SetParams.setParams().keepTtl());
        }
    }

    // 哈希不存在时返回null
    public Map<String, String> hmget(String key) {
        try (Jedis jedis = pool.getResource()) {
            Map<String, String> map = jedis.hgetAll(key);
            return map.isEmpty() ? null : map;
        }
    }

    public void hmset(String key, Map<String, String> map, int seconds) {
        try (Jedis jedis = pool.getResource()) {
            jedis.hset(key, map);
            // Expiry is set after the fields are written and is reset to seconds on every call,
            // even when only some fields change.
            jedis.expire(key, seconds);
        }
    }

    public void del(String key) {
        try (Jedis jedis = pool.getResource()) {
            jedis.del(key);
        }
    }
}
