/*
 * Maps a string key to a bucket index: hash takes the MD5 digest of the key's UTF-8 bytes, packs
 * its first four bytes little-endian into an unsigned 32-bit value, and reduces it modulo the
 * bucket count. main prints two sample indexes for 64 buckets.
 */
package com.calletix.dal.sharding;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashAlgorithmUtil {

    /**
     * Example: a hashCode of 1000 with number 64 gives 40. A null or zero number throws.
     */
    public static long hash(String paramValue, Integer number) {
        long hashCode = HashAlgorithm.KETAMA_HASH.hash(computeMd5(paramValue), 0);
        long index = hashCode % number;
        return Math.abs(index);
    }

    public static BigInteger mod(BigInteger key, BigInteger length) {
        return key.mod(length);
    }

    public static byte[] computeMd5(String k) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(k.getBytes(StandardCharsets.UTF_8));
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 not supported", e);
        }
    }

    public enum HashAlgorithm {

        KETAMA_HASH;

        /**
         * Compute the hash for the given key.
         *
         * @return a positive integer hash
         */
        public long hash(byte[] digest, int nTime) {
            // nTime picks a 4-byte group of the digest, with byte nTime*4 lowest, and the mask
            // keeps the result in 0..2^32-1.
            return (
                    ((long) (digest[3 + nTime * 4] & 0xff) << 24)
                            | ((long) (digest[2 + nTime * 4] & 0xff) << 16)
                            | ((long) (digest[1 + nTime * 4] & 0xff) << 8)
                            | (digest[nTime * 4] & 0xff)
            ) & 0xffffffffL;
        }
    }

    public static void main(String[] args) {
        int size = 64;
        System.out.println(hash("IFF211119113454940423619", size));
        System.out.println(hash("FC0012000089", size));
    }

}
