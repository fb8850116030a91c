/*
 * One stored encryption result, found by its mask code. It keeps the ciphertext, key name, numeric
 * cipher type and creation time; no field holds the plaintext. The builder and both constructors
 * allow rows to be built directly.
 */
package com.calnelor.sec.vibranium.model.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * 加密字段表
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CipherField {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String maskCode;
    private String cipherText;
    private String keyName;
    private Integer cipherType;
    private Date createTime;
}
