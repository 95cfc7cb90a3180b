package dev.dordera.explorer;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.village.Building;
import dev.dordera.village.MarkerType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * The reach of a hall's explorers: a circle around the Town Hall, and the same circle around each of its working
 * {@link MarkerType#OUTPOST}s. The radius is {@link #BASE_RANGE} unless the hall's directory overrides it.
 */
public final class ExplorerRange {
    /** default radius in blocks around the Town Hall. */
    public static final int BASE_RANGE=300;

    /** every outpost building of the hall that is ok. */
    public static List<Building> outposts(TownHallBlockEntity hall){
        List<Building> out=new ArrayList<>();
        // Outposts that are not ok do not extend the range at all.
        for(Building b:hall.getBuildings()) if(b.type()==MarkerType.OUTPOST && b.isOk()) out.add(b);
        return out;
    }

    /** the explorer radius for this hall. */
    public static int radius(ServerLevel level, TownHallBlockEntity hall){
        var overrides=HallDirectory.get(level).overridesIfAny(hall.getBlockPos());
        // An override range replaces BASE_RANGE outright; a directory entry without a range keeps
        // the default.
        return (overrides!=null && overrides.range!=null)? overrides.range : BASE_RANGE;
    }

    /** may one of this hall's explorers go to this spot: inside the Town Hall's circle or the circle of any working outpost. */
    public static boolean inRange(ServerLevel level, TownHallBlockEntity hall, BlockPos spot){
        int r=radius(level,hall);
        // Inclusive: with the default 300, a spot exactly 300 blocks out is in range.
        if(Compass.distance(hall.getBlockPos(),spot)<=r) return true;
        // Every working outpost gets the same radius as the Town Hall.
        for(Building outpost:outposts(hall)) if(Compass.distance(outpost.marker(),spot)<=r) return true;
        return false;
    }

    /** the nearest working outpost to a spot, or null when there is none. */
    public static @Nullable Building nearestOutpost(TownHallBlockEntity hall, BlockPos spot){
        Building best=null;
        int bestDist=Integer.MAX_VALUE;
        for(Building outpost:outposts(hall)){
            int d=Compass.distance(outpost.marker(),spot);
            // Strict < keeps the first outpost when two are equally near.
            if(d<bestDist){ bestDist=d; best=outpost; }
        }
        return best;
    }

    /** whether some working outpost stands closer to this spot than the Town Hall does. */
    public static boolean outpostIsCloser(TownHallBlockEntity hall, BlockPos spot){
        var outpost=nearestOutpost(hall,spot);
        // Strictly closer: an outpost as near as the hall does not count.
        return outpost!=null && Compass.distance(outpost.marker(),spot)<Compass.distance(hall.getBlockPos(),spot);
    }

    /** the report's range line: how far the village's explorers reach. */
    public static String reportLine(ServerLevel level, TownHallBlockEntity hall){
        List<Building> outposts=outposts(hall);
        int r=radius(level,hall);
        if(outposts.isEmpty()) return "Explorer range: "+r+" blocks. Build an Outpost (a hut with a bed and an Outpost Marker) out in the wild to go farther.";
        // The reach through an outpost is its distance from the hall plus the circle around it.
        Building farthest=null;
        int reach=r;
        for(Building outpost:outposts){
            // Worked example: an outpost 250 blocks out with r = 300 reaches 550 blocks.
            int d=Compass.distance(hall.getBlockPos(),outpost.marker())+r;
            // reach starts at r, so an outpost on the hall's own spot (d == r) never becomes
            // farthest, and no direction is printed.
            if(d>reach){ reach=d; farthest=outpost; }
        }
        String where=farthest==null?"":" "+Compass.towards(hall.getBlockPos(),farthest.marker()).word();
        return "Outposts: "+outposts.size()+" (range "+reach+" blocks"+where+")";
    }

    private ExplorerRange(){}
}
