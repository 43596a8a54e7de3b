/*
 * Creates a random UUID without dashes on the first call; synchronization keeps concurrent first
 * calls from making two.
 */
package cn.fennoza.ads.android;

import java.util.UUID;

final class SessionInfo {
    private static String sessionId;

    // one id for the whole process
    static synchronized String getSessionId() {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString().replace("-", "");
        }
        return sessionId;
    }
}
