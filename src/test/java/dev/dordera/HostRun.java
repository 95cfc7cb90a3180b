package dev.dordera;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test helper: feeds the example host its input lines, as a player types them, and returns what it printed. */
public final class HostRun {
    private HostRun() {
    }

    public static String play(Path world, String... lines) throws java.io.IOException {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            ExampleHost.run(world, new BufferedReader(new StringReader(String.join("\n", lines) + "\n")));
        } finally {
            System.setOut(old);
        }
        String out = buffer.toString(StandardCharsets.UTF_8);
        old.print(out);
        return out;
    }

    /** Plays a scene's lines, then more. */
    public static String play(Path world, List<String> scene, String... more) throws java.io.IOException {
        List<String> all = new ArrayList<>(scene);
        Collections.addAll(all, more);
        return play(world, all.toArray(String[]::new));
    }

    /** The lines printed after the given input line (up to the next input line). */
    public static String after(String out, String input) {
        int at = out.indexOf("> " + input + "\n");
        assertTrue(at >= 0, "no input line " + input);
        int end = out.indexOf("\n> ", at + 3);
        return end < 0 ? out.substring(at) : out.substring(at, end);
    }

    /** The mod's event log beside the world folder. */
    public static String events(Path dir) throws java.io.IOException {
        return Files.readString(dir.resolve("dordera/events.log"), StandardCharsets.UTF_8);
    }

    public static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    /** Asserts that the text holds every one of the parts. */
    public static void has(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), "missing: " + part);
        }
    }
}
