/*
 * Turns plaintext into mask codes and back. encrypt checks a Redis cache and returns input that
 * already has the mask format unchanged. Otherwise it derives a mask code and stores the AES
 * ciphertext in a CipherField row under that code, retrying up to three times on a duplicate code,
 * and then caches both directions. decrypt works the other way, through the cache or the stored
 * ciphertext. The batch methods split input into chunks of batchSize, hand each chunk with a
 * shared latch to a worker on one pool of 100 threads, wait, then merge the workers' maps.
 */
package com.calnelor.sec.vibranium.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calnelor.sec.vibranium.common.enums.MaskCodeEnum;
import com.calnelor.sec.vibranium.common.exception.ParamInvalidException;
import com.calnelor.sec.vibranium.common.exception.ServiceException;
import com.calnelor.sec.vibranium.common.util.AESHelper;
import com.calnelor.sec.vibranium.common.util.CollectionUtil;
import com.calnelor.sec.vibranium.mapper.CipherFieldMapper;
import com.calnelor.sec.vibranium.mapper.MaskCodeConflictMapper;
import com.calnelor.sec.vibranium.mapper.SecretKeyMapper;
import com.calnelor.sec.vibranium.model.domain.CipherField;
import com.calnelor.sec.vibranium.model.domain.MaskCodeConflict;
import com.calnelor.sec.vibranium.model.domain.SecretKey;
import com.calnelor.sec.vibranium.request.DecryptRequestDTO;
import com.calnelor.sec.vibranium.request.EncryptRequestDTO;
import com.calnelor.sec.vibranium.service.CipherFieldService;
import com.calnelor.sec.vibranium.service.component.RedisClusterClient;
import com.calnelor.sec.vibranium.service.constant.RedisKey;
import com.calnelor.sec.vibranium.service.worker.BatchDecryptWorker;
import com.calnelor.sec.vibranium.service.worker.BatchEncryptWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 *  服务实现类
 */
@Service
public class CipherFieldServiceImpl extends ServiceImpl<CipherFieldMapper, CipherField> implements CipherFieldService {

    private static final Logger log = LoggerFactory.getLogger(CipherFieldServiceImpl.class);

    @Resource
    CipherFieldMapper cipherFieldMapper;

    @Resource
    SecretKeyMapper secretKeyMapper;

    @Resource
    MaskCodeConflictMapper maskCodeConflictMapper;

    /**
     * Holds both the encrypt cache (cipher type plus plaintext to mask code) and the decrypt cache
     * (cipher type plus mask code to plaintext), each with its own expiry setting.
     */
    @Resource
    RedisClusterClient redis;

    /**
     * Chunk size passed to CollectionUtil.splitListByBatch by both batch methods; defaults to 5
     * when the property is absent.
     */
    @Value("${batchSize:5}")
    private int batchSize;

    /**
     * Days an encrypt-cache entry lives before Redis expires it; defaults to 30.
     */
    @Value("${redisEncryptExpireTimeDays:30}")
    private int redisEncryptExpireTimeDays;

    /**
     * Days a decrypt-cache entry lives; defaults to 30.
     */
    @Value("${redisDecryptExpireTimeDays:30}")
    private int redisDecryptExpireTimeDays;

    /**
     * Pool shared by every batch call on this bean; at most 100 chunks run at once and further
     * ones wait in the pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(100);

    /**
     * Maps numeric cipher type to key name, filled lazily by getKeyByCipherType. It is static, so
     * all instances share it, and this class only adds entries and never removes them.
     */
    private static ConcurrentHashMap<Integer, String> secretKeyMap = new ConcurrentHashMap<>();

    /**
     * Key is RedisKey.ENCRYPT_KEY formatted with the request's cipher type string and plaintext,
     * so the same plaintext under another cipher type is a separate entry.
     */
    private String encryptFromCache(EncryptRequestDTO encryptRequestDTO) {
        String key = String.format(RedisKey.ENCRYPT_KEY.getName(), encryptRequestDTO.getCipherType(), encryptRequestDTO.getOriginalText());
        return redis.get(key);
    }

