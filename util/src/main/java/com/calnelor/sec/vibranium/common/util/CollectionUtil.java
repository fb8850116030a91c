/*
 * Small list helpers: a null-tolerant emptiness check, and splitting a list into consecutive
 * batches.
 */
package com.calnelor.sec.vibranium.common.util;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtil {

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * 按批次大小把列表切成连续的子列表, 每个子列表最多 batchSize 个元素
     */
    public static <T> List<List<T>> splitListByBatch(List<T> list, int batchSize) {
        List<List<T>> lists = new ArrayList<>();
        // batchSize must be positive for the index to advance.
        for (int i = 0; i < list.size(); i += batchSize) {
            // subList returns views backed by the input, so changing the input's size later
            // invalidates them; for example, size 7 with batchSize 3 gives [0,3), [3,6) and [6,7).
            lists.add(list.subList(i, Math.min(i + batchSize, list.size())));
        }
        return lists;
    }
}
