/*
 * Stores Task rows and updates their status through the MyBatis-Plus base mapper.
 */
package com.calnelor.sec.vibranium.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calnelor.sec.vibranium.mapper.TaskMapper;
import com.calnelor.sec.vibranium.model.domain.Task;
import com.calnelor.sec.vibranium.service.TaskService;
import com.calnelor.sec.vibranium.service.vo.TaskVo;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class TaskServiceImpl extends ServiceImpl<TaskMapper, Task> implements TaskService{


    @Override
    public Long add(TaskVo taskVo) {
        Task task = new Task();
        // Copies matching properties from the VO, then relies on insert to fill in the generated
        // id that is read back below.
        BeanUtils.copyProperties(taskVo, task);
        baseMapper.insert(task);
        return task.getId();
    }



    @Override
    public void updateStatus(Long id, Integer status) {
        // Sets only id and status, and updateById by default skips null fields, so the task's
        // other columns stay as they are.
        Task task = new Task();
        task.setId(id);
        task.setStatus(status);
        baseMapper.updateById(task);
    }
}
