package dev.dordera.village;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Who is already working on a given block, so two workers don't take the same
 * job at once. Claims are forgotten after a while so a stuck or despawned worker
 * can't hold a block forever.
 */
public final class WorkClaims {

    private static final long EXPIRY_TICKS = 30 * 60; // ninety seconds

    private record Claim(UUID who, long madeAt) {}

    private static final Map<String, Claim> CLAIMS = new HashMap<>();

    private static String key(final Level level, final BlockPos pos) {
        // The dimension in the key keeps equal coordinates in different dimensions apart.
        return level.dimension().identifier() + "@" + pos.asLong();
    }

    /** Is this block held by someone other than the caller? Stale claims don't count. */
    public static boolean isClaimedByOther(final Level level, final BlockPos pos, final UUID who) {
        final Claim c = CLAIMS.get(key(level, pos));
        if (c == null) return false;
        // With strict >, a claim holds for 1800 ticks after it is made. Stale claims are removed
        // only here, when someone asks.
        if (level.getGameTime() - c.madeAt() > EXPIRY_TICKS) {
            CLAIMS.remove(key(level, pos));
            return false;
        }
        return !c.who().equals(who);
    }

    /** Claims the block for the caller; false if someone else already has it. */
    public static boolean claim(final Level level, final BlockPos pos, final UUID who) {
        if (isClaimedByOther(level, pos, who)) return false;
        // This also refreshes the caller's own claim, restarting its timer.
        CLAIMS.put(key(level, pos), new Claim(who, level.getGameTime()));
        return true;
    }

    public static void release(final Level level, final BlockPos pos, final UUID who) {
        final Claim c = CLAIMS.get(key(level, pos));
        // Only the holder can release. Another worker's claim is left to expire.
        if (c != null && c.who().equals(who)) CLAIMS.remove(key(level, pos));
    }

    public static void clear() {
        CLAIMS.clear();
    }

    private WorkClaims() {}
}
