package dev.dordera.village.rules;

import dev.dordera.village.BuildingScanner;
import dev.dordera.village.RoomRule;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * An Outpost is a small shelter for the Explorer. Rule:
 * <ol>
 *   <li>it needs a bed in the room (the shelter where the explorer sleeps);</li>
 *   <li>the inside must be at most {@value #MAX_SPAN}×{@value #MAX_SPAN} — a tiny lean-to,
 *       not a house.</li>
 * </ol>
 */
public final class OutpostRule implements RoomRule {

    /** Max inside dimension (blocks) for a shelter to count as an outpost, not a house. */
    public static final int MAX_SPAN = 5;

    public static final OutpostRule INSTANCE = new OutpostRule();

    private OutpostRule() {}

    @Override
    @Nullable
    public String problem(ServerLevel level, BuildingScanner.Room room) {
        // The bed is checked first, so a bedless room that is also too large reports only the bed.
        if (room.beds().isEmpty()) {
            return "An Outpost needs a bed in this shelter for the explorer to rest in.";
        }
        // The larger horizontal span decides. A 4x6 inside gives 6, which is over 5 and is
        // refused. A 5x5 inside passes. Height is not limited.
        int span = Math.max(room.interior().getXSpan(), room.interior().getZSpan());
        if (span > MAX_SPAN) {
            return "An Outpost is a small shelter: the inside is "
                + room.interior().getXSpan() + "x" + room.interior().getZSpan()
                + " but may be at most " + MAX_SPAN + "x" + MAX_SPAN
                + ". Make it smaller (or use a Home Marker for a house).";
        }
        return null;
    }
}
