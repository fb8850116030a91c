/*
 * Declares a MyBatis-Plus service for cipher field records, and adds map-driven encrypt and
 * decrypt operations that are marked deprecated.
 */
package com.calnelor.sec.vibranium.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calnelor.sec.vibranium.model.domain.CipherField;

import java.util.Map;

/**
 * <p>
 * 加密字段表 服务类
 * </p>
 *
 */
public interface CipherFieldService extends IService<CipherField> {
    @Deprecated
    String encrypt(Map<String, Object> encryptParam) throws Exception;
    @Deprecated
    String decrypt(Map<String, Object> decryptParams) throws Exception;
}
