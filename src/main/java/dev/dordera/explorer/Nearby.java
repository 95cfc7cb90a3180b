package dev.dordera.explorer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Chat that belongs to a place, not to a person.
 *
 * Messages go only to the players within hearing of a position; distance alone decides, blocks do
 * not muffle a voice.
 */
public final class Nearby {

    /** Hearing range in blocks. */
    public static final int HEARING = 64;

    /** The colour of a warning. */
    public static final int RED = 0xFF5555;
    /** The colour of good news. */
    public static final int GREEN = 0x55FF55;
    /** The colour of a plain note. */
    public static final int GREY = 0xAAAAAA;

    /** Sends {@code message} only to the players within {@code radius} blocks of {@code at}. */
    public static void tell(ServerLevel level, BlockPos at, int radius, Component message) {
        // Squared distances avoid a square root; the cast comes before multiplying so large radii
        // cannot overflow int. Radius 64 gives 4096.
        double r2 = (double) radius * radius;
        for (ServerPlayer player : level.players()) {
            // Measured between block positions in full 3D, so height counts as much as horizontal
            // distance.
            if (player.blockPosition().distSqr(at) <= r2) {
                player.sendSystemMessage(message);
            }
        }
    }

    /** Sends one line of {@code text} in {@code colour} to the players who can hear {@code at}. */
    public static void tell(ServerLevel level, BlockPos at, String text, int colour) {
        tell(level, at, HEARING, Component.literal(text).withColor(colour));
    }

    /** A tick span as words, rounded to the nearest minute. */
    public static String minutes(long ticks) {
        // 1200 ticks is one minute at 20 ticks a second. Rounds half up: 1800 ticks gives 2
        // minutes, 599 gives 0 and reads "less than a minute".
        long minutes = Math.round(ticks / 1200.0);
        if (minutes <= 0) {
            return "less than a minute";
        }
        if (minutes == 1) {
            return "about a minute";
        }
        return "about " + minutes + " minutes";
    }

    /** A tick span as rounded minutes, at least one, in the short form a badge or a sign can afford. */
    public static String shortMinutes(long ticks) {
        // Never shows zero: 0 ticks reads "1 min".
        long minutes = Math.max(1, Math.round(ticks / 1200.0));
        return minutes + " min";
    }

    private Nearby() {
    }
}
