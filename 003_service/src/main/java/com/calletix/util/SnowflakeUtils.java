/*
 * Builds 64-bit ids from the time, the low 10 bits of the process id, and a per-millisecond
 * counter. lastTime and sequence are shared static state, guarded by the synchronized nextId.
 */
package com.calletix.util;

/**
 * 雪花算法 id：41 位毫秒时间戳、10 位机器号、12 位序号，同一进程内单调递增且不重复
 */
public class SnowflakeUtils {

    private static final long EPOCH = 1672531200000L;
    private static final long WORKER_ID = (ProcessHandle.current().pid() & 0x3FF);

    private static long lastTime = -1L;
    private static long sequence = 0L;

    public static synchronized long nextId() {
        long now = System.currentTimeMillis();
        // If the clock goes backwards, the last timestamp is reused so that ids never decrease.
        if (now < lastTime) {
            now = lastTime;
        }
        if (now == lastTime) {
            // The counter wraps after 4096 ids in one millisecond. The 4097th id then takes
            // sequence 0 with a timestamp of lastTime + 1.
            sequence = (sequence + 1) & 0xFFF;
            if (sequence == 0) {
                // 本毫秒序号用尽，借用下一毫秒
                now = lastTime + 1;
            }
        } else {
            sequence = 0L;
        }
        lastTime = now;
        // The layout is time since EPOCH above bit 22, the worker number in bits 12 to 21, and the
        // sequence in bits 0 to 11.
        return ((now - EPOCH) << 22) | (WORKER_ID << 12) | sequence;
    }
}
