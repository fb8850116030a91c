/*
 * Adds a mask-code lookup for CipherField records to the inherited MyBatis-Plus operations.
 */
package com.calnelor.sec.vibranium.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calnelor.sec.vibranium.model.domain.CipherField;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface CipherFieldMapper extends BaseMapper<CipherField> {
    /**
     * Returns the whole cipher_field row for the given mask code, or null when none matches;
     * MyBatis throws if several rows match.
     */
    @Select("select * from cipher_field where mask_code = #{maskCode}")
    CipherField querySecretKeyByMaskCode(@Param("maskCode") String maskCode);
}
