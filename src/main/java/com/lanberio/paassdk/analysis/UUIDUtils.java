package com.lanberio.paassdk.analysis;

import java.util.UUID;

/**
 * Session ids for analytics.
 */
public class UUIDUtils {

    /**
     * A random UUID without dashes (32 hex chars).
     */
    public static String getSissionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
