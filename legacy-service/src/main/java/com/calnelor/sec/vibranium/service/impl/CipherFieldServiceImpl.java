/*
 * Encrypts a plaintext value with the AES key registered for its field type and stores the cipher
 * text under a generated mask code, in both the database and the Redis cache. The mask code is
 * returned to the caller and serves as the handle for decryption. decrypt checks Redis first,
 * falls back to the database row and refills the cache. A mask code can be decrypted only after
 * encrypt has stored it.
 */
package com.calnelor.sec.vibranium.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calnelor.sec.vibranium.common.util.AESHelper;
import com.calnelor.sec.vibranium.common.util.MaskCodeUtil;
import com.calnelor.sec.vibranium.mapper.CipherFieldMapper;
import com.calnelor.sec.vibranium.mapper.SecretKeyMapper;
import com.calnelor.sec.vibranium.model.domain.CipherField;
import com.calnelor.sec.vibranium.model.domain.SecretKey;
import com.calnelor.sec.vibranium.service.CipherFieldService;
import com.calnelor.sec.vibranium.service.component.RedisClusterClient;

import java.time.LocalDateTime;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 加密字段表 服务实现类
 * </p>
 *
 */
@Service
public class CipherFieldServiceImpl extends ServiceImpl<CipherFieldMapper, CipherField> implements CipherFieldService {

    private static final Logger log = LoggerFactory.getLogger(CipherFieldServiceImpl.class);

    @Resource
    CipherFieldMapper cipherFieldMapper;
    @Resource
    SecretKeyMapper secretKeyMapper;
    @Resource
    RedisClusterClient redis;

    private final static int MAX_IDLE = 200;                  // 连接池最大空闲连接数
    private final static int MAX_TOTAL = 400;                 // 连接池最大总连接数
    private final static int MIN_IDLE = 200;                  // 连接池最小空闲连接数

    @Override
    public String encrypt(Map<String, Object> encryptParam) throws Exception {
        String encryptText = (String) encryptParam.get("encrypt_text");
        // The cast needs a boxed Integer under field_type, so a missing entry or another number
        // type fails here.
        int fieldType = (int)encryptParam.get("field_type");
        //根据field_type获取key,获取实体
        SecretKey secretKeyEntity = secretKeyMapper.querySecretKeyByFieldType(fieldType);
        log.info(String.valueOf(secretKeyEntity));
        String cipherField;
        // When no key is configured for the field type, nothing is encrypted or stored and an
        // empty string is returned.
        if(secretKeyEntity != null)
        {
            String secretKey = secretKeyEntity.getKeyName();
            cipherField = AESHelper.encrypt(secretKey, encryptText);
            String maskCode = generateMaskCodeAndInsert(fieldType, cipherField, secretKey, encryptText,0);
            return maskCode;
        }
        return "";
    }
    @Override
    public String decrypt(Map<String, Object> decryptParams) throws Exception {
        String maskCode = (String) decryptParams.get("mask_code");
        //先去redis
        String cipher = redis.get(maskCode);
        String secretKey;
        if(cipher == null){
            //直接去根据maskCode查查实体，拿到secretKey+cipherField，然后再到放到redis中，再返回解密结果
            CipherField cipherField = cipherFieldMapper.querySecretKeyByMaskCode(maskCode);


            if(cipherField == null){
                // An unknown mask code raises a bare Exception with no message.
                throw new Exception();
            }
            cipher = cipherField.getCipherText();
            secretKey = cipherField.getKeyName();
            //放入redis中
            redis.set(maskCode,cipher);
        }
        else {
            // On a cache hit the key used is the one currently registered for the caller's
            // field_type, not the key name stored with the row.
            int fieldType = (int) decryptParams.get("field_type");
            SecretKey secretKeyEntity = secretKeyMapper.querySecretKeyByFieldType(fieldType);
            if (secretKeyEntity == null) {
                return "";
            }
            secretKey = secretKeyEntity.getKeyName();
        }

        System.out.println(cipher);

        String original =  AESHelper.decrypt(secretKey, cipher);
        return original;
    }
    //递归生成
    private String generateMaskCodeAndInsert(int fieldType, String cipherField, String secretKey, String encryptText, int count){
        // Each attempt recomputes the mask code from the same plaintext and field type.
        String maskCode = convertToMaskCode(encryptText, fieldType);
        System.out.println("-----------------");
        System.out.println(maskCode);
        try {
            cipherFieldMapper.insert(CipherField.builder()
                    .createTime(LocalDateTime.now())
                    .cipherText(cipherField)
                    .maskCode(maskCode).keyName(secretKey)
                    .fieldType(fieldType)
                    .build());
        }
        catch (DuplicateKeyException ex) {
            System.out.println("catch block");
            // count starts at 0 and a retry happens only while it is below 3, so at most four
            // inserts run (count 0, 1, 2, 3); a duplicate on the count 3 attempt is rethrown.
            if(count<3) {
                System.out.println("count==" + count);
                count++;
                return generateMaskCodeAndInsert(fieldType,cipherField,secretKey,encryptText,count);
            }
            else{
                System.out.println("not insert");
                throw ex;
            }
        }
        // The value is cached only after the insert succeeds.
        redis.set(maskCode,cipherField);
        return maskCode;
    }
    private String convertToMaskCode(String encryptText, int fieldType){
        MaskCodeUtil util = new MaskCodeUtil();
        switch (fieldType){
            //手机号
            case 1:
                return util.convertMobilePhoneToMaskCode(encryptText);
            //电话
            case 2:
                return util.convertPhoneToMaskCode(encryptText);
            //证件号
            case 3:
                return util.convertIDToMaskCode(encryptText);
            //常用地址
            case 4:
                return util.convertAddressToMaskCode(encryptText);
            //邮箱
            case 5:
                return util.convertEmailToMaskCode(encryptText);
            //银行卡
            case 6:
                return util.convertBankCardToMaskCode(encryptText);
            //账号
            case 7:
                return util.convertAccountToMaskCode(encryptText);
            // Any other field type returns this literal text, which the caller then stores and
            // returns as the mask code.
            default:
                return "field type is invalid";
        }
    }

    /**
     * Demonstrates that copying an int copies its value: it prints 2 and then 1.
     */
    public static void main(String[] args) throws Exception {
        int i1 = 1;
        int i2 = i1;
        i1++;
        System.out.println(i1);
        System.out.println(i2);
    }
}
