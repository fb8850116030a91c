/*
 * Adds a field-type lookup for SecretKey rows to the inherited MyBatis-Plus operations.
 */
package com.calnelor.sec.vibranium.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calnelor.sec.vibranium.model.domain.SecretKey;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SecretKeyMapper extends BaseMapper<SecretKey> {
    /**
     * Binds fieldType as a parameter; no match yields null, and more than one matching row makes
     * MyBatis throw.
     */
    @Select("select * from secret_key k where k.field_type = #{fieldType}")
    SecretKey querySecretKeyByFieldType(@Param("fieldType") int fieldType);
}
