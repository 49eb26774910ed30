/*
 * Tests HashAlgorithmUtil.hash with four buckets over 200 keys. Each index must stay in 0 to 3,
 * must repeat for the same key, and the keys together must reach all four buckets. It also pins
 * one exact value and expects zero buckets to throw.
 */
package com.calletix.dal.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HashAlgorithmUtilTest {

    @Test
    void hashIsStableInRangeAndSpreads() {
        Set<Long> seen = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            long index = HashAlgorithmUtil.hash("chat" + i, 4);
            assertTrue(index >= 0 && index < 4);
            assertEquals(index, HashAlgorithmUtil.hash("chat" + i, 4));
            seen.add(index);
        }
        assertEquals(4, seen.size());
        // The first four MD5 bytes of "a" (0cc175b9...) read little-endian are 0xb975c10c.
        assertEquals(0xb975c10cL % 64, HashAlgorithmUtil.hash("a", 64));
        assertThrows(ArithmeticException.class, () -> HashAlgorithmUtil.hash("a", 0));
    }
}
