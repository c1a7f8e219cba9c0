package com.evsatia.zipkin.utils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * trace id 与 span id 生成
 */
public class IdUtils {

    //随机 id, zipkin 不接受 0
    public static long get() {
        long id;
        // Zero is drawn again. The chance of zero is 1 in 2^64.
        do {
            id = ThreadLocalRandom.current().nextLong();
        } while (id == 0);
        return id;
    }
}
