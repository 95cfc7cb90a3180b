package dev.dordera.village;

/** The room rules. */
public final class RoomRules {
    private RoomRules() {}

    /**
     * The bed must be in this scanned room itself; a bed behind an inside door belongs to a
     * separate room.
     */
    public static final RoomRule HOME = (level, room) -> room.beds().isEmpty()
            ? "A Home needs a bed in this room (doors split rooms, so a bedroom behind an inside door is another room)."
            : null;

    public static final RoomRule STORAGE = (level, room) -> room.inputs().isEmpty()
            ? "A Storage Room needs a copper chest in this room." : null;

    /** A rule for a type that is not built yet: it always reports that. */
    public static RoomRule notYet(String what) {
        // Every call returns the message and never null, so a room of this type is never counted.
        return (level, room) -> what + " come in a later version of Dordera.";
    }
}
