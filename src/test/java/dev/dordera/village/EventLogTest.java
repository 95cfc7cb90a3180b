/*
 * Checks that EventLog lines wait in memory and reach dordera/events.log only on the flush at a
 * whole second, every 20 ticks.
 */
package dev.dordera.village;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.LiveServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The event log reaches its file on the server's once-a-second flush. */
class EventLogTest {
    @TempDir
    Path dir;

    @Test
    void linesReachTheFileOnTheNextWholeSecond() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            Path file = dir.resolve("dordera/events.log");
            assertTrue(Files.readString(file).contains("[server] started (world 'world')"));
            // Runs to the last tick before the next multiple of 20; at tick 45 that is 20 − 5 − 1
            // = 14 ticks, reaching tick 59.
            s.ticks(20 - s.server.getTickCount() % 20 - 1);
            EventLog.write("test", "a line written mid-second");
            assertFalse(Files.readString(file).contains("a line written mid-second"));
            // One more tick reaches the whole second, and the line is flushed with its source in
            // brackets.
            s.ticks(1);
            assertTrue(Files.readString(file).contains("[test] a line written mid-second"));
        }
    }
}