    /**
     * Writes to the same key that encryptFromCache reads, expiring after
     * redisEncryptExpireTimeDays days.
     */
    private void encryptPutCache(EncryptRequestDTO encryptRequestDTO, String value) {
        String key = String.format(RedisKey.ENCRYPT_KEY.getName(), encryptRequestDTO.getCipherType(), encryptRequestDTO.getOriginalText());
        redis.setEx(key, value, redisEncryptExpireTimeDays, TimeUnit.DAYS);
    }

    @Override
    public String encrypt(EncryptRequestDTO encryptRequestDTO) {
        log.info("encrypt start,cipherType:{},appId:{}", encryptRequestDTO.getCipherType(), encryptRequestDTO.getAppId());

        // redis
        String val = encryptFromCache(encryptRequestDTO);
        // Spring's isEmpty treats both null and an empty string as a miss, so an empty cached
        // value falls through to the full path.
        if (!StringUtils.isEmpty(val)) {
            return val;
        }

        String originalText = encryptRequestDTO.getOriginalText();

        //识别明文类型
        int cipherType = MaskCodeEnum.getCipherType(encryptRequestDTO.getCipherType());

        //检查明文格式
        boolean isMaskCodeFormat = MaskCodeEnum.getMaskCodeFormatFunction(cipherType).test(originalText);

        //如果已经是掩码，直接返回
        if (isMaskCodeFormat) {
            // Input already shaped like a mask code is cached as its own encryption and returned
            // as is, and no row is written.
            encryptPutCache(encryptRequestDTO, originalText);
            return originalText;
        }

        //查询密钥名称
        String secretKey = getKeyByCipherType(cipherType);

        //生成掩码码
        List<String> maskCodeConflicts = new ArrayList<>();
        // Collected across attempts so that the conflict record written at the third failure lists
        // every colliding code and what each one decrypted to.
        List<String> originalTextConflicts = new ArrayList<>();
        // Declared outside the loop because the catch block needs the code of the failed attempt,
        // and the code after the loop needs the code that was inserted.
        String maskCode = null;
        // At most three attempts. Each attempt catches only DuplicateKeyException, so any other
        // insert or encryption error leaves the method at once.
        for (int count = 0; count < 3; count++) {
            try {
                // The mask function receives the plaintext and the attempt number, 1 to 3.
                maskCode = MaskCodeEnum.getMaskCodeEnumFunction(cipherType).apply(originalText, count + 1);
                // Encrypts with the key name resolved for this cipher type, and the same name is
                // stored on the row so that decrypt can use it later.
                String cipherText = AESHelper.encrypt(secretKey, originalText);
                // A unique-key violation here raises Spring's DuplicateKeyException and moves on
                // to the catch block.
                cipherFieldMapper.insert(CipherField.builder()
                        .createTime(new Date())
                        .cipherText(cipherText)
                        .maskCode(maskCode)
                        .keyName(secretKey)
                        .cipherType(cipherType)
                        .build());
                //入库后就跳出，正常加密完成
                break;
            } catch (DuplicateKeyException ex) {
                //此处说明掩码码出现重复，检查现在库中的明文是否一样，一样则认为是同一个明文，返回现有掩码码
                CipherField cipherField = cipherFieldMapper.selectOne(new QueryWrapper<CipherField>()
                        .eq("mask_code",maskCode));
                // Decrypts the existing row with its own stored key name. If no row is found,
                // decryptText stays null and the comparison below is false.
                String decryptText = cipherField == null ? null : AESHelper.decrypt(cipherField.getKeyName(), cipherField.getCipherText());
                // The comparison ignores case, so a plaintext that differs from the stored one
                // only in letter case gets the existing mask code.
                if (originalText.equalsIgnoreCase(decryptText)) {
                    // Returns the existing code without writing either cache.
                    return cipherField.getMaskCode();
                }
                //如果是第3此识别失败依然出现掩码码重复，则放弃加密，返回异常
                maskCodeConflicts.add(maskCode);
                originalTextConflicts.add(decryptText);
                // On the third collision, say with codes A, B and C that decrypt to x, y and z,
                // one conflict row stores "A,B,C" and "x,y,z" with the request's app and field
                // details, then the method throws.
                if (count == 2) {
                    maskCodeConflictMapper.insert(MaskCodeConflict.builder()
                            .original(originalText)
                            .maskCode(maskCodeConflicts.stream().collect(Collectors.joining(",")))
                            .decryptResult(originalTextConflicts.stream().collect(Collectors.joining(",")))
                            .appid(encryptRequestDTO.getAppId())
                            .fieldClass(encryptRequestDTO.getFieldClass())
                            .fieldName(encryptRequestDTO.getFieldName())
                            .createTime(new Date())
                            .build());
                    throw new ServiceException("掩码hash碰撞");
                }
            }
        }
        // Reached only after a successful insert, so maskCode is the stored code. Both directions
        // are cached so that a later decrypt of this code hits Redis.
        encryptPutCache(encryptRequestDTO, maskCode);
        decryptPutCache(encryptRequestDTO.getCipherType(), maskCode, encryptRequestDTO.getOriginalText());
        return maskCode;
    }

