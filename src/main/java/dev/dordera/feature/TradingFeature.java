/*
 * Presents the village's trading to players: a trade subcommand, its help line, report lines for
 * the village report, and a periodic overlay notice. Each method reads the Trading Post through
 * TradingPostRule and the treasury, offers and daily ledger through Trading, and keeps no state of
 * its own. onServerTick does work only every OVERLAY_INTERVAL ticks and only in levels that have
 * players. reportLines and trade rebuild their text from scratch on every call.
 */
package dev.dordera.feature;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.Profession;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.entity.goal.VillageWork;
import dev.dordera.village.Building;
import dev.dordera.village.EventLog;
import dev.dordera.village.MarkerType;
import dev.dordera.village.Trading;
import dev.dordera.village.VillageRegistry;
import dev.dordera.village.rules.TradingPostRule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * The Trading Post. Owns the {@code /dordera trade} command,
 * the Trading Post lines in the village report, and the overlay notice a
 * player standing at the Post sees while the Trader is sorting in the Storage
 * Room. The trade mechanics themselves live in {@link Trading} and the
 * {@link TradingPostRule}; this class is the player-facing surface of them.
 */
public final class TradingFeature implements Feature {
    /** The exact line a player sees over the Trading Post while the Trader sorts. */
    public static final String TRADER_AWAY =
            "The Trader is in the Storage Room; back when the copper chest is empty.";

    // Every two seconds.
    private static final int OVERLAY_INTERVAL = 40;

    /**
     * The key the feature is known by; Features logs it once at startup.
     */
    @Override
    public String name() {
        return "trading";
    }

    @Override
    public void registerCommands(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Adds trade under whatever root the caller passes in; it takes no arguments and runs the
        // trade method below.
        root.then(Commands.literal("trade").executes(TradingFeature::trade));
    }

    @Override
    public List<String> helpLines() {
        return List.of(
                "/dordera trade - the offers the Trader's screen would show right now, and the treasury");
    }

