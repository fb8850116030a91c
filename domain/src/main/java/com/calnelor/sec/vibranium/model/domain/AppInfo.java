/*
 * Application record with a database-generated id; @Data equality compares id, appId and appName
 * together.
 */
package com.calnelor.sec.vibranium.model.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * 应用信息表
 */
@Data
public class AppInfo {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String appId;
    private String appName;
}
