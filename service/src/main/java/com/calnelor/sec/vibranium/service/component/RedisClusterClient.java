/*
 * Builds one shared Redis Cluster connection at startup from the configured host list and
 * password, then offers string reads and writes through it. init runs once after property
 * injection and stores the cluster in a static field that get, set and setEx all use, so those
 * calls need init to have run first. set writes only absent keys with a 90-day expiry, while setEx
 * writes with a caller-chosen lifetime.
 */
package com.calnelor.sec.vibranium.service.component;

import com.calnelor.sec.vibranium.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

@Data
@Configuration
@Component
public class RedisClusterClient {
    /**
     * Static, so every instance shares the cluster built by the latest init; null until then.
     */
    private static JedisCluster jedisCluster = null;

    @Value("${redis.hosts}")
    private String redisHosts;

    @Value("${redis.password}")
    private String password = "";

    private static final int CONNECT_TIMEOUT = 1000;   //连接超时（毫秒）
    private static final int SO_TIMEOUT = 1000;   //响应超时（毫秒）
    private static final int MAX_ATTEMPTS = 5; //发生链接错误时尝试重连次数
    private static final int MAX_IDLE = 200; //控制一个pool最多有多少个状态为idle(空闲的)的jedis实例
    private static final int MAX_TOTAL = 400; //jedis池的最大jedis实例数
    private static final int MIN_IDLE = 200;
    /**
     * Ninety days in seconds: 90 * 24 * 60 * 60 = 7,776,000.
     */
    private static final long EXPIRED_TIME = 90L * 24 * 60 * 60;

    @PostConstruct
    public void init() {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxIdle(MAX_IDLE);
        poolConfig.setMaxTotal(MAX_TOTAL);
        poolConfig.setMinIdle(MIN_IDLE);
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(true);
        System.out.println("--------------");
        System.out.println(redisHosts);
        // Entries are separated by semicolons and the set drops repeats, so "a:7000;b:7001;a:7000"
        // yields two nodes.
        Set<String> hosts = new HashSet<String>(Arrays.asList(redisHosts.split(";")));
        Set<HostAndPort> nodes = new LinkedHashSet<HostAndPort>();
        for (String host : hosts) {
            // Each entry must be host:port; a missing colon or a non-numeric port throws here and
            // init fails.
            HostAndPort hostAndPort = new HostAndPort(host.split(":")[0], Integer.parseInt(host.split(":")[1]));
            nodes.add(hostAndPort);
        }
        // A blank password selects the constructor without authentication.
        if (StringUtil.isBlank(password)) {
            jedisCluster = new JedisCluster(nodes, CONNECT_TIMEOUT, SO_TIMEOUT, MAX_ATTEMPTS, poolConfig);
        } else {
            jedisCluster = new JedisCluster(nodes, CONNECT_TIMEOUT, SO_TIMEOUT, MAX_ATTEMPTS, password, poolConfig);
        }
    }

    public String get(String key) throws JedisConnectionException {
        try {
            return jedisCluster.get(key);
        } catch (JedisConnectionException e) {
            throw e;
        }
    }


    public String set(String key, String value) throws JedisConnectionException {
        System.out.println(redisHosts);
        try {
            // NX stores only if the key does not exist yet, and EX sets the fixed 90-day expiry in
            // seconds.
            return jedisCluster.set(key, value, "NX", "EX", EXPIRED_TIME);
        } catch (JedisConnectionException e) {
            throw e;
        }
    }

    public String setEx(String key, String value, long timeout, TimeUnit unit) throws JedisConnectionException {
        // The lifetime is converted to whole seconds and truncated, so 1500 milliseconds becomes 1
        // second.
        return jedisCluster.setex(key, (int) unit.toSeconds(timeout), value);
    }

    public static void main(String[] args) throws IOException {
        File directory = new File("");//设定为当前文件夹
        String currentPath = directory.getCanonicalPath();
        System.out.println(currentPath);
        Yaml yaml = new Yaml();
        // getResource returns null when no resource of that name is found on the classpath.
        URL url = RedisClusterClient.class.getClassLoader().getResource("..application.yml");
        System.out.println(url);
    }
}
