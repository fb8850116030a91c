/*
 * Describes a table in another database whose listed columns are replaced by mask codes, with rows
 * identified by the unionKey column.
 */
package com.calnelor.sec.vibranium.request;

import java.util.Map;

import lombok.Data;

/**
 * 加密源库历史数据
 */
@Data
public class EncryptOldDateRequestDTO {
    private String url;
    private String username;
    private String password;
    private String tableName;
    //主键列名
    private String unionKey;
    private String appId;
    //列名 -> 加密类型名称, 如 MOBILE_PHONE
    private Map<String, String> columnInfos;
}
