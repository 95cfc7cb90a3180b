/*
 * Defines the explorer profession: civilian goals plus an expedition goal, a compass in hand, the
 * civilian bed check, a mood bonus only after recent work, and a click handler that moves a
 * carried map from the explorer to the player.
 */
package dev.dordera.entity.profession;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.entity.goal.ExpeditionGoal;
import dev.dordera.explorer.ExplorerMaps;
import dev.dordera.village.EventLog;
import dev.dordera.village.rules.BarracksRule;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/** Goes on expeditions and hands over the maps it brings back. */
public final class ExplorerBehavior implements ProfessionBehavior {

    @Override
    public void installGoals(SettlerEntity e, GoalSelector goals, GoalSelector targets) {
        ProfessionBehavior.civilianGoals(e, goals, 1);
        // Expeditions at 4 rank below sleeping (1) and eating (2) from the civilian set but above
        // staying in the village (7).
        goals.addGoal(4, new ExpeditionGoal(e));
    }

    @Override
    public void equip(SettlerEntity e, boolean topUpHealth) {
        e.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.COMPASS));
        e.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    @Override public boolean mayUseBed(SettlerEntity e, TownHallBlockEntity hall, BlockPos bed) {
        return BarracksRule.civilianMayUseBed(hall, bed);
    }

    /** Recent work lifts the mood; idleness costs nothing. */
    @Override public int moodAdjust(SettlerEntity e) {
        // The interface default returns -10 in the idle case; this override returns 0 there
        // instead.
        return e.workedRecently() ? 15 : 0;
    }

    /** An empty-handed click takes the map the explorer carries. */
    @Override
    public @Nullable InteractionResult onInteract(SettlerEntity e, Player player, InteractionHand hand) {
        // Returning null when the hand holds something or no map is carried lets the caller's own
        // interaction handling run.
        if (!player.getItemInHand(hand).isEmpty() || !ExplorerMaps.carriesMap(e)) return null;
        // Only the server moves the item, but both sides reach the SUCCESS below, so the click
        // counts as consumed on the client too.
        if (!e.level().isClientSide()) {
            ItemStack map = ExplorerMaps.takeMap(e);
            // takeMap can still come back empty, and then nothing is given, messaged or logged.
            if (!map.isEmpty()) {
                String name = map.getHoverName().getString();
                // With a full inventory the map is dropped at the player instead of being lost.
                if (!player.getInventory().add(map)) player.drop(map, false);
                player.sendSystemMessage(Component
                        .literal("The explorer hands you its " + name + ".").withColor(0x55FF55));
                EventLog.write("player " + player.getGameProfile().name(),
                        "took the " + name + " from explorer " + e.shortId());
            }
        }
        return InteractionResult.SUCCESS;
    }
}
