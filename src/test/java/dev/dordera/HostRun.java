package dev.dordera;

import host.ExampleHost;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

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
}
