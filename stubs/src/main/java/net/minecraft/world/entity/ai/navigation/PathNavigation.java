// Stand-in of the host: finds paths by breadth-first search over standable cells and walks them.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import org.jetbrains.annotations.Nullable;

public class PathNavigation {
    /**
     * A fixed cap, whereas the game limits visited nodes by the mob's follow range, sixteen nodes
     * per block.
     */
    private static final int MAX_VISITED = 60_000;
    private static final int[][] STEPS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    private static final int[] DYS = {0, 1, -1};

    protected final Mob mob;
    protected final Level level;
    protected final NodeEvaluator nodeEvaluator = new NodeEvaluator();
    protected @Nullable Path path;
    protected double speedModifier;
    private float requiredPathLength = 16.0F;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public NodeEvaluator getNodeEvaluator() {
        return nodeEvaluator;
    }

    public void setCanFloat(boolean canFloat) {
        nodeEvaluator.setCanFloat(canFloat);
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        nodeEvaluator.setCanOpenDoors(canOpenDoors);
    }

    public boolean canOpenDoors() {
        return nodeEvaluator.canOpenDoors();
    }

    public void setRequiredPathLength(float length) {
        this.requiredPathLength = length;
    }

    /** How far from the mob a path may lead: the follow range, or the required length when larger. */
    public float getMaxDistance() {
        return Math.max((float) mob.getAttributeValue(Attributes.FOLLOW_RANGE), requiredPathLength);
    }

    public @Nullable Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    /**
     * A path to the target, or as close as the search got (then canReach() is false). The target counts
     * as reached within {@code accuracy} blocks horizontally (and one block up or down).
     */
    public @Nullable Path createPath(BlockPos target, int accuracy) {
        BlockPos start = startCell();
        int range = (int) Math.ceil(getMaxDistance());
        Long2LongOpenHashMap parent = new Long2LongOpenHashMap();
        Long2BooleanOpenHashMap standable = new Long2BooleanOpenHashMap();
        Long2BooleanOpenHashMap passable = new Long2BooleanOpenHashMap();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        parent.put(start.asLong(), start.asLong());
        queue.enqueue(start.asLong());
        BlockPos best = start;
        double bestDist = start.distSqr(target);
        boolean found = false;
        // Plain breadth-first search by step count; the game runs an A* search that weighs node
        // costs such as water and danger, so the chosen routes can differ.
        while (!queue.isEmpty()) {
            long key = queue.dequeueLong();
            BlockPos cur = BlockPos.of(key);
            if (reached(cur, target, accuracy)) {
                best = cur;
                found = true;
                break;
            }
            double d = cur.distSqr(target);
            if (d < bestDist) {
                best = cur;
                bestDist = d;
            }
            if (parent.size() >= MAX_VISITED) continue;
            for (int[] step : STEPS) {
                for (int dy : DYS) {
                    int x = cur.getX() + step[0];
                    int y = cur.getY() + dy;
                    int z = cur.getZ() + step[1];
                    long next = new BlockPos(x, y, z).asLong();
                    if (parent.containsKey(next) || Math.abs(x - start.getX()) > range || Math.abs(z - start.getZ()) > range
                            || Math.abs(y - start.getY()) > range) continue;
                    // Stepping up needs room above the head; stepping down needs room over the lower cell.
                    if (dy == 1 && !passable.computeIfAbsent(cur.above(2).asLong(), k -> nodeEvaluator.isPassable(level, BlockPos.of(k)))) continue;
                    if (dy == -1 && !passable.computeIfAbsent(new BlockPos(x, y + 2, z).asLong(), k -> nodeEvaluator.isPassable(level, BlockPos.of(k)))) continue;
                    if (!standable.computeIfAbsent(next, k -> nodeEvaluator.isStandable(level, BlockPos.of(k)))) continue;
                    parent.put(next, key);
                    queue.enqueue(next);
                }
            }
        }
        List<BlockPos> nodes = new ArrayList<>();
        for (long p = best.asLong(); ; p = parent.get(p)) {
            nodes.add(BlockPos.of(p));
            if (p == start.asLong()) break;
        }
        Collections.reverse(nodes);
        return new Path(nodes, target, found);
    }

    private static boolean reached(BlockPos cell, BlockPos target, int accuracy) {
        return Math.abs(cell.getX() - target.getX()) <= accuracy && Math.abs(cell.getZ() - target.getZ()) <= accuracy
                && Math.abs(cell.getY() - target.getY()) <= Math.max(1, accuracy);
    }

    private BlockPos startCell() {
        BlockPos at = mob.blockPosition();
        for (BlockPos p : new BlockPos[] {at, at.above(), at.below()}) {
            if (nodeEvaluator.isStandable(level, p)) return p;
        }
        return at;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null || path.getNodeCount() == 0) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        return true;
    }

    public @Nullable Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public void stop() {
        path = null;
    }

    /** Walks along the path: movement speed times the speed modifier, in blocks per tick. */
    public void tick() {
        // The game's navigation only sets a wanted position on the mob's move control, which walks
        // with physics; this moves the mob itself with setPos and sets its yaw, with no collision
        // or gravity.
        double budget = Math.min(1.0, Math.max(0.05, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier));
        while (budget > 1.0E-6 && path != null && !path.isDone()) {
            BlockPos next = path.getNextNodePos();
            double tx = next.getX() + 0.5;
            double tz = next.getZ() + 0.5;
            double dx = tx - mob.getX();
            double dz = tz - mob.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 3.0 || Math.abs(next.getY() - mob.getY()) > 2.0) {
                stop();
                return;
            }
            if (dist > 1.0E-4) mob.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
            if (dist <= budget) {
                mob.setPos(tx, next.getY(), tz);
                budget -= dist;
                path.advance();
                if (!path.isDone() && !nodeEvaluator.isStandable(level, path.getNextNodePos())) stop();
            } else {
                double y = Math.max(mob.getY(), next.getY());
                mob.setPos(mob.getX() + dx / dist * budget, y, mob.getZ() + dz / dist * budget);
                budget = 0;
            }
        }
    }
}
