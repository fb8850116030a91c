/*
 * Wraps a single process-wide Redis cluster client, built once in a static initializer from a
 * semicolon-separated host list and a pooled connection config. The get and set methods forward to
 * that client and rethrow connection failures unchanged. set writes a key only when it is absent
 * and gives it a fixed expiry.
 */
package com.calnelor.sec.vibranium.service.component;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

@Component
@SuppressWarnings("all")
public class RedisClusterClient {

    /**
     * Static, so every instance and the static main share the one client created in the static
     * block.
     */
    private static JedisCluster jedisCluster = null;          // Redis集群客户端

    private static String redisHosts = "127.0.0.1:6379;127.0.0.1:6380;127.0.0.1:6381;127.0.0.1:6382;127.0.0.1:6383;127.0.0.1:6384";
    private static String password = "";                  // 密码

    private final static int CONNECT_TIMEOUT = 1000;          // 连接超时时间(ms)
    private final static int SO_TIMEOUT = 1000;               // 通信超时时间(ms)
    private final static int MAX_ATTEMPTS = 5;                // 连接尝试最大次数

    private final static int MAX_IDLE = 200;                  // 连接池最大空闲连接数
    private final static int MAX_TOTAL = 400;                 // 连接池最大总连接数
    private final static int MIN_IDLE = 200;                  // 连接池最小空闲连接数


    /**
     * In seconds: 60*60*24*30*3 = 7,776,000, about 90 days; the product is computed in int and
     * fits before widening to long.
     */
    private final static long EXPIRED_TIME =60*60*24*30*3; //过期时间


    static {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxIdle(MAX_IDLE);
        poolConfig.setMaxTotal(MAX_TOTAL);
        poolConfig.setMinIdle(MIN_IDLE);
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(true);

        // Splitting on ';' yields one host:port entry each, and the HashSet drops duplicates, so
        // node order follows hash order rather than the order in the string.
        Set<String> hosts = new HashSet<String>(Arrays.asList(redisHosts.split(";")));
        Set<HostAndPort> nodes = new LinkedHashSet<HostAndPort>();
        for(String hs : hosts) {
            // An entry without ':' or with a non-numeric port throws during class initialization,
            // which leaves the class unusable.
            HostAndPort hostAndPort = new HostAndPort(hs.split(":")[0], Integer.parseInt(hs.split(":")[1]));
            nodes.add(hostAndPort);
        }
        jedisCluster = new JedisCluster(nodes, CONNECT_TIMEOUT, SO_TIMEOUT,
                MAX_ATTEMPTS, poolConfig);
    }

    /**
     *  通过 key 获取 String value
     *  @param key
     *
     *  */
    public String  get(String key) throws JedisConnectionException {
        String value = null;
        try {
            value = jedisCluster.get(key);
        } catch (JedisConnectionException e) {
            throw e;
        }
        return value;
    }

    /**
     * 通过 key-value 对 存入 Redis中
     * @param key
     * @param  value
     *
     * */
    public String set(String key, String value) throws JedisConnectionException {
        try {
            // NX stores the value only when the key is absent and EX expires it after EXPIRED_TIME
            // seconds, so an existing value is neither overwritten nor given a fresh expiry.
            return jedisCluster.set(key, value, "NX", "EX", EXPIRED_TIME);
        } catch (JedisConnectionException e) {
            throw e;
        }
    }

    /**
     * Prints the expiry, writes a key through the raw client without NX or expiry, then reads it
     * back.
     */
    public static void main(String[] args) {
        System.out.println(EXPIRED_TIME);
        jedisCluster.set("中国","li");
        System.out.println(jedisCluster.get("中国"));

    }
}
