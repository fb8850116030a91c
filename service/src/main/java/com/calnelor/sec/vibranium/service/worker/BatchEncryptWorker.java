/*
 * Encrypts one batch of requests in sequence and maps each request to the mask code the service
 * returns, counting a shared latch down once when finished so a caller can wait for every batch.
 */
package com.calnelor.sec.vibranium.service.worker;

import com.calnelor.sec.vibranium.request.EncryptRequestDTO;
import com.calnelor.sec.vibranium.service.CipherFieldService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * 在一个线程里依次加密一批字段,结束后计数减一
 */
public class BatchEncryptWorker implements Callable<Map<EncryptRequestDTO,String>> {
    private CountDownLatch latch;
    private List<EncryptRequestDTO> encryptRequestDTOList;
    private CipherFieldService cipherFieldService;

    public BatchEncryptWorker(CountDownLatch latch, List<EncryptRequestDTO> encryptRequestDTOList, CipherFieldService cipherFieldService) {
        this.latch = latch;
        this.encryptRequestDTOList = encryptRequestDTOList;
        this.cipherFieldService = cipherFieldService;
    }

    @Override
    public Map<EncryptRequestDTO,String> call() {
        Map<EncryptRequestDTO,String> encryptResult = new HashMap<>();
        try{
            encryptRequestDTOList.forEach(encryptRequestDTO -> {
                String maskCode = cipherFieldService.encrypt(encryptRequestDTO);
                // Keys on the request object itself, so its equals and hashCode decide whether two
                // equal requests collapse into one entry.
                encryptResult.put(encryptRequestDTO,maskCode);
            });
        }finally {
            // Runs even when an encrypt throws, so the awaiting thread is released; the exception
            // still escapes call.
            latch.countDown();
        }
        return encryptResult;
    }
}
