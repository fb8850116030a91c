/*
 * Before each test, secretKeys makes sure a key row exists for each tested cipher type. Each test
 * then builds request DTOs with the private helpers, calls the services, and checks the results
 * through the services and also directly through JdbcTemplate, the mappers and Redis. Random
 * mobile numbers and emails keep repeated runs from colliding with rows left by earlier runs. Only
 * old_customer is dropped and recreated between runs.
 */
package com.calnelor.sec.vibranium;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calnelor.sec.vibranium.common.enums.MaskCodeEnum;
import com.calnelor.sec.vibranium.common.exception.ParamInvalidException;
import com.calnelor.sec.vibranium.common.exception.ServiceException;
import com.calnelor.sec.vibranium.mapper.CipherFieldMapper;
import com.calnelor.sec.vibranium.mapper.SecretKeyMapper;
import com.calnelor.sec.vibranium.model.domain.AppInfo;
import com.calnelor.sec.vibranium.model.domain.CipherField;
import com.calnelor.sec.vibranium.model.domain.SecretKey;
import com.calnelor.sec.vibranium.request.DecryptRequestDTO;
import com.calnelor.sec.vibranium.request.EncryptOldDateRequestDTO;
import com.calnelor.sec.vibranium.request.EncryptRequestDTO;
import com.calnelor.sec.vibranium.service.AppInfoService;
import com.calnelor.sec.vibranium.service.CipherFieldService;
import com.calnelor.sec.vibranium.service.EncryptSyncService;
import com.calnelor.sec.vibranium.service.TaskService;
import com.calnelor.sec.vibranium.service.constant.RedisKey;
import com.calnelor.sec.vibranium.service.vo.TaskVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 各项功能经由程序启动的 Spring 上下文, 连真实的 MariaDB 与 Redis Cluster (.ci/services)
 */
@SpringBootTest
class VibraniumApplicationTests {

    /**
     * These are passed as cipher types and must equal MaskCodeEnum constant names, or
     * getCipherType throws.
     */
    private static final String MOBILE_PHONE = "MOBILE_PHONE";
    private static final String EMAIL = "EMAIL";
    /**
     * Unseeded, so each run produces new plaintexts.
     */
    private final Random random = new Random();

    @Resource
    CipherFieldService cipherFieldService;
    @Resource
    EncryptSyncService encryptSyncService;
    @Resource
    TaskService taskService;
    @Resource
    AppInfoService appInfoService;
    @Resource
    CipherFieldMapper cipherFieldMapper;
    @Resource
    SecretKeyMapper secretKeyMapper;
    @Resource
    JdbcTemplate jdbcTemplate;

    /**
     * Semicolon-separated list of Redis nodes; only the first one is used to open a cluster
     * connection.
     */
    @Value("${redis.hosts}")
    String redisHosts;
    /**
     * The test database also serves as the source database for encryptOldData, so its own URL and
     * credentials go into that request.
     */
    @Value("${spring.datasource.url}")
    String url;
    @Value("${spring.datasource.username}")
    String username;
    @Value("${spring.datasource.password}")
    String password;

    /**
     * Inserts a key row for a type only when no row exists for its numeric type, so a reused
     * database gets no duplicates; for example, MOBILE_PHONE resolves to 1 and gets the key name
     * test-key-MOBILE_PHONE.
     */
    @BeforeEach
    void secretKeys() {
        for (String cipherType : new String[]{MOBILE_PHONE, EMAIL}) {
            int type = MaskCodeEnum.getCipherType(cipherType);
            if (secretKeyMapper.selectCount(new QueryWrapper<SecretKey>().eq("cipher_type", type)) == 0) {
                SecretKey secretKey = new SecretKey();
                secretKey.setKeyName("test-key-" + cipherType);
                secretKey.setCipherType(type);
                secretKeyMapper.insert(secretKey);
            }
        }
    }

