/*
 * A plain ThreadPoolExecutor under its own type; the constructor passes all pool settings straight
 * through, so submit returns ordinary Futures.
 */
package com.htc.dnatransfer.legacy.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FrisbeeExecutor extends ThreadPoolExecutor {
    public FrisbeeExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
}
