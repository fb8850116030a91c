/*
 * Encrypts the existing plaintext columns of an external table in rounds. Each round selects up to
 * queryLimit rows whose additional_flag is null. It encrypts each row's non-null, non-key columns
 * on a pool thread through CipherFieldService.encrypt, then writes the mask codes back with
 * additional_flag set to 1, which drops the row from the next query. Rounds repeat until a query
 * returns no rows. A failed row stops the run with ServiceException. Connections come from
 * JdbcUtil using the URL and credentials in the request.
 */
package com.calnelor.sec.vibranium.service.impl;

import com.calnelor.sec.vibranium.common.exception.ServiceException;
import com.calnelor.sec.vibranium.request.EncryptOldDateRequestDTO;
import com.calnelor.sec.vibranium.request.EncryptRequestDTO;
import com.calnelor.sec.vibranium.service.CipherFieldService;
import com.calnelor.sec.vibranium.service.EncryptSyncService;
import com.calnelor.sec.vibranium.service.TaskService;
import com.calnelor.sec.vibranium.service.jdbc.JdbcConfig;
import com.calnelor.sec.vibranium.service.jdbc.JdbcUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 同步加密历史数据
 */
@Service
public class EncryptSyncServiceImpl implements EncryptSyncService {

    private static final Logger log = LoggerFactory.getLogger(EncryptSyncServiceImpl.class);

    @Autowired
    private CipherFieldService cipherFieldService;

    @Autowired
    private TaskService taskService;

    /**
     * Marker column: a null value means the row is not yet processed, and each update sets it to
     * 1.
     */
    private String additionalField = "additional_flag";

    /**
     * Rows fetched per round, and also the pool size below, so every row of a full round gets its
     * own thread.
     */
    private int queryLimit = 10;

    private ExecutorService executor = Executors.newFixedThreadPool(queryLimit);


