package dev.dordera.village;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * A room a {@link MarkerType} has been recognised on. A building is either
 * {@link State#OK} or {@link State#BROKEN}, with a reason and the game time it
 * broke; {@link #refreshedFrom} replaces everything found by a fresh scan.
 *
 * <p>{@link #interior} is the room's inside bounding box; {@link #beds} are bed
 * heads; {@link #inputs} are copper chests; {@link #containers} are other
 * chests, barrels and shulker boxes; {@link #extras} are block positions
 * recorded by the type's rule.
 */
public record Building(MarkerType type, int number, BlockPos marker, BoundingBox interior,
                       int floorArea, List<BlockPos> beds, List<BlockPos> inputs,
                       List<BlockPos> containers, List<BlockPos> extras, @Nullable BlockPos door,
                       State state, String reason, long brokenSince) {

    public enum State { OK, BROKEN }

    /** The display name with its number: "Storage Room #1". */
    public String displayName() {
        return type.buildingName() + " #" + number;
    }

    public boolean isOk() {
        return state == State.OK;
    }

    /** Beds that are not among the given player beds. */
    public int capacity(Set<BlockPos> playerBeds) {
        // Counts bed heads not found in playerBeds; with 3 beds of which 1 is a player bed the
        // capacity is 2, and with no beds it is 0.
        int free = 0;
        for (BlockPos bed : beds) {
            if (!playerBeds.contains(bed)) {
                free++;
            }
        }
        return free;
    }

    public boolean hasBed(BlockPos head) {
        return beds.contains(head);
    }

    /** The interior size, for the scan message: "4x5 room". */
    public String sizeText() {
        // Spans include both ends, so a box from x=0 to x=3 reads as 4; height is left out.
        return interior.getXSpan() + "x" + interior.getZSpan() + " room";
    }

    public String contentsText() {
        List<String> parts = new ArrayList<>();
        if (!beds.isEmpty()) {
            parts.add(beds.size() + (beds.size() == 1 ? " bed" : " beds"));
        }
        if (!inputs.isEmpty()) {
            parts.add(inputs.size() + " copper chest" + (inputs.size() == 1 ? "" : "s"));
        }
        if (!containers.isEmpty()) {
            parts.add(containers.size() + " other container" + (containers.size() == 1 ? "" : "s"));
        }
        // Empty when there are no beds, copper chests or other containers; the scan message then
        // leaves the part out. Extras and the door are never listed.
        return String.join(", ", parts);
    }

    /** The broken form of this building, with a reason and the moment it broke. */
    public Building broken(String why, long gameTime) {
        // Every scanned list and the box are kept; only the state, reason and time change.
        // Breaking an already broken building replaces its reason and time.
        return new Building(type, number, marker, interior, floorArea, beds, inputs, containers,
            extras, door, State.BROKEN, why, gameTime);
    }

    /**
     * The building as rescanned from its marker. Type, number and marker are
     * kept; everything else is taken from the fresh scan and the record is
     * healthy again.
     */
    public Building refreshedFrom(Building scanned) {
        // Reason "" and time 0 are the same values a fresh scan gives, so a refreshed record saves
        // like a new one.
        return new Building(type, number, marker, scanned.interior, scanned.floorArea,
            scanned.beds, scanned.inputs, scanned.containers, scanned.extras, scanned.door,
            State.OK, "", 0L);
    }

    public void save(ValueOutput out) {
        out.putString("type", type.getSerializedName());
        out.putInt("number", number);
        putPos(out, "marker", marker);
        out.putInt("min_x", interior.minX());
        out.putInt("min_y", interior.minY());
        out.putInt("min_z", interior.minZ());
        out.putInt("max_x", interior.maxX());
        out.putInt("max_y", interior.maxY());
        out.putInt("max_z", interior.maxZ());
        out.putInt("floor", floorArea);
        // The door keys are only written when there is a door; load checks for "door_x" to tell
        // the two cases apart.
        if (door != null) {
            putPos(out, "door", door);
        }
        out.putString("state", state.name());
        out.putString("reason", reason);
        out.putLong("broken_since", brokenSince);
        writeList(out.childrenList("beds"), beds);
        writeList(out.childrenList("inputs"), inputs);
        writeList(out.childrenList("containers"), containers);
        writeList(out.childrenList("extras"), extras);
    }

    public static Building load(ValueInput in) {
        // A missing type reads as "home"; an unrecognised name falls back to whatever byName
        // returns for it.
        MarkerType type = MarkerType.byName(in.getStringOr("type", "home"));
        BoundingBox box = new BoundingBox(
            in.getIntOr("min_x", 0), in.getIntOr("min_y", 0), in.getIntOr("min_z", 0),
            in.getIntOr("max_x", 0), in.getIntOr("max_y", 0), in.getIntOr("max_z", 0));
        // A record without a saved door loads with none; a missing state loads as OK.
        BlockPos door = in.getInt("door_x").isPresent() ? getPos(in, "door") : null;
        // Anything other than the exact text "BROKEN" loads as OK.
        State state = "BROKEN".equals(in.getStringOr("state", "OK")) ? State.BROKEN : State.OK;
        // A missing number loads as 1 and a missing marker as 0,0,0.
        return new Building(type, in.getIntOr("number", 1), getPos(in, "marker"), box,
            in.getIntOr("floor", 0),
            readList(in, "beds"), readList(in, "inputs"), readList(in, "containers"),
            readList(in, "extras"), door, state, in.getStringOr("reason", ""),
            in.getLongOr("broken_since", 0L));
    }

    private static void putPos(ValueOutput out, String key, BlockPos pos) {
        out.putInt(key + "_x", pos.getX());
        out.putInt(key + "_y", pos.getY());
        out.putInt(key + "_z", pos.getZ());
    }

    private static BlockPos getPos(ValueInput in, String key) {
        return new BlockPos(in.getIntOr(key + "_x", 0), in.getIntOr(key + "_y", 0), in.getIntOr(key + "_z", 0));
    }

    private static void writeList(ValueOutput.ValueOutputList list, List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            // Each list entry is its own child holding p_x, p_y and p_z.
            putPos(list.addChild(), "p", pos);
        }
    }

    private static List<BlockPos> readList(ValueInput in, String key) {
        List<BlockPos> out = new ArrayList<>();
        // A missing list loads as an empty, modifiable list.
        for (ValueInput child : in.childrenListOrEmpty(key)) {
            out.add(getPos(child, "p"));
        }
        return out;
    }
}
