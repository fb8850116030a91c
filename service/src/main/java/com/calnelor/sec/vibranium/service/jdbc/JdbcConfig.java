/*
 * Holds the connection URL and credentials for a source database.
 */
package com.calnelor.sec.vibranium.service.jdbc;

import lombok.Data;

/**
 * 源库连接信息
 */
@Data
public class JdbcConfig {
    private String url;
    private String username;
    private String password;
}
