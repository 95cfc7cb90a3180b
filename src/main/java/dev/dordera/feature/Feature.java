package dev.dordera.feature;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.NecromancerEntity;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * The seam for feature slices. A feature implements only the hooks it needs; the defaults do
 * nothing.
 */
public interface Feature {

    /** The feature's slice name. */
    String name();

    /** One-time initialization. */
    default void init() {
    }

    /** The feature's branch of /dordera: contribute {@code literal(...)} children to the root. */
    default void registerCommands(LiteralArgumentBuilder<CommandSourceStack> root) {
    }

    /** The feature's lines for /dordera help. */
    default List<String> helpLines() {
        // An immutable empty list: no help lines, and callers must not add to it.
        return List.of();
    }

    /** The slice's per-server-tick work. */
    default void onServerTick(MinecraftServer server) {
    }

    /** The slice's part of one village census. */
    default void onCensus(ServerLevel level, TownHallBlockEntity hall) {
    }

    /** The slice's report lines for a village, or an empty list. */
    default List<Component> reportLines(ServerLevel level, TownHallBlockEntity hall) {
        // An immutable empty list; the village report then shows nothing from this slice.
        return List.of();
    }

    /** The village came under attack, {@code necromancer} leading it. */
    default void onRaidStarted(ServerLevel level, TownHallBlockEntity hall, NecromancerEntity necromancer) {
    }
}
