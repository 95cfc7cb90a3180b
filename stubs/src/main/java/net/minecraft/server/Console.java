// Stand-in of the host: the one place where the host prints what a player would see.
package net.minecraft.server;

/**
 * Prints host lines to standard output. A line identical to the one before it is not printed
 * again: the repeats are counted and told once, when another line comes or on {@link #flush()}.
 */
public final class Console {
    private static String last;
    private static int repeats;

    private Console() {
    }

    public static synchronized void line(String text) {
        if (text.equals(last)) {
            repeats++;
            return;
        }
        flush();
        last = text;
        System.out.println(text);
    }

    public static synchronized void flush() {
        if (repeats > 0) {
            System.out.println("  (the line above " + repeats + " more time" + (repeats == 1 ? "" : "s") + ")");
        }
        repeats = 0;
        last = null;
        System.out.flush();
    }
}
