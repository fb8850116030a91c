/*
 * Carries only a task status, as passed to task creation.
 */
package com.calnelor.sec.vibranium.service.vo;

import lombok.Data;

@Data
public class TaskVo {
    private Integer status;
}
