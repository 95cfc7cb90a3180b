/*
 * A block for village markers that ties each placed position to a Town Hall and, for scanned
 * types, to a building checked by the scanner. During placement, onPlace registers the marker and
 * scans it first; setPlacedBy then reads back the hall's stored scan message and reports to the
 * placing player. Removal unregisters the position from every hall, and an empty-hand click
 * rescans and reports, with extra contents for storage markers. hallFor decides which hall owns a
 * position, using either a reach around a Town Hall or a tolerance around the village area,
 * depending on the marker type. Each step is written to the event log.
 */
package dev.dordera.block;

import dev.dordera.entity.goal.VillageWork;
import dev.dordera.village.Building;
import dev.dordera.village.BuildingScanner;
import dev.dordera.village.EventLog;
import dev.dordera.village.MarkerType;
import dev.dordera.village.StorageRooms;
import dev.dordera.village.VillageArea;
import dev.dordera.village.VillageRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** A village marker: right-click it with an empty hand to (re)check it. */
public class MarkerBlock extends Block {
    /**
     * Fixed per block instance; all per-type behaviour (reach, scanning, names, the use action,
     * the description) is read from it.
     */
    private final MarkerType type;

    public MarkerBlock(MarkerType type, BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
    }

    public MarkerType getType() {
        return type;
    }

    /**
     * Reach-based types first look for a hall that already lists this position, so a registered
     * marker keeps its hall even if another hall is now nearer. Failing that, the nearest hall
     * within the reach is taken. Types with a reach of 0 or less ask for a village within
     * PLACEMENT_TOLERANCE of the position instead. Returns null when no hall qualifies.
     */
    private TownHallBlockEntity hallFor(ServerLevel level, BlockPos pos) {
        if (type.placementReach() > 0) {
            for (TownHallBlockEntity hall : VillageRegistry.all(level)) {
                if (hall.markers(type).contains(pos)) {
                    return hall;
                }
            }
            return VillageRegistry.nearestHallWithin(level, pos, type.placementReach());
        }
        return VillageRegistry.villageNear(level, pos, VillageArea.PLACEMENT_TOLERANCE);
    }

    /**
     * Mirrors the two branches of hallFor; a reach of 12 would read "within 12 blocks of a Town
     * Hall".
     */
    private String whereItMayGo() {
        return type.placementReach() > 0
                ? "It must be within " + type.placementReach() + " blocks of a Town Hall."
                : "It must be inside a village or within 8"
                        + " blocks of its edge (hold it to see the edge), or lay a road out to it.";
    }

