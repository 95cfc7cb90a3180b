package dev.dordera.entity.goal;

import dev.dordera.entity.SettlerEntity;
import dev.dordera.explorer.ExplorerAttachments;
import dev.dordera.explorer.Nearby;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

import org.jetbrains.annotations.Nullable;

/**
 * A visiting settler waits at its announced post for a job token. This goal only walks the
 * visitor back to the post and reports, while it waits there, how long until it leaves.
 */
public class WaitAtPostGoal extends Goal {

    /** "Near" for a visitor waiting at his announced post. */
    public static final double NEAR = 3.0;
    /**
     * Smaller than NEAR. A finished walk therefore ends well inside the waiting radius, and the
     * next check reports waiting instead of walking again.
     */
    private static final double ARRIVED = 2.0;
    private static final int CHECK = 40;
    private static final int REPATH = 40;
    private static final int WALK_TIMEOUT = 600;

    private final SettlerEntity visitor;
    @Nullable private BlockPos post;
    private int checkTimer;
    private int repath;
    private int timeout;

    public WaitAtPostGoal(SettlerEntity visitor) {
        this.visitor = visitor;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // A busy visitor is left alone.
        if (visitor.isBusy()) return false;
        // Starting from 0 the first call passes. After that the post is checked once every CHECK
        // calls.
        if (--checkTimer > 0) return false;
        checkTimer = CHECK;

        final var data = ExplorerAttachments.visitor(visitor);
        if (data == null) return false;
        if (VillageWork.isNear(visitor, data.post(), NEAR)) {
            // Clamped so the message shows 0 once leaveAt has passed rather than a negative time.
            long left = Math.max(0, data.leaveAt() - visitor.level().getGameTime());
            visitor.setActivity("visiting: waiting at " + data.post().toShortString()
                    + " for a job token; leaving in " + Nearby.shortMinutes(left));
            // At the post the goal never runs; it only refreshes the activity text.
            return false;
        }
        this.post = data.post();
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Stop when busy, arrived, or the walk has timed out.
        return post != null && timeout > 0 && !visitor.isBusy() && !VillageWork.isNear(visitor, post, ARRIVED);
    }

    @Override
    public void start() {
        timeout = WALK_TIMEOUT;
        repath = REPATH;
        // Timers are set even without a post, so canContinueToUse still fails at once.
        if (post == null) return;
        visitor.setActivity("visiting: walking to " + post.toShortString() + " to wait for a job token");
        VillageWork.walkTo(visitor, post, 1.0);
    }

    @Override
    public void tick() {
        // After WALK_TIMEOUT ticks the walk ends even if the post was not reached. canUse may
        // start it again at the next check.
        timeout--;
        if (post == null) return;
        if (--repath <= 0) {
            repath = REPATH;
            // Re-paths only if navigation has finished, so a path still in progress is left alone.
            if (visitor.getNavigation().isDone()) VillageWork.walkTo(visitor, post, 1.0);
        }
    }

    @Override
    public void stop() {
        post = null;
        visitor.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }
}
