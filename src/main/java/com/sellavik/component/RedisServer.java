/*
 * Wraps StringRedisTemplate so callers store and read plain string keys and values, with expiry in
 * seconds, a presence check and deletion.
 */
package com.sellavik.component;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RedisServer {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    public String get(String key) {
        return stringRedisTemplate.opsForValue().get(key);
    }

    /**
     * Stores the value for the given number of seconds.
     */
    public void set(String key, String value, long seconds) {
        stringRedisTemplate.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
    }

    public boolean exists(String key) {
        // hasKey returns a Boolean that can be null; comparing with TRUE turns null into false.
        return Boolean.TRUE.equals(stringRedisTemplate.hasKey(key));
    }

    public void delete(String key) {
        stringRedisTemplate.delete(key);
    }
}