    /** Marker placed: registers it with the village that reaches it and scans its building. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // A state change within the same marker type is not a new placement.
        boolean sameType = oldState.getBlock() instanceof MarkerBlock old && old.type == type;
        if (sameType) {
            return;
        }
        // With no village, the block stays in the world but is only logged, not registered;
        // setPlacedBy tells the player.
        TownHallBlockEntity hall = hallFor(serverLevel, pos);
        if (hall == null) {
            EventLog.write("village", type.getSerializedName() + " marker placed at "
                    + pos.toShortString() + " but no village reaches that spot (not inside one or within "
                    + "8 blocks of its edge)");
            return;
        }
        // The marker is registered before the scan, so a failed scan still leaves the marker known
        // to the hall without a working building.
        hall.addMarker(type, pos);
        EventLog.write("village " + hall.getBlockPos().toShortString(),
                type.getSerializedName() + " marker registered at " + pos.toShortString());
        if (type.isScanned()) {
            // Only a failure is logged here; setPlacedBy later reads this position's
            // lastScanMessage from the hall to tell the player.
            BuildingScanner.Result result = hall.registerBuilding(serverLevel, pos, type);
            if (!result.ok()) {
                EventLog.write("village " + hall.getBlockPos().toShortString(),
                        type.buildingName() + " not recognised at " + pos.toShortString()
                                + ": " + result.message());
            }
        }
    }

    /** Marker removed: drop its building and marker from every village. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        // Still a marker of this type at this spot: the registration stays.
        if (level.getBlockState(pos).getBlock() instanceof MarkerBlock mb && mb.type == type) {
            return;
        }
        // Every hall is cleared, not only the one hallFor would pick, so the position is dropped
        // wherever it was registered. The building is removed whether or not removeMarker found
        // the marker, and only a true result is logged.
        for (TownHallBlockEntity hall : VillageRegistry.all(level)) {
            hall.removeBuilding(pos);
            if (hall.removeMarker(pos)) {
                EventLog.write("village " + hall.getBlockPos().toShortString(),
                        type.getSerializedName() + " marker removed at " + pos.toShortString());
            }
        }
    }

    /** Right-click with an empty hand rescans the building and reports on it. */
    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client just reports success; every check and message happens on the server.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        TownHallBlockEntity hall = hallFor(serverLevel, pos);
        if (hall == null) {
            player.sendSystemMessage(Component.literal("This marker is outside any village. "
                    + whereItMayGo()).withColor(0xFF5555));
            return InteractionResult.SUCCESS;
        }
        // A type-specific action takes precedence: when onUse returns true, the rescan and report
        // are skipped and only the use is logged.
        if (type.onUse(serverLevel, pos, player, hall)) {
            EventLog.write("player " + player.getGameProfile().name(),
                    "used the " + type.getSerializedName() + " marker at " + pos.toShortString());
            return InteractionResult.SUCCESS;
        }
        if (type.isScanned()) {
            // Each click rescans, so a room fixed after placement counts from now on; the building
            // is looked up after the scan to see its new state.
            BuildingScanner.Result result = hall.registerBuilding(serverLevel, pos, type);
            Building building = hall.buildingAt(pos);
            if (result.ok() && building != null) {
                // The scanner's prefix up to the first ": " is cut, so "X: 12 blocks" is shown as
                // "12 blocks".
                player.sendSystemMessage(Component.literal(building.displayName() + ": OK. "
                                + result.message().replaceFirst("^[^:]+: ", ""))
                        .withColor(0x55FF55));
            } else if (building != null) {
                player.sendSystemMessage(Component.literal(building.displayName() + ": BROKEN. "
                                + result.message() + " Not counted until fixed.")
                        .withColor(0xFF5555));
            } else if (type == MarkerType.STORAGE) {
                // An open storage spot: say what it covers and what a Storage Room needs.
                player.sendSystemMessage(Component.literal(
                                "Storage Marker (open storage spot): chests within 6 blocks of it are village storage.")
                        .withColor(0xAAAAAA));
                player.sendSystemMessage(Component.literal("Not a Storage Room yet: " + result.message()
                                + " Put walls and a roof around it and a copper chest inside to make one.")
                        .withColor(0xFF5555));
            } else {
                player.sendSystemMessage(Component.literal(result.message()).withColor(0xFF5555));
            }
            if (type == MarkerType.STORAGE) {
                // Only a building that scanned ok counts as a room; a broken one falls back to the
                // containers around the marker.
                Building room = (building != null && building.isOk()) ? building : null;
                // The room's chests when there is one; otherwise the storage containers around the spot.
                List<BlockPos> containers = room != null
                        ? StorageRooms.inputChests(serverLevel, room)
                        : VillageWork.storageContainers(serverLevel, pos);
                // With a room, the sorted containers are added after its input chests, so the
                // Holding line covers the whole room.
                if (room != null) {
                    containers.addAll(StorageRooms.sortedContainers(serverLevel, room));
                }
                if (room != null) {
                    player.sendSystemMessage(Component.literal(StorageRooms.itemCount(
                                            serverLevel, StorageRooms.inputChests(serverLevel, room))
                                    + " items waiting in the input chest.")
                            .withColor(0xAAAAAA));
                }
                // Shows the top 10 stacks across the collected containers.
                player.sendSystemMessage(Component.literal(
                                "Holding: " + StorageRooms.topStacks(serverLevel, containers, 10) + ".")
                        .withColor(0xAAAAAA));
                if (room != null && StorageRooms.golemInside(serverLevel, room)) {
                    player.sendSystemMessage(Component.literal(StorageRooms.GOLEM_WARNING)
                            .withColor(0xFF5555));
                }
            }
        } else {
            // Unscanned types have no building, so the reply names the owning village and gives
            // the type's description.
            player.sendSystemMessage(Component.literal("Part of " + hall.displayName() + ". "
                    + describe()).withColor(0xAAAAAA));
        }
        // Reached by every path except the onUse one, so each check is logged exactly once.
        EventLog.write("player " + player.getGameProfile().name(),
                "checked the " + type.getSerializedName() + " marker at " + pos.toShortString());
        return InteractionResult.SUCCESS;
    }

    private String describe() {
        return type.description();
    }

    /**
     * Lines for the player placing one. Instructional outcomes (starting with "right-click") are grey,
     * other failures red. The caller supplies the check outcome.
     */
    public static List<Component> placementLines(MarkerType type, String message, boolean ok, boolean firstHome) {
        List<Component> lines = new ArrayList<>();
        // A failure whose message starts with "right-click" is an instruction and is shown in grey
        // rather than red.
        boolean instruction = !ok && message.toLowerCase(Locale.ROOT).startsWith("right-click");
        lines.add(Component.literal(message).withColor(ok ? 0x55FF55 : instruction ? 0xAAAAAA : 0xFF5555));
        if (!ok) {
            // The retry hint is added only when the message does not mention right-click anywhere,
            // so instructional messages are not doubled.
            if (!message.toLowerCase(Locale.ROOT).contains("right-click")) {
                lines.add(Component.literal("The marker stays where it is. Fix the room, then right-click"
                                + " the marker to check again.")
                        .withColor(0xAAAAAA));
            }
        } else if (type == MarkerType.HOME && firstHome) {
            lines.add(Component.literal("From now on only beds inside Homes count toward how many"
                            + " settlers can live here.")
                    .withColor(0xAAAAAA));
        } else if (type == MarkerType.STORAGE) {
            lines.add(Component.literal("Settlers drop everything into the copper chest; the other"
                            + " chests in the room are where it gets sorted.")
                    .withColor(0xAAAAAA));
        }
        return lines;
    }

    /** Tells the placer which village took the marker and how its building scanned. */
    @Override
    public void setPlacedBy(
            Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs after onPlace, so registration and scanning are already done; hallFor is asked
        // again only to word the reply.
        if (level instanceof ServerLevel serverLevel && placer instanceof Player player) {
            TownHallBlockEntity hall = hallFor(serverLevel, pos);
            EventLog.write("player " + player.getGameProfile().name(),
                    "placed a " + type.getSerializedName() + " marker at " + pos.toShortString()
                            + (hall == null ? " outside any village" : " in " + hall.displayName()));

            if (hall == null) {
                player.sendSystemMessage(Component.literal("No village here. " + whereItMayGo())
                        .withColor(0xFF5555));
                return;
            }

            if (type.isScanned()) {
                String msg = hall.lastScanMessage(pos);
                // ok needs an existing building that scanned ok; a missing stored message falls
                // back to a plain verdict.
                boolean ok = hall.buildingAt(pos) != null && hall.buildingAt(pos).isOk();
                if (msg == null) {
                    msg = ok ? "Recognised." : "Not recognised.";
                }
                // An open storage spot is a valid state of its own, so it is reported in green.
                if (type == MarkerType.STORAGE && !ok) {
                    player.sendSystemMessage(Component.literal(
                                    "Registered as an open storage spot: chests within 6 blocks of it are village storage.")
                            .withColor(0x55FF55));
                    player.sendSystemMessage(Component.literal("Put walls and a roof around it and a copper"
                                    + " chest inside to make a Storage Room. (" + msg + ")")
                            .withColor(0xAAAAAA));
                } else {
                    // The hall's homes are counted after this marker registered, so a size of 1 is
                    // read as this being the first Home.
                    boolean firstHome = type == MarkerType.HOME && hall.homes().size() == 1;
                    for (Component line : placementLines(type, msg, ok, firstHome)) {
                        player.sendSystemMessage(line);
                    }
                }
            } else {
                player.sendSystemMessage(Component.literal("Registered with " + hall.displayName()
                        + ". " + describe()).withColor(0x55FF55));
            }
        }
    }
}