    /**
     * For each type, checks the full round trip, then the Redis decrypt cache, then that
     * encrypting an existing mask code returns it unchanged.
     */
    @Test
    void encryptAndDecrypt() {
        for (String[] value : new String[][]{{randomMobile(), MOBILE_PHONE}, {randomEmail(), EMAIL}}) {
            String maskCode = cipherFieldService.encrypt(encryptRequest(value[0], value[1]));
            assertTrue(MaskCodeEnum.getMaskCodeFormatFunction(MaskCodeEnum.getCipherType(value[1])).test(maskCode), maskCode);
            assertNotNull(cipherFieldMapper.selectOne(new QueryWrapper<CipherField>().eq("mask_code", maskCode)));
            //库中只存密文, 不存明文
            assertFalse(jdbcTemplate.queryForMap("select * from cipher_field where mask_code = ?", maskCode).containsValue(value[0]));

            // This first decrypt must fill the decrypt cache, which the delete below proves.
            assertEquals(value[0], cipherFieldService.decrypt(decryptRequest(maskCode, value[1])));
            // Opens a cluster client from the first configured node; the checked IOException from
            // the try-with-resources is rethrown unchecked.
            try (JedisCluster jedisCluster = new JedisCluster(HostAndPort.parseString(redisHosts.split(";")[0]))) {
                // A delete count of exactly 1 shows that decrypt stored its result under
                // DECRYPT_KEY, formatted with the type name and the mask code.
                assertEquals(1L, jedisCluster.del(String.format(RedisKey.DECRYPT_KEY.getName(), value[1], maskCode)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // With the cache entry gone, decrypt must still succeed from the stored ciphertext.
            assertEquals(value[0], cipherFieldService.decrypt(decryptRequest(maskCode, value[1])));

            // Encrypting a value that is already a mask code returns that same mask code instead
            // of encrypting it again.
            assertEquals(maskCode, cipherFieldService.encrypt(encryptRequest(maskCode, value[1])));
        }
    }

    @Test
    void invalidValuesAreRefused() {
        // A 4-digit value is refused as a mobile number.
        assertThrows(ParamInvalidException.class, () -> cipherFieldService.encrypt(encryptRequest("1234", MOBILE_PHONE)));
        // FAX is not a MaskCodeEnum constant name, so the type is refused.
        assertThrows(ParamInvalidException.class, () -> cipherFieldService.encrypt(encryptRequest(randomMobile(), "FAX")));
        //格式不是掩码, 或是掩码格式但库中没有
        assertThrows(ParamInvalidException.class, () -> cipherFieldService.decrypt(decryptRequest(randomMobile(), MOBILE_PHONE)));
        // 3 + 11 + 4 characters make 999 followed by 15 digits, which matches the MOBILE_PHONE
        // format but has no stored row.
        assertThrows(ParamInvalidException.class, () -> cipherFieldService.decrypt(decryptRequest("999" + randomMobile() + "0000", MOBILE_PHONE)));
    }

    @Test
    void maskCodeFormats() {
        // Needs a sample for every MaskCodeEnum constant; a new constant without a sample would
        // pass null as the plaintext.
        Map<String, String> samples = Map.of("MOBILE_PHONE", "13812345678", "PHONE", "010-12345678",
                "ID", "11010519491231002X", "ADDRESS", "Road 12, Beijing", "EMAIL", "someone@example.com",
                "BANK_CARD", "6222020200112233445", "ACCOUNT", "zhangsan01");
        for (MaskCodeEnum maskCodeEnum : MaskCodeEnum.values()) {
            int type = MaskCodeEnum.getCipherType(maskCodeEnum.name());
            String original = samples.get(maskCodeEnum.name());
            // Passes attempt number 1 as the generator's second argument.
            String maskCode = MaskCodeEnum.getMaskCodeEnumFunction(type).apply(original, 1);
            assertTrue(MaskCodeEnum.getMaskCodeFormatFunction(type).test(maskCode), maskCode);
            // The plain sample must not match, so plaintext of this shape is not taken for a mask
            // code.
            assertFalse(MaskCodeEnum.getMaskCodeFormatFunction(type).test(original), original);
        }
    }

    @Test
    void batchEncryptAndDecrypt() {
        List<EncryptRequestDTO> requests = new ArrayList<>();
        // Seven requests alternate: even indexes 0, 2, 4 and 6 give four mobiles, and the odd ones
        // give three emails.
        for (int i = 0; i < 7; i++) {
            requests.add(i % 2 == 0 ? encryptRequest(randomMobile(), MOBILE_PHONE) : encryptRequest(randomEmail(), EMAIL));
        }
        // Results are keyed by request; @Data equality would merge identical requests into one
        // key, which the random values avoid.
        Map<EncryptRequestDTO, String> maskCodes = cipherFieldService.batchEncrypt(requests);
        assertEquals(7, maskCodes.size());

        List<DecryptRequestDTO> decryptRequests = new ArrayList<>();
        for (EncryptRequestDTO request : requests) {
            String maskCode = maskCodes.get(request);
            assertTrue(MaskCodeEnum.getMaskCodeFormatFunction(MaskCodeEnum.getCipherType(request.getCipherType())).test(maskCode), maskCode);
            decryptRequests.add(decryptRequest(maskCode, request.getCipherType()));
        }
        // Decrypt results are keyed by mask code, so each original is found through its request's
        // mask code.
        Map<String, String> originals = cipherFieldService.batchDecrypt(decryptRequests);
        assertEquals(7, originals.size());
        requests.forEach(request -> assertEquals(request.getOriginalText(), originals.get(maskCodes.get(request))));

        // An empty batch yields null, not an empty map.
        assertNull(cipherFieldService.batchEncrypt(Collections.emptyList()));
    }

    @Test
    void encryptOldData() {
        // Dropping and recreating the table keeps out rows from earlier runs.
        jdbcTemplate.execute("drop table if exists old_customer");
        jdbcTemplate.execute("create table old_customer (id varchar(36) primary key, mobile varchar(64), email varchar(128), additional_flag int)");
        String[][] rows = {{randomMobile(), randomEmail()}, {randomMobile(), randomEmail()}, {randomMobile(), randomEmail()}};
        for (int i = 0; i < rows.length; i++) {
            jdbcTemplate.update("insert into old_customer (id, mobile, email) values (?, ?, ?)", "c-" + (i + 1), rows[i][0], rows[i][1]);
        }
        // c-4 has no email, which checks that nulls pass through; additional_flag starts out null
        // on every row.
        jdbcTemplate.update("insert into old_customer (id, mobile) values ('c-4', ?)", randomMobile());

        EncryptOldDateRequestDTO request = new EncryptOldDateRequestDTO();
        request.setUrl(url);
        request.setUsername(username);
        request.setPassword(password);
        request.setTableName("old_customer");
        request.setUnionKey("id");
        request.setColumnInfos(Map.of("mobile", MOBILE_PHONE, "email", EMAIL));
        // The table is read back directly after this call returns.
        encryptSyncService.encryptOldData(request);

        // Ordering by id gives c-1 to c-4, so rows match the array by index because every id has a
        // single digit.
        List<Map<String, Object>> encrypted = jdbcTemplate.queryForList("select * from old_customer order by id");
        assertEquals(4, encrypted.size());
        for (int i = 0; i < rows.length; i++) {
            Map<String, Object> row = encrypted.get(i);
            // The stored column values are now mask codes that decrypt back to the inserted
            // plaintexts.
            assertEquals(rows[i][0], cipherFieldService.decrypt(decryptRequest((String) row.get("mobile"), MOBILE_PHONE)));
            assertEquals(rows[i][1], cipherFieldService.decrypt(decryptRequest((String) row.get("email"), EMAIL)));
            // The sync sets additional_flag to 1 on each processed row.
            assertEquals(1, row.get("additional_flag"));
        }
        //空值保持为空
        assertNull(encrypted.get(3).get("email"));
        assertEquals(1, encrypted.get(3).get("additional_flag"));

        //无法加密的行: 报错结束, 不再反复查询
        jdbcTemplate.update("insert into old_customer (id, mobile) values ('c-5', '1234')");
        // 1234 cannot be encrypted as a mobile number, so the run fails with ServiceException.
        assertThrows(ServiceException.class, () -> encryptSyncService.encryptOldData(request));
    }

    @Test
    void taskRecords() {
        TaskVo taskVo = new TaskVo();
        taskVo.setStatus(0);
        // add returns the generated id that the lookups below use.
        Long id = taskService.add(taskVo);
        assertEquals(0, taskService.getById(id).getStatus());
        taskService.updateStatus(id, 2);
        assertEquals(2, taskService.getById(id).getStatus());
    }

    @Test
    void appRecords() {
        AppInfo appInfo = new AppInfo();
        appInfo.setAppId("app-" + random.nextInt(1_000_000));
        appInfo.setAppName("crm");
        appInfoService.save(appInfo);
        assertEquals(appInfo.getAppId(), appInfoService.getById(appInfo.getId()).getAppId());
        // contains relies on @Data equals over id, appId and appName.
        assertTrue(appInfoService.list().contains(appInfo));
    }

    private String randomMobile() {
        // 138 plus 8 zero-padded digits; for example, 42 becomes 13800000042, so the result is
        // always 11 digits.
        return String.format("138%08d", random.nextInt(100_000_000));
    }

    private String randomEmail() {
        // A random number up to 999999999 keeps addresses distinct across runs.
        return "user" + random.nextInt(1_000_000_000) + "@example.com";
    }

    private EncryptRequestDTO encryptRequest(String originalText, String cipherType) {
        EncryptRequestDTO request = new EncryptRequestDTO();
        request.setOriginalText(originalText);
        request.setCipherType(cipherType);
        // fieldClass and fieldName stay null.
        request.setAppId("test");
        return request;
    }

    private DecryptRequestDTO decryptRequest(String maskCode, String cipherType) {
        DecryptRequestDTO request = new DecryptRequestDTO();
        request.setMaskCode(maskCode);
        request.setCipherType(cipherType);
        return request;
    }
}
