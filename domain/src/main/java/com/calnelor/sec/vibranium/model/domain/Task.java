/*
 * Task row with an auto-increment id and an integer status that can change after creation.
 */
package com.calnelor.sec.vibranium.model.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

/**
 * 任务表
 */
@Data
public class Task {
    @TableId(type = IdType.AUTO)
    private Long id;
    private Integer status;
}
