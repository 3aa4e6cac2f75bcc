/*
 * Exposes one permission name as a string constant inside a nested permission class.
 */
package com.huawei.wearable.ota;

public final class Manifest {
    public static final class permission {
        public static final String NEW_VERSION_PERMISSION = "com.huawei.thermal.permission.NEW_VERSION_PERMISSION";
    }
}
