/*
 * Decrypts one batch of requests in sequence and returns the plaintexts keyed by mask code,
 * counting a shared latch down once when finished so a caller can wait for every batch.
 */
package com.calnelor.sec.vibranium.service.worker;

import com.calnelor.sec.vibranium.request.DecryptRequestDTO;
import com.calnelor.sec.vibranium.service.CipherFieldService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * 在一个线程里依次解密一批字段,结束后计数减一
 */
public class BatchDecryptWorker implements Callable<Map<String,String>> {
    private CountDownLatch latch;
    private List<DecryptRequestDTO> decryptRequestDTOList;
    private CipherFieldService cipherFieldService;

    public BatchDecryptWorker(CountDownLatch latch, List<DecryptRequestDTO> decryptRequestDTOList, CipherFieldService cipherFieldService) {
        this.latch = latch;
        this.decryptRequestDTOList = decryptRequestDTOList;
        this.cipherFieldService = cipherFieldService;
    }

    @Override
    public Map<String, String> call() {
        Map<String,String> decryptResult = new HashMap<>();
        try{
            decryptRequestDTOList.forEach(decryptRequestDTO -> {
                String decrypt = cipherFieldService.decrypt(decryptRequestDTO);
                // Duplicate mask codes overwrite each other, so only the last decrypted value per
                // code is kept.
                decryptResult.put(decryptRequestDTO.getMaskCode(),decrypt);
            });
        }finally {
            // Runs even when a decrypt throws, so a thread awaiting the latch is not blocked
            // forever; the exception still leaves call.
            latch.countDown();
        }
        return decryptResult;
    }
}
