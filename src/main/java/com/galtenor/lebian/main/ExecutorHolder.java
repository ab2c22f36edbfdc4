/*
 * Holds two process-wide BoundedExecutor pools, each with 20 core and 20 maximum threads.
 */
package com.galtenor.lebian.main;

public class ExecutorHolder {

    static BoundedExecutor secondaryPool;
    static BoundedExecutor primaryPool;

    public static BoundedExecutor getSecondaryPool() {
        // Each pool is created on its first request under the shared ExecutorHolder class lock.
        // Later calls return the same instance.
        if (secondaryPool == null) {
            synchronized (ExecutorHolder.class) {
                if (secondaryPool == null) {
                    secondaryPool = new BoundedExecutor(20, 20);
                }
            }
        }

        return secondaryPool;

    }

    public static BoundedExecutor getPrimaryPool() {
        if (primaryPool == null) {
            synchronized (ExecutorHolder.class) {
                if (primaryPool == null) {
                    primaryPool = new BoundedExecutor(20, 20);
                }
            }
        }

        return primaryPool;
    }
}
