/*
 * Builds a Spring JdbcTemplate for a MySQL database from the URL, username and password held in a
 * JdbcConfig: getJdbcTemplateCache calls getJdbcTemplate, which wraps the data source made by
 * getDataSource.
 */
package com.calnelor.sec.vibranium.service.jdbc;

import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class JdbcUtil {

    /**
     * A DriverManagerDataSource opens a fresh JDBC connection on each request rather than pooling
     * them, and the driver class name is fixed, so every config is treated as MySQL.
     */
    private static DriverManagerDataSource getDataSource(JdbcConfig jdbcConfig){
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName("com.mysql.jdbc.Driver");
        dataSource.setUrl(jdbcConfig.getUrl());
        dataSource.setUsername(jdbcConfig.getUsername());
        dataSource.setPassword(jdbcConfig.getPassword());
        return dataSource;
    }

    public static JdbcTemplate getJdbcTemplateCache(JdbcConfig jdbcConfig ){
        Map<String,JdbcTemplate> map = new HashMap<>();
        JdbcTemplate cachedJdbcTemplate = map.getOrDefault(jdbcConfig.getUrl(),null);
        if(cachedJdbcTemplate!=null){
            return cachedJdbcTemplate;
        }
        JdbcTemplate jdbcTemplate = getJdbcTemplate(jdbcConfig);
        map.put(jdbcConfig.getUrl(),jdbcTemplate);
        return jdbcTemplate;
    }

    private static JdbcTemplate getJdbcTemplate(JdbcConfig jdbcConfig){
        DriverManagerDataSource dataSource = getDataSource(jdbcConfig);
        return new JdbcTemplate(dataSource);
    }
}