    /**
     * Returns the key name for a numeric cipher type from the static map, or else from the
     * SecretKey table. An unknown type throws ParamInvalidException and is not cached, so every
     * such request queries the table again.
     */
    private String getKeyByCipherType(int cipherType) {
        String secretKey = null;
        if (secretKeyMap.containsKey(cipherType)) {
            secretKey = secretKeyMap.get(cipherType);
        } else {
            SecretKey secretKeyEntity = secretKeyMapper.selectOne(new QueryWrapper<SecretKey>()
                    .eq("cipher_type", cipherType));
            if (secretKeyEntity == null) {
                throw new ParamInvalidException("Cipher type", " is invalid.");
            }
            secretKey = secretKeyEntity.getKeyName();
            secretKeyMap.put(cipherType, secretKey);
        }
        return secretKey;
    }

    /**
     * Key is RedisKey.DECRYPT_KEY formatted with the request's cipher type string and the mask
     * code.
     */
    private String decryptFromCache(DecryptRequestDTO decryptRequestDTO) {
        String key = String.format(RedisKey.DECRYPT_KEY.getName(), decryptRequestDTO.getCipherType(), decryptRequestDTO.getMaskCode());
        return redis.get(key);
    }

    /**
     * Takes the cipher type as the request's string, so it builds the same key that
     * decryptFromCache reads; entries expire after redisDecryptExpireTimeDays days.
     */
    private void decryptPutCache(String cipherType, String maskCode, String value) {
        String key = String.format(RedisKey.DECRYPT_KEY.getName(), cipherType, maskCode);
        redis.setEx(key, value, redisDecryptExpireTimeDays, TimeUnit.DAYS);

    }

    @Override
    public String decrypt(DecryptRequestDTO decryptRequestDTO) {
        log.info("decrypt start,decryptRequestDTO:{}", JSONObject.toJSONString(decryptRequestDTO));

        String result = decryptFromCache(decryptRequestDTO);

        if (!StringUtils.isEmpty(result)) {
            return result;
        }


        String maskCode = decryptRequestDTO.getMaskCode();

        //识别掩码类型
        int cipherType = MaskCodeEnum.getCipherType(decryptRequestDTO.getCipherType());

        //检查掩码码格式
        boolean isMaskCodeFormat = MaskCodeEnum.getMaskCodeFormatFunction(cipherType).test(maskCode);

        //如果不是掩码，抛异常
        if (!isMaskCodeFormat) {
            log.error("maskCode格式错误：" + maskCode);
            // A bad format and a missing row raise the same ParamInvalidException arguments, and
            // this check runs before any database read.
            throw new ParamInvalidException("Mask code", " is invalid.");
        }

        //查询掩码码

        CipherField cipherField = cipherFieldMapper.selectOne(new QueryWrapper<CipherField>()
                .eq("mask_code", maskCode));
        // 查不到掩码码,抛异常
        if (cipherField == null) {
            log.error("maskCode不存在：" + maskCode);
            throw new ParamInvalidException("Mask code", " is invalid.");
        }

        //查询密文，解密
        String original = AESHelper.decrypt(cipherField.getKeyName(), cipherField.getCipherText());
        // Decrypts with the key name stored on the row, and caches the result under the request's
        // cipher type string.
        decryptPutCache(decryptRequestDTO.getCipherType(), decryptRequestDTO.getMaskCode(), original);
        return original;
    }

