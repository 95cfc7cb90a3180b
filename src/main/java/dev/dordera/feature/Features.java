package dev.dordera.feature;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.dordera.Dordera;
import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.NecromancerEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * The seam the features hang off. Each feature — trading, exploring,
 * defence, building — is one self-contained {@link Feature}; this fans every
 * server concern out to all of them so adding the next feature means appending
 * one line to {@link #ALL}.
 */
public final class Features {
    // Append new features here; order is the order they register commands,
    // report, and tick.
    public static final List<Feature> ALL = List.of(
            new TradingFeature(),
            new ExplorerFeature(),
            new BarracksFeature(),
            new BuilderFeature());

    /**
     * Runs each feature's own setup in list order, logging one debug line per feature once that
     * setup returns.
     */
    public static void init() {
        for (Feature f : ALL) {
            f.init();
            Dordera.LOGGER.debug("Dordera feature ready: {}", f.name());
        }
    }

    /**
     * Every feature attaches its subcommands to the same shared root, in list order.
     */
    public static void registerCommands(LiteralArgumentBuilder<CommandSourceStack> root) {
        for (Feature f : ALL) {
            f.registerCommands(root);
        }
    }

    /** Every feature's help lines, in registration order, ready to print. */
    public static List<String> helpLines() {
        List<String> out = new ArrayList<>();
        for (Feature f : ALL) {
            out.addAll(f.helpLines());
        }
        return out;
    }

    /** The shared tick fan-out: each feature runs its periodic work. */
    public static void onServerTick(MinecraftServer server) {
        for (Feature f : ALL) {
            f.onServerTick(server);
        }
    }

    /**
     * Passes a Town Hall census to every feature, in list order.
     */
    public static void onCensus(ServerLevel level, TownHallBlockEntity hall) {
        for (Feature f : ALL) {
            f.onCensus(level, hall);
        }
    }

    /** Every feature's report lines, concatenated in registration order. */
    public static List<Component> reportLines(ServerLevel level, TownHallBlockEntity hall) {
        List<Component> out = new ArrayList<>();
        for (Feature f : ALL) {
            out.addAll(f.reportLines(level, hall));
        }
        return out;
    }

    /**
     * Tells every feature that a necromancer raid has begun on this hall.
     */
    public static void onRaidStarted(
            ServerLevel level, TownHallBlockEntity hall, NecromancerEntity necromancer) {
        for (Feature f : ALL) {
            f.onRaidStarted(level, hall, necromancer);
        }
    }

    /**
     * Static holder only; never instantiated.
     */
    private Features() {
    }
}
