package dev.dordera.village;

import dev.dordera.Dordera;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * A plain-text log of village events, written to
 * {@code dordera/events.log} in the server directory. Every line is
 * stamped with the real wall-clock time and also sent to the game log. The
 * file is rolled over to a timestamped archive once it grows past
 * {@link #ROLLOVER_BYTES}.
 *
 * <p>A failing write never throws into game logic; it is logged and dropped.
 */
public final class EventLog {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Object LOCK = new Object();
    /**
     * 50 × 1024 × 1024 = 52,428,800.
     */
    private static final long ROLLOVER_BYTES = 50L * 1024 * 1024;

    /** Guarded by LOCK. */
    private static @Nullable BufferedWriter writer;
    private static @Nullable Path file;
    private static long written;

    public static void open(MinecraftServer server) {
        synchronized (LOCK) {
            // Reopening closes any writer that is already open first, which writes its "stopping"
            // line.
            close();
            try {
                Path dir = server.getServerDirectory().resolve("dordera");
                Files.createDirectories(dir);
                file = dir.resolve("events.log");
                writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                // Counting starts from the existing file size, so text appended on earlier runs
                // counts toward rollover.
                written = Files.size(file);
                // write takes LOCK again; Java monitors are reentrant, so this does not deadlock.
                write("server", "started (world '" + server.getWorldData().getLevelName() + "')");
                flush();
            } catch (IOException e) {
                Dordera.LOGGER.warn("Could not open the Dordera event log: {}", e.toString());
                // From here on, events only reach the game log.
                writer = null;
            }
        }
    }

    public static void close() {
        synchronized (LOCK) {
            if (writer != null) {
                try {
                    write("server", "stopping");
                    writer.close();
                } catch (IOException ignored) {
                }
                // The writer is dropped even when close fails, so later writes only reach the game
                // log.
                writer = null;
            }
        }
    }

    /** The current log file's path, when open. */
    public static @Nullable Path path() {
        // The last path is still returned after close.
        return file;
    }

    /**
     * Record one line. {@code source} is the line's prefix.
     *
     * <p>Lines whose source starts with {@code "settler "} go to the game log
     * at DEBUG; all others at INFO.
     */
    public static void write(String source, String message) {
        // The time is stamped before LOCK is taken, so under contention lines can land in the file
        // slightly out of time order.
        String line = "[" + LocalDateTime.now().format(STAMP) + "] [" + source + "] " + message;
        // The game log gets the line even when the file is not open.
        if (source.startsWith("settler ")) {
            Dordera.LOGGER.debug("{}: {}", source, message);
        } else {
            Dordera.LOGGER.info("{}: {}", source, message);
        }
        synchronized (LOCK) {
            if (writer == null) {
                return;
            }
            try {
                writer.write(line);
                writer.newLine();
                // The count is in characters plus one per line, so the threshold is approximate.
                written += line.length() + 1;
                if (written > ROLLOVER_BYTES) {
                    rollover();
                }
            } catch (IOException e) {
                Dordera.LOGGER.warn("Event log write failed: {}", e.toString());
            }
        }
    }

    public static void flush() {
        synchronized (LOCK) {
            if (writer == null) {
                return;
            }
            try {
                writer.flush();
            } catch (IOException e) {
                Dordera.LOGGER.warn("Event log flush failed: {}", e.toString());
            }
        }
    }

    /**
     * Called only from write while LOCK is held; an IOException goes to write's catch.
     */
    private static void rollover() throws IOException {
        if (writer == null || file == null) {
            return;
        }
        writer.close();
        writer = null;
        // The archive name is stamped to the second, next to the live file.
        Path archived = file.resolveSibling("events-"
            + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".log");
        try {
            Files.move(file, archived);
        } finally {
            // A failed move leaves the live file in place, and it is written on.
            writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            written = 0;
        }
        Dordera.LOGGER.info("Event log rolled over to {}", archived.getFileName());
    }

    private EventLog() {
    }
}