    @Override
    public Map<String, String> batchDecrypt(List<DecryptRequestDTO> decryptRequestDTOList) {
        // Null or empty input returns null, not an empty map.
        if (CollectionUtil.isEmpty(decryptRequestDTOList)) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        List<Future<Map<String, String>>> resultList = new ArrayList<>();
        // Each chunk becomes one task. The latch is sized to the number of chunks and is handed to
        // every worker along with this service.
        List<List<DecryptRequestDTO>> lists = CollectionUtil.splitListByBatch(decryptRequestDTOList, batchSize);
        final CountDownLatch latch = new CountDownLatch(lists.size());
        for (List<DecryptRequestDTO> list : lists) {
            BatchDecryptWorker batchDecryptWorker = new BatchDecryptWorker(latch, list, this);
            Future<Map<String, String>> result = executor.submit(batchDecryptWorker);
            resultList.add(result);
        }
        try {
            // If the wait is interrupted, a ServiceException is thrown with the interrupt's
            // message, and tasks already submitted are not cancelled.
            latch.await();
        } catch (InterruptedException e) {
            throw new ServiceException(e.getMessage());
        }
        // Merges results in chunk order into one HashMap. A key repeated in a later chunk
        // overwrites the earlier value, and the first failed chunk ends the merge with a
        // ServiceException.
        for (Future<Map<String, String>> result : resultList) {
            try {
                Map<String, String> batchResult = result.get();
                map.putAll(batchResult);
            } catch (Exception e) {
                throw new ServiceException(e.getMessage());
            }
        }
        return map;
    }


    @Override
    public Map<EncryptRequestDTO, String> batchEncrypt(List<EncryptRequestDTO> encryptRequestDTOList) {
        // Null or empty input returns null. Otherwise this follows the same split, submit, wait
        // and merge flow as batchDecrypt, on the same pool.
        if (CollectionUtil.isEmpty(encryptRequestDTOList)) {
            return null;
        }
        // Keyed by request object, so lookups depend on EncryptRequestDTO's equals and hashCode,
        // and equal requests collapse into one entry.
        Map<EncryptRequestDTO, String> map = new HashMap<>();
        List<Future<Map<EncryptRequestDTO, String>>> resultList = new ArrayList<>();
        List<List<EncryptRequestDTO>> lists = CollectionUtil.splitListByBatch(encryptRequestDTOList, batchSize);
        final CountDownLatch latch = new CountDownLatch(lists.size());
        for (List<EncryptRequestDTO> list : lists) {
            BatchEncryptWorker batchEncryptWorker = new BatchEncryptWorker(latch, list, this);
            Future<Map<EncryptRequestDTO, String>> result = executor.submit(batchEncryptWorker);
            resultList.add(result);
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new ServiceException(e.getMessage());
        }
        for (Future<Map<EncryptRequestDTO, String>> result : resultList) {
            try {
                Map<EncryptRequestDTO, String> batchResult = result.get();
                map.putAll(batchResult);
            } catch (Exception e) {
                throw new ServiceException(e.getMessage());
            }
        }
        return map;
    }

    private boolean originalTextEqualsToDecryptText(String originalText, String decryptText, String maskCode, String[] maskCodeArray, String[] decryptTextArray, int count, EncryptRequestDTO encryptRequestDTO) {
        if (originalText.equals(decryptText)) {
            return true;
        } else {
            //比较不同则记录冲突，第3次仍不同时写入mask_code_conflict表
            maskCodeArray[count] = maskCode;
            decryptTextArray[count] = decryptText;

            log.info("传入明文为：" + originalText + ",DB中解密后的明文为：" + decryptText);
            if (count == 2) {
                maskCodeConflictMapper.insert(MaskCodeConflict.builder()
                        .original(originalText)
                        .maskCode(Arrays.stream(maskCodeArray).collect(Collectors.joining(",")))
                        .decryptResult(Arrays.stream(decryptTextArray).collect(Collectors.joining(",")))
                        .appid(encryptRequestDTO.getAppId())
                        .fieldClass(encryptRequestDTO.getFieldClass())
                        .fieldName(encryptRequestDTO.getFieldName())
                        .createTime(new Date())
                        .build());
                throw new ServiceException("掩码hash碰撞");
            }
            return false;
        }
    }
}