    /**
     * While a player stands at a live Trading Post, no Trader is at the bell
     * and a Trader is sorting in the Storage Room, the player is told why
     * trade is paused.
     */
    @Override
    public void onServerTick(MinecraftServer server) {
        // The tick count modulo 40 gates the scan: ticks 0, 40 and 80 run it, and the 39 ticks in
        // between return at once, which keeps the nested loops below off most ticks.
        if (server.getTickCount() % OVERLAY_INTERVAL != 0) {
            return;
        }
        // Every loaded level is checked, but one with no players is skipped before any village
        // lookup, since nobody there could see the notice.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.players().isEmpty()) {
                continue;
            }
            for (TownHallBlockEntity hall : VillageRegistry.all(level)) {
                // A village without a working Trading Post has no bell and gets no notice.
                BlockPos bell = TradingPostRule.bell(hall);
                if (bell == null) {
                    continue;
                }
                // Non-spectators within Trading.TRADE_RANGE of the bell are collected first, so
                // the settler scan below runs only when someone is actually waiting.
                List<ServerPlayer> waiting = new ArrayList<>();
                for (ServerPlayer p : level.players()) {
                    if (!p.isSpectator() && p.blockPosition().closerThan(bell, Trading.TRADE_RANGE)) {
                        waiting.add(p);
                    }
                }
                if (waiting.isEmpty()) {
                    continue;
                }
                // All Traders of the hall are considered. Any Trader within range of the bell
                // means trade is open, so that case resets the flag and stops the scan even if an
                // earlier Trader was sorting. Otherwise one Trader whose activity begins with
                // sorting or sorted is enough. Example: Trader A sorting and Trader B at the bell
                // gives no notice; A sorting and B idle elsewhere gives the notice.
                boolean anySorting = false;
                for (SettlerEntity s : hall.settlers(level)) {
                    if (s.getProfession() != Profession.TRADER) {
                        continue;
                    }
                    if (VillageWork.isNear(s, bell, Trading.TRADE_RANGE)) {
                        anySorting = false;
                        break;
                    }
                    if (s.getActivity().startsWith("sorting")
                            || s.getActivity().startsWith("sorted")) {
                        anySorting = true;
                    }
                }
                // Each waiting player gets the same TRADER_AWAY line in the overlay, resent every
                // 40 ticks for as long as the condition holds.
                if (anySorting) {
                    for (ServerPlayer p : waiting) {
                        p.sendOverlayMessage(Component.literal(TRADER_AWAY).withColor(0xAAAAAA));
                    }
                }
            }
        }
    }

    @Override
    public List<Component> reportLines(ServerLevel level, TownHallBlockEntity hall) {
        // The ledger is read before the branch, so the shortfall line below is added whether or
        // not a working post exists.
        List<Component> lines = new ArrayList<>();
        Building post = TradingPostRule.post(hall);
        Trading.Ledger ledger = Trading.ledger(level, hall);
        // With no working post, the first building typed TRADE, if there is one, is reported with
        // its reason for being broken; with none at all the player gets the placement hint
        // instead.
        if (post == null) {
            Building broken = null;
            for (Building b : hall.getBuildings()) {
                if (b.type() == MarkerType.TRADE) {
                    broken = b;
                    break;
                }
            }
            if (broken != null) {
                lines.add(Component.literal(broken.displayName() + ": BROKEN, " + broken.reason())
                        .withColor(0xFF5555));
            } else {
                lines.add(Component.literal(
                                "No Trading Post: put a Trade Marker next to a bell.")
                        .withColor(0xAAAAAA));
            }
        } else {
            int emeralds = Trading.treasury(level, hall);
            BlockPos bell = TradingPostRule.bellOf(post);
            // Falls back to the marker position when the post has no bell, so the line always
            // names a place.
            String where = "the bell at " + (bell == null ? post.marker() : bell).toShortString();
            // The singular is used only for exactly one: 1 gives 1 emerald, while 0 or 5 give
            // emeralds. The bought part is dropped when the ledger's text is nothing, so a day
            // with only sales shows just the sold part.
            String line = "Trading Post: at " + where
                    + "; treasury " + emeralds + (emeralds == 1 ? " emerald" : " emeralds")
                    + "; sold today " + ledger.soldText()
                    + ("nothing".equals(ledger.boughtText()) ? ""
                    : "; bought today " + ledger.boughtText());
            lines.add(Component.literal(line).withColor(0xAAAAAA));
        }
        // The shortfall goes on its own line after the post line or the broken or missing line.
        if (ledger.anyShortfall()) {
            lines.add(Component.literal(
                            "traded short by " + ledger.shortText()
                                    + " today (two customers raced for the same stock)")
                    .withColor(0xFF5555));
        }
        return lines;
    }

    /** {@code /dordera trade}: the offers the Trader's screen shows right now. */
    private static int trade(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        BlockPos here = BlockPos.containing(ctx.getSource().getPosition());
        // The village is the one containing the command source's block position; a source outside
        // every village gets a failure message and result 0.
        TownHallBlockEntity hall = VillageRegistry.villageAt(level, here);
        if (hall == null) {
            ctx.getSource().sendFailure(Component.literal(
                    "You are not inside a Dordera village. Stand inside one (its town "
                            + "square, a building's yard, a field or a road) and try again."));
            return 0;
        }
        // The listing is written to the event log before anything is shown, even when the offers
        // turn out to be empty.
        EventLog.write("player " + ctx.getSource().getTextName(),
                "listed the trade offers of the village at " + hall.getBlockPos().toShortString());
        BlockPos bell = TradingPostRule.bell(hall);
        int emeralds = Trading.treasury(level, hall);
        // The header is sent even without a Trading Post, with the hint in place of a bell
        // position; the treasury follows the same singular rule as the report.
        String head = (bell == null
                ? "No Trading Post yet (put a Trade Marker next to a bell)"
                : "Trading Post at the bell at " + bell.toShortString())
                + "; treasury " + emeralds + (emeralds == 1 ? " emerald" : " emeralds") + ".";
        ctx.getSource().sendSuccess(() -> Component.literal(head).withColor(0xFFAA00), false);

        // Offers are fetched before whyEmpty is asked; when whyEmpty gives a reason, that reason
        // is shown instead of any offers and the command returns 0.
        MerchantOffers offers = Trading.offers(level, hall);
        String why = Trading.whyEmpty(level, hall);
        if (why != null) {
            ctx.getSource().sendSuccess(() -> Component.literal(why).withColor(0xFF5555), false);
            return 0;
        }
        for (MerchantOffer offer : offers) {
            // Each offer is labelled from the village's side: isPurchase selects buys, and
            // everything else is sells.
            String line = " - " + (Trading.isPurchase(offer) ? "the village buys " : "the village sells ")
                    + Trading.describe(offer);
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        // The footer is literal text, so its numbers change only when they are edited here.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Produce is sold 16 for an emerald once more than 32 are in the Storage Room; "
                        + "the village buys until it holds 64.").withColor(0xAAAAAA), false);
        // The command result is the number of offers listed, so 0 means nothing was listed or the
        // command failed.
        return offers.size();
    }
}
