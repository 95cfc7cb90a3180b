package dev.dordera.village;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.village.rules.BarracksRule;
import dev.dordera.village.rules.BuildSiteRule;
import dev.dordera.village.rules.OutpostRule;
import dev.dordera.village.rules.TradingPostRule;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The kinds of Marker the village knows. Each carries a short description the
 * players can be shown so they know what a marker does.
 *
 * <p>Each type that <em>makes a building</em> carries a {@link BuildingRule}
 * that runs its scan. Bookkeeping markers (farm, lumber) carry none.
 */
public enum MarkerType {
    /**
     * Saved records store these names, not ordinals, so constants can be reordered; names must
     * stay unique for byName.
     */
    STORAGE("storage", "Storage Room",
        "Storage Marker: inside a closed room with a copper chest it makes a Storage Room; in the open, settlers use any chest within 6 blocks of it.",
        RoomRules.STORAGE, Traits.DEFAULT),
    /**
     * FARM and LUMBER have no rule, so scanning them is refused and onUse returns false; with
     * DEFAULT traits they still count as village ground.
     */
    FARM("farm", "Farm",
        "Farm Marker: farmers harvest and replant ripe crops within 8 blocks of it; that field counts as village ground."),
    LUMBER("lumber", "Lumber yard",
        "Lumber Marker: lumberjacks fell trees within 10 blocks of it; those woods count as village ground."),
    HOME("home", "Home", "Home Marker: put it inside a closed room with beds and a door.",
        RoomRules.HOME, Traits.HOUSING),
    TRADE("trade", "Trading Post",
        "Trade Marker: put it next to a bell; the Trader stands there and villagers and players trade with it.",
        new TradingPostRule(), Traits.DEFAULT),
    GUARD("guard", "Barracks",
        "Guard Marker: put it inside a closed room with beds; guards sleep there and muster when the bell rings.",
        BarracksRule.INSTANCE, Traits.HOUSING),
    OUTPOST("outpost", "Outpost",
        "Outpost Marker: put it inside a small closed shelter (at most 5x5 inside) with a bed, away from the village; explorers rest there and range farther.",
        OutpostRule.INSTANCE, new Traits(false, false, 512)),
    BUILD("build", "Build Site",
        "Build Marker: put it where something should be built; builders fetch materials from the Storage Room and raise it.",
        new BuildSiteRule(), Traits.DEFAULT);

    /**
     * The declared properties of a type, as opposed to its behaviour.
     */
    public record Traits(boolean housesSettlers, boolean countsAsVillageGround,
                         int placementReach) {
        /**
         * DEFAULT counts as village ground, houses no one, and has no reach.
         */
        public static final Traits DEFAULT = new Traits(false, true, 0);
        /** Room types whose beds house settlers. */
        public static final Traits HOUSING = new Traits(true, true, 0);
    }

    private final String name;
    private final String buildingName;
    private final String description;
    /** Non-null for the scanned types; bookkeeping markers carry none. */
    private final @Nullable BuildingRule rule;
    private final Traits traits;

    MarkerType(String name, String buildingName, String description) {
        // The cast picks the full constructor; a bare null would match both the RoomRule and
        // BuildingRule overloads.
        this(name, buildingName, description, (BuildingRule) null, Traits.DEFAULT);
    }

    /** A room type: the common scan, checked by a {@link RoomRule}. */
    MarkerType(String name, String buildingName, String description, RoomRule roomRule,
               Traits traits) {
        // The lambda captures roomRule, so every scan of a room type runs the common flood fill
        // with that type's own check.
        this(name, buildingName, description,
            (level, marker, type, number) ->
                BuildingScanner.scan(level, marker, type, number, roomRule),
            traits);
    }

    MarkerType(String name, String buildingName, String description,
               @Nullable BuildingRule rule, Traits traits) {
        this.name = name;
        this.buildingName = buildingName;
        this.description = description;
        this.rule = rule;
        this.traits = traits;
    }

    /** The name used when saving. */
    public String getSerializedName() {
        return name;
    }

    public String buildingName() {
        return buildingName;
    }

    /** An English description of what this marker does. */
    public String description() {
        return description;
    }

    /** Whether this type has a rule that makes buildings. */
    public boolean isScanned() {
        return rule != null;
    }

    /** Room types whose beds house the settlers. */
    public boolean housesSettlers() {
        return traits.housesSettlers();
    }

    /** Whether this type counts as village ground. */
    public boolean countsAsVillageGround() {
        return traits.countsAsVillageGround();
    }

    /** The type's placement reach in blocks. */
    public int placementReach() {
        return traits.placementReach();
    }

    /** Run the marker's scan. Bookkeeping markers refuse politely. */
    public BuildingScanner.Result scan(ServerLevel level, BlockPos marker, int number) {
        if (rule == null) {
            return new BuildingScanner.Result(null,
                buildingName + " markers do not make buildings.");
        }
        return rule.scan(level, marker, this, number);
    }

    /** A player used the marker. True when the rule handled it. */
    public boolean onUse(ServerLevel level, BlockPos marker, Player player,
                         TownHallBlockEntity hall) {
        // A type with no rule returns false without calling anything.
        return rule != null && rule.onUse(level, marker, this, player, hall);
    }

    public static MarkerType byName(String name) {
        for (MarkerType t : values()) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        // Unknown names fall back to STORAGE. Building.load passes "home" when the key is missing,
        // so a missing type loads as HOME and an unknown one as STORAGE.
        return STORAGE;
    }

}
