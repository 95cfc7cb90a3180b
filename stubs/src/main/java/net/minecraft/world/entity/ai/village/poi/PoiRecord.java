// Stand-in of the host: one point of interest with its free tickets.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public final class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> poiType;
    private int freeTickets;

    PoiRecord(BlockPos pos, Holder<PoiType> poiType) {
        this.pos = pos.immutable();
        this.poiType = poiType;
        this.freeTickets = poiType.value().maxTickets();
    }

    public BlockPos getPos() {
        return pos;
    }

    public Holder<PoiType> getPoiType() {
        return poiType;
    }

    public int getFreeTickets() {
        return freeTickets;
    }

    public boolean hasSpace() {
        return freeTickets > 0;
    }

    public boolean isOccupied() {
        return freeTickets != poiType.value().maxTickets();
    }

    boolean acquireTicket() {
        if (freeTickets <= 0) {
            return false;
        }
        // Marks nothing dirty; Minecraft's record runs a save callback when its ticket count
        // changes.
        freeTickets--;
        return true;
    }

    boolean releaseTicket() {
        if (freeTickets >= poiType.value().maxTickets()) {
            return false;
        }
        freeTickets++;
        return true;
    }
}
