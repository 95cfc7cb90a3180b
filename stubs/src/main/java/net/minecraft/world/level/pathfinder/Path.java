// Stand-in of the host: a walk from cell to cell, and whether it ends at its target.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public final class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    /** Whether the path ends at its target (otherwise it ends as close as it could get). */
    public boolean canReach() {
        return reached;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public void advance() {
        nextNodeIndex++;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public BlockPos getNodePos(int index) {
        return nodes.get(index);
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public BlockPos getNextNodePos() {
        return nodes.get(nextNodeIndex);
    }

    @Override
    public String toString() {
        return "Path(" + nodes.size() + " nodes to " + target.toShortString() + (reached ? ")" : ", partial)");
    }
}
