/*
 * Registers MaskCodeConflict with MyBatis and gives it only the inherited MyBatis-Plus operations,
 * with no custom queries.
 */
package com.calnelor.sec.vibranium.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calnelor.sec.vibranium.model.domain.MaskCodeConflict;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MaskCodeConflictMapper extends BaseMapper<MaskCodeConflict> {
}