    @Override
    public void encryptOldData(EncryptOldDateRequestDTO encryptOldDateRequestDTO) {

        //从源端查询数据
        List<Map<String, Object>> lists = null;
        //查询结果为空，表示加密完成，直接退出
        while (!CollectionUtils.isEmpty(lists = queryOldData(encryptOldDateRequestDTO))) {
            //数据加密
            Map<String, String> columnInfos = encryptOldDateRequestDTO.getColumnInfos();

            if (CollectionUtils.isEmpty(lists)) {
                return;
            }
            // One count per row. countDown sits in finally so that a failing row still releases
            // the wait.
            final CountDownLatch latch = new CountDownLatch(lists.size());
            List<Future<?>> resultList = new ArrayList<>();
            lists.forEach(map -> {
                resultList.add(executor.submit(() -> {
                    try {
                        // Collects only the columns actually encrypted, so a null column keeps its
                        // value and is left out of the update.
                        Map<String, String> encryptColumnValues = new HashMap<>();
                        //加密每一个字段
                        map.forEach((columnName, columnValue) -> {
                            //主键与空值不需要加密
                            if (columnValue != null && !columnName.equalsIgnoreCase(encryptOldDateRequestDTO.getUnionKey())) {
                                // The key column is skipped by a case-insensitive name match. The
                                // cipher type comes from columnInfos under the column name as the
                                // query returned it.
                                EncryptRequestDTO encryptRequestDTO = new EncryptRequestDTO();
                                // Any non-null value, numbers included, is encrypted as its
                                // String.valueOf text.
                                encryptRequestDTO.setOriginalText(String.valueOf(columnValue));
                                encryptRequestDTO.setAppId(encryptOldDateRequestDTO.getAppId());
                                encryptRequestDTO.setCipherType(columnInfos.get(columnName));
                                // Calls through the injected service, so the Redis cache, the
                                // mask-format shortcut and the collision retries all apply to each
                                // value.
                                String encrypt = cipherFieldService.encrypt(encryptRequestDTO);
                                encryptColumnValues.put(columnName, encrypt);
                            }
                        });

                        //加密结果更新到源库
                        updateEncryptColumns(encryptOldDateRequestDTO, encryptColumnValues,
                                String.valueOf(map.get(encryptOldDateRequestDTO.getUnionKey())));

                    } finally {
                        latch.countDown();
                    }
                }));
            });

            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt is only logged. Control goes on to the Future checks below, where
                // each get waits for its row to finish.
                log.error(e.getMessage(), e);
            }
            //有行加密或更新失败时报错结束, 否则该行标记仍为空, 会被反复查询
            for (Future<?> result : resultList) {
                try {
                    // get rethrows a row's failure wrapped in ExecutionException, and that message
                    // becomes the ServiceException, which ends the run before any further round.
                    result.get();
                } catch (Exception e) {
                    throw new ServiceException(e.getMessage());
                }
            }

        }
    }


    /**
     * Gets a cached template from JdbcUtil for the request's URL and credentials, then runs the
     * update. unionValue is the key column's value as String.valueOf text.
     */
    private void updateEncryptColumns(EncryptOldDateRequestDTO encryptOldDateRequestDTO,
                                      Map<String, String> encryptColumnValues,
                                      String unionValue) {

        JdbcConfig jdbcConfig = new JdbcConfig();
        jdbcConfig.setUrl(encryptOldDateRequestDTO.getUrl());
        jdbcConfig.setPassword(encryptOldDateRequestDTO.getPassword());
        jdbcConfig.setUsername(encryptOldDateRequestDTO.getUsername());
        JdbcTemplate jdbcTemplateCache = JdbcUtil.getJdbcTemplateCache(jdbcConfig);

        // Example: if the map iterates phone=M1, then name=M2, on table t with key id, the SQL is
        // "update t set phone=?, name=?, additional_flag=1 where id=?", bound to M1, M2 and the
        // key value.
        String sql = buildUpdateSql(encryptOldDateRequestDTO, encryptColumnValues);
        //加密值与主键值按参数绑定，顺序与buildUpdateSql中遍历的列顺序一致
        jdbcTemplateCache.update(sql, Stream.concat(encryptColumnValues.values().stream(), Stream.of(unionValue)).toArray());
    }

    /**
     * Uses the same connection lookup as updateEncryptColumns and returns each row as a map from
     * column name to value.
     */
    private List<Map<String, Object>> queryOldData(EncryptOldDateRequestDTO encryptOldDateRequestDTO) {
        JdbcConfig jdbcConfig = new JdbcConfig();
        jdbcConfig.setUrl(encryptOldDateRequestDTO.getUrl());
        jdbcConfig.setPassword(encryptOldDateRequestDTO.getPassword());
        jdbcConfig.setUsername(encryptOldDateRequestDTO.getUsername());
        JdbcTemplate jdbcTemplateCache = JdbcUtil.getJdbcTemplateCache(jdbcConfig);

        String sql = buildQuerySql(encryptOldDateRequestDTO);
        return jdbcTemplateCache.queryForList(sql);
    }


    /**
     * Each encrypted column adds "=?, " and the flag assignment closes the list, so no comma is
     * left trailing. With an empty map, only the flag is set.
     */
    private String buildUpdateSql(EncryptOldDateRequestDTO encryptOldDateRequestDTO, Map<String, String> encryptColumnValues) {
        StringBuilder sql = new StringBuilder("update ");
        sql = sql.append(encryptOldDateRequestDTO.getTableName()).append(" set ");
        for (Map.Entry<String, String> entry : encryptColumnValues.entrySet()) {
            sql = sql.append(entry.getKey()).append("=?, ");
        }
        sql = sql.append(additionalField).append("=1");
        sql = sql.append(" where ").append(encryptOldDateRequestDTO.getUnionKey()).append("=?");
        return sql.toString();
    }


    /**
     * Selects each column in columnInfos plus the key. For example, columns phone and name with
     * key id on table t give "select phone, name, id from t where additional_flag is null limit
     * 10".
     */
    private String buildQuerySql(EncryptOldDateRequestDTO encryptOldDateRequestDTO) {
        Map<String, String> columnInfos = encryptOldDateRequestDTO.getColumnInfos();
        StringBuilder sql = new StringBuilder("select ");
        for (Map.Entry<String, String> entry : columnInfos.entrySet()) {
            sql = sql.append(entry.getKey()).append(", ");
        }
        sql = sql.append(encryptOldDateRequestDTO.getUnionKey());
        sql = sql.append(" from ").append(encryptOldDateRequestDTO.getTableName());
        sql = sql.append(" where ").append(additionalField).append(" is null limit ").append(queryLimit);
        return sql.toString();
    }
}
