/*
 * Polling helpers for tests whose app code works on background threads or logs its results.
 */
package com.renmerex.app;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Waits for the app's background threads, which post to the server replacement. */
final class TestSupport {
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 s, then fails the test; the condition runs on the test
        // thread, so main-looper work happens only if the condition idles the looper itself.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met within 20 s");
            }
            Thread.sleep(50);
        }
    }

    static boolean logged(String tag, String messageStart) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(messageStart)) {
                return true;
            }
        }
        return false;
    }
}
