/*
 * Checks that Logger forwards to a tracked ExtendedLogService while one is registered and falls
 * back to java.util.logging once it is gone. The recording service is registered before the test
 * bundle starts, and its lines are cleared afterwards to drop anything logged during startup.
 */
package com.norvatro.osgi.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatro.osgi.FelixTest;
import com.norvatro.osgi.services.log.ExtendedLogService;
import com.norvatro.osgi.testbundle.TestActivator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

class LoggerTest extends FelixTest {

    /** Records each line as "class level message". */
    static class RecordingLogService implements ExtendedLogService {
        final List<String> lines = new ArrayList<>();

        @Override
        public void info(final String clazz, final String message) {
            log(clazz, 3, message, null);
        }

        @Override
        public void log(final String clazz, final int level, final String message, final Throwable t) {
            lines.add(clazz + " " + level + " " + message);
        }

        @Override
        public boolean isDebugEnabled(final String clazz) {
            // Debug is enabled only for the class name "debugged", so a per-class answer can be
            // told apart from a fixed one.
            return clazz.equals("debugged");
        }

        @Override
        public int getLogLevel(final String clazz) {
            // A fixed 2, so Logger answering 2 shows that the value came from this service.
            return 2;
        }
    }

    @Test
    void writesToTheTrackedLogServiceElseToJavaLogging() throws Exception {
        final RecordingLogService logService = new RecordingLogService();
        final ServiceRegistration registration = system.registerService(ExtendedLogService.class.getName(), logService, null);
        final Bundle bundle = startBundle(TestActivator.class);
        logService.lines.clear();

        final Logger logger = Logger.getLogger("test.Logged");
        logger.error("e");
        logger.warn("w");
        logger.info("i");
        logger.debug("d");
        // Error, warn, info and debug arrive as 1 to 4, and debug is written although
        // isDebugEnabled is false for this class, so Logger does not filter on it.
        assertEquals(Arrays.asList("test.Logged 1 e", "test.Logged 2 w", "test.Logged 3 i", "test.Logged 4 d"), logService.lines);
        assertFalse(logger.isDebugEnabled());
        assertTrue(Logger.getLogger("debugged").isDebugEnabled());
        assertTrue(logger.isWarnEnabled());
        assertEquals(2, logger.getLogLevel());

        registration.unregister();
        final List<LogRecord> records = new ArrayList<>();
        final java.util.logging.Logger javaLogger = java.util.logging.Logger.getLogger("test.Logged");
        // A handler on the java.util.logging logger of the same name catches the fallback record.
        javaLogger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        logger.warn("w");
        // Still four lines: after unregister nothing reaches the recording service, and the
        // warning arrives as a WARNING record instead.
        assertEquals(4, logService.lines.size());
        assertEquals(Level.WARNING, records.get(0).getLevel());
        assertEquals("w", records.get(0).getMessage());
        // No level of its own: the root logger's INFO applies.
        assertEquals(3, logger.getLogLevel());
        // Uninstalled here because this class has no AfterEach of its own.
        bundle.uninstall();
    }
}
