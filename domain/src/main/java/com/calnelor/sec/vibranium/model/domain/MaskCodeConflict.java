/*
 * Data row pairing an original value with its mask code and decrypt result, tagged by appid, field
 * class and field name; Lombok generates accessors, equality and a builder.
 */
package com.calnelor.sec.vibranium.model.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Date;

@Data
@Builder
@ToString
@EqualsAndHashCode
public class MaskCodeConflict {
    /**
     * MyBatis-Plus leaves this id to the database's auto-increment when the row is inserted.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String original;
    private String maskCode;
    private String decryptResult;
    private String appid;
    private String fieldClass;
    private String fieldName;
    private Date createTime;
}
