/*
 * Declares the field cipher operations for CipherField rows, on top of the generic MyBatis-Plus
 * service. Single encrypt turns plaintext into a mask code, and single decrypt turns a mask code
 * back into plaintext. Batch forms of both take lists.
 */
package com.calnelor.sec.vibranium.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calnelor.sec.vibranium.model.domain.CipherField;
import com.calnelor.sec.vibranium.request.DecryptRequestDTO;
import com.calnelor.sec.vibranium.request.EncryptRequestDTO;

import java.util.List;
import java.util.Map;

public interface CipherFieldService extends IService<CipherField> {

    String encrypt(EncryptRequestDTO encryptRequestDTO);

    String decrypt(DecryptRequestDTO decryptRequestDTO);

    Map<String, String> batchDecrypt(List<DecryptRequestDTO> decryptRequestDTOList);

    Map<EncryptRequestDTO, String> batchEncrypt(List<EncryptRequestDTO> encryptRequestDTOList);
}
