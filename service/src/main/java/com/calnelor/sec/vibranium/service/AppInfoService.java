package com.calnelor.sec.vibranium.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calnelor.sec.vibranium.mapper.AppInfoMapper;
import com.calnelor.sec.vibranium.model.domain.AppInfo;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 应用信息表 服务实现类
 * </p>
 *
 */
@Service
public class AppInfoService extends ServiceImpl<AppInfoMapper, AppInfo> {

}
