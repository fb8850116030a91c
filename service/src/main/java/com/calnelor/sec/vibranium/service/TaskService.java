/*
 * Task persistence: add stores a task and returns its generated id, and updateStatus changes only
 * a task's status.
 */
package com.calnelor.sec.vibranium.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calnelor.sec.vibranium.model.domain.Task;
import com.calnelor.sec.vibranium.service.vo.TaskVo;

public interface TaskService extends IService<Task> {

    Long add(TaskVo taskVo);

    void updateStatus(Long taskId, Integer status);
}
