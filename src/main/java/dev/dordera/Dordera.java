/*
 * Wires the mod into a Fabric server. At initialisation it registers blocks, block entities,
 * items, entities, commands and features, then hooks server start and stop, the end-of-tick loop,
 * player join and leave, sleeping, and clicks on blocks. The event log is opened on start, flushed
 * from the tick loop and closed on stopping, and the static village registry and work claims are
 * cleared right after it closes. Both bed hooks find the village from a bed position through the
 * registry and ask that Town Hall block entity to reserve the bed under the player's profile name.
 */
package dev.dordera;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.command.DorderaCommands;
import dev.dordera.feature.Features;
import dev.dordera.registry.ModBlockEntities;
import dev.dordera.registry.ModBlocks;
import dev.dordera.registry.ModEntities;
import dev.dordera.registry.ModItems;
import dev.dordera.village.EventLog;
import dev.dordera.village.VillageRegistry;
import dev.dordera.village.WorkClaims;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's entry point: registers its content, commands and features, and the server events. */
public class Dordera implements ModInitializer {
    /**
     * Namespace for every identifier built by id, and the name of the shared logger.
     */
    public static final String MOD_ID = "dordera";

    public static final String VERSION = "0.9.3";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Puts a path in this mod's namespace, e.g. id("town_hall") gives dordera:town_hall.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // Content registries are filled first, then commands and features, and the event hooks are
        // attached only after both.
        ModBlocks.init();
        ModBlockEntities.init();
        ModItems.init();
        ModEntities.init();
        DorderaCommands.register();
        Features.init();

        // The event log opens when the server starts and closes when it stops.
        ServerLifecycleEvents.SERVER_STARTED.register(EventLog::open);
        // Clearing the static village and claim state on stop means a later server start in the
        // same process begins with no villages from the previous world.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            EventLog.close();
            VillageRegistry.clear();
            WorkClaims.clear();
        });

        // 20-tick rhythm: event log flush every second, overlay every second (offset by half), features every tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Tick 40 flushes the log and tick 50 refreshes the overlay, so the two
            // once-per-second jobs never fall on the same tick.
            if (server.getTickCount() % 20 == 0) {
                EventLog.flush();
            }
            if (server.getTickCount() % 20 == 10) {
                VillageRegistry.tickOverlay(server);
            }
            // Features run every tick, after that tick's periodic jobs.
            Features.onServerTick(server);
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer who = handler.getPlayer();
            // The join is logged with the player's profile name and block position in short
            // coordinate form.
            EventLog.write("player " + who.getGameProfile().name(),
                    "joined at " + who.blockPosition().toShortString());
            // Sends two lines: an orange welcome that points to the empty-hand settler check, and
            // a grey hint about the bug command.
            who.sendSystemMessage(Component.literal(
                            "Dordera beta " + VERSION
                            + ". Right-click a settler with an empty hand to see what it is doing."
                            + " Guide: https://guide.example")
                    .withColor(0xFFAA00));
            who.sendSystemMessage(Component.literal(
                            "Found something odd? Type /dordera bug <what happened> and it goes straight into the beta log.")
                    .withColor(0xAAAAAA));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> EventLog.write(
                "player " + handler.getPlayer().getGameProfile().name(),
                "left at " + handler.getPlayer().blockPosition().toShortString()));

        // Sleeping in a bed inside a village reserves that bed for the sleeper.
        EntitySleepEvents.START_SLEEPING.register((entity, sleepingPos) -> {
            // Only players on the server side are handled; mobs and client-side copies return
            // early.
            if (!(entity instanceof Player sleeper)
                    || !(entity.level() instanceof ServerLevel level)) {
                return;
            }
            // A null village means the bed lies outside every village, so nothing is reserved, and
            // the result of the reservation is ignored here.
            TownHallBlockEntity hall = VillageRegistry.villageAt(level, sleepingPos);
            if (hall != null) {
                hall.reserveBedForPlayer(level, sleepingPos, sleeper.getGameProfile().name());
            }
        });

        // A right-click on an occupied bed inside a village hands it over to the player.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Spectators and the client side pass straight through, and every path below also
            // returns PASS, so this hook never replaces vanilla bed use.
            if (!(level instanceof ServerLevel serverLevel) || player.isSpectator()) {
                return InteractionResult.PASS;
            }
            BlockPos pos = hit.getBlockPos();
            BlockState state = serverLevel.getBlockState(pos);
            // Only occupied beds matter here; sleeping in a free bed goes through vanilla and the
            // START_SLEEPING hook above.
            if (!(state.getBlock() instanceof BedBlock)
                    || !state.getValue(BedBlock.OCCUPIED)) {
                return InteractionResult.PASS;
            }
            // Reduces a click on either half to the head half: a foot at (0,64,0) facing north
            // steps one block in FACING to the head at (0,64,-1).
            BlockPos head = state.getValue(BedBlock.PART) == BedPart.HEAD
                    ? pos
                    : pos.relative(state.getValue(BedBlock.FACING));
            TownHallBlockEntity hall = VillageRegistry.villageAt(serverLevel, head);
            if (hall == null) {
                return InteractionResult.PASS;
            }
            // The reservation is keyed by profile name, and only a successful one earns the green
            // confirmation.
            if (hall.reserveBedForPlayer(serverLevel, head, player.getGameProfile().name())) {
                player.sendSystemMessage(Component.literal(
                                "The settler got out of your bed. It is yours from now on.")
                        .withColor(0x55FF55));
                return InteractionResult.PASS;
            }
            return InteractionResult.PASS;
        });

        // Logged last, once every registration and hook above is in place.
        LOGGER.info("Dordera {} loaded", VERSION);
    }
}
