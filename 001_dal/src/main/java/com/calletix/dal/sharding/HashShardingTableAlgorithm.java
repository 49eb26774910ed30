/*
 * Chooses the physical table for a precise sharding value. It hashes the value into as many
 * buckets as there are available tables, then appends `_index` to the logical table name.
 */
package com.calletix.dal.sharding;

import java.util.Collection;

import org.apache.shardingsphere.api.sharding.standard.PreciseShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.standard.PreciseShardingValue;

public class HashShardingTableAlgorithm implements PreciseShardingAlgorithm<String> {
    @Override
    public String doSharding(Collection<String> availableTargetNames,
                             PreciseShardingValue<String> shardingValue) {
        Object value = shardingValue.getValue();
        // Concatenating with an empty string turns any value into text, so a null value becomes
        // "null".
        long index = HashAlgorithmUtil.hash(value + "", availableTargetNames.size());
        String tableName = shardingValue.getLogicTableName() + "_" + index;
        // For example, with a logic table `chat` and an index of 3, the target is `chat_3`; if
        // that name is not configured, the call fails.
        if (availableTargetNames.contains(tableName)) {
            return tableName;
        }
        throw new UnsupportedOperationException(
                String.format("table: %s, shardingValue: %s, size: %s, index: %s, 分表%s不存在",
                        shardingValue.getLogicTableName(), value, availableTargetNames.size(), index, tableName));
    }

    /**
     * Prints the bucket for one sample id across 16 tables.
     */
    public static void main(String[] args) {
        System.out.println(HashAlgorithmUtil.hash("25242815777144832", 16));
    }
}
