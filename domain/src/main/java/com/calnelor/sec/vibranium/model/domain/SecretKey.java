/*
 * Links a numeric cipher type, numbered as in MaskCodeEnum, to a key name; the id is
 * database-generated.
 */
package com.calnelor.sec.vibranium.model.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * 密钥表: 每个加密类型一个密钥名称
 */
@Data
public class SecretKey {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String keyName;
    private Integer cipherType;
}
