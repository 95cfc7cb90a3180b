package dev.dordera.entity.goal;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.explorer.Compass;
import dev.dordera.explorer.Expeditions;
import dev.dordera.explorer.ExplorerAttachments;
import dev.dordera.explorer.Nearby;
import dev.dordera.explorer.Visitors;
import dev.dordera.village.EventLog;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;

import org.jetbrains.annotations.Nullable;

/**
 * Walk a visitor whose stay has run out to the edge of the village and
 * despawn it there. If no reachable exit is found, or the walk times out,
 * the visitor despawns on the spot.
 */
public class LeaveVillageGoal extends Goal {

    private static final int WALK_TIMEOUT = 200;
    private static final double SPEED = 1.1;

    private final SettlerEntity visitor;
    private @Nullable BlockPos exit;
    private int timeout;
    private boolean leaving;

    public LeaveVillageGoal(SettlerEntity visitor) {
        this.visitor = visitor;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // Once leaving has begun, the goal stays usable so an interrupted exit is resumed.
        if (leaving) return true;
        var data = ExplorerAttachments.visitor(visitor);
        return data != null && visitor.level().getGameTime() >= data.leaveAt();
    }

    @Override
    public boolean canContinueToUse() {
        return leaving && visitor.isAlive();
    }

    @Override
    public void start() {
        // start runs again when the goal resumes after being pre-empted. The guard keeps the
        // message, log entry and timeout from repeating.
        if (leaving) return;   // already on the way out
        leaving = true;
        timeout = WALK_TIMEOUT;
        if (!(visitor.level() instanceof ServerLevel level)) return;
        Nearby.tell(level, visitor.blockPosition(), "The visitor left.", Nearby.GREY);
        visitor.setActivity("leaving: nobody offered me a job in time");
        EventLog.write("settler " + visitor.shortId() + " Visitor",
                "left: nobody offered a job in time");

        TownHallBlockEntity hall = Visitors.hallOf(visitor);
        exit = hall == null ? null : findExit(level, hall);
        if (exit == null) visitor.discard();    // boxed in: just go
        else VillageWork.walkTo(visitor, exit, SPEED);
    }

    /** Edge point in the direction from the Town Hall towards the visitor,
     * turning further around if that way out cannot be reached. */
    private @Nullable BlockPos findExit(ServerLevel level, TownHallBlockEntity hall) {
        Compass away = Compass.towards(hall.getBlockPos(), visitor.blockPosition());
        // Straight away from the hall first, then ever wider turns, then back.
        for (int step : new int[] {0, 1, -1, 2, -2, 3, -3, 4}) {
            BlockPos edge = Expeditions.edgeTowards(level, hall, away.rotate(step));
            if (edge == null) continue;
            // Accuracy 0: the path has to reach the edge block itself, not just come close.
            Path route = visitor.getNavigation().createPath(edge, 0);
            if (route != null && route.canReach()) return edge;
        }
        return null;
    }

    @Override
    public void tick() {
        if (exit == null) return;
        // Despawns on arrival, or after 200 ticks of walking even if the exit was never reached.
        if (VillageWork.isNear(visitor, exit, 1.6) || --timeout <= 0) {
            visitor.discard();
            return;
        }
        // Re-paths only every 40 ticks, and only when navigation has stopped, so a path still
        // being followed is not restarted.
        if (timeout % 40 == 0 && visitor.getNavigation().isDone()) VillageWork.walkTo(visitor, exit, SPEED);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Without this the goal ticks at a reduced rate and the timeout would count slower than
        // game ticks.
        return true;
    }
}
