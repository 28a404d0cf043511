/*
 * Captures slf4j-simple output by swapping System.err, then checks that a SamplingLogger with a
 * 200 ms interval logs each name at most once per interval. The first two reads fall in one
 * interval and the write is logged once. The read after 300 ms is logged again, giving 2 reads and
 * 1 write.
 */
package com.elverel.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SamplingLoggerTest {

    @Test
    void logsEachNameAtMostOncePerInterval() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream err = System.err;
        // slf4j-simple writes to whatever System.err is at the time of the call.
        System.setErr(new PrintStream(out, true));
        try {
            final SamplingLogger logger = new SamplingLogger(SamplingLoggerTest.class, 200);
            logger.log("read");
            logger.log("read");
            logger.log("write");
            Thread.sleep(300);
            logger.log("read");
        } finally {
            // Restored in finally so later tests write to the real stream even if logging throws.
            System.setErr(err);
        }
        // A limit of −1 keeps trailing empty strings, so the number of parts minus one equals the
        // number of occurrences. For example, "xLOG- readyLOG- read" splits into 3 parts, which
        // means 2 occurrences.
        assertEquals(2, out.toString().split("LOG- read", -1).length - 1);
        assertEquals(1, out.toString().split("LOG- write", -1).length - 1);
    }
}
