package dev.dordera.entity.profession;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.entity.goal.SortStorageGoal;
import dev.dordera.entity.goal.StandAtPostGoal;
import dev.dordera.village.EventLog;
import dev.dordera.village.StorageRooms;
import dev.dordera.village.Trading;
import dev.dordera.village.rules.BarracksRule;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.jetbrains.annotations.Nullable;

/**
 * What a Trader is: emeralds in hand, and a villager shop opened on interact whose offers come from the Town Hall.
 *
 * <p>Each trade is settled against the village's Storage Room and treasury through {@link Trading}; when the Storage Room
 * comes up short, the trade still goes through and the shortfall is reported to the customer.</p>
 */
public final class TraderBehavior implements ProfessionBehavior {
    /**
     * Lower numbers run first, so the civilian goals outrank sorting storage (5), and sorting
     * outranks standing at the post (6).
     */
    @Override public void installGoals(SettlerEntity settler, GoalSelector goals, GoalSelector targets) {
        ProfessionBehavior.civilianGoals(settler, goals, 1);
        goals.addGoal(5,new SortStorageGoal(settler,1.0D));
        goals.addGoal(6,new StandAtPostGoal(settler,1.0D));
    }

    /**
     * topUpHealth is not used; the Trader gets the same hand item either way.
     */
    @Override public void equip(SettlerEntity settler, boolean topUpHealth) {
        // Emeralds in hand; never dropped on death.
        settler.setItemSlot(EquipmentSlot.MAINHAND,new ItemStack(Items.EMERALD));
        // A drop chance of zero means the emerald is never dropped when the Trader dies.
        settler.setDropChance(EquipmentSlot.MAINHAND,0.0F);
    }

    /**
     * Recent work gives +15 whatever the activity says. Otherwise the mood hangs on the activity
     * text starting with "at the Trading Post", so rewording that activity elsewhere changes the
     * mood.
     */
    @Override public int moodAdjust(SettlerEntity settler) {
        if(settler.workedRecently()) return 15;
        // Waiting at the Trading Post is neutral; anything else lowers the mood.
        return settler.getActivity().startsWith("at the Trading Post") ? 0 : -10;
    }

    @Override public @Nullable InteractionResult onInteract(SettlerEntity settler, Player player, InteractionHand hand) {
        // Sneaking, a dead Trader or anything in hand returns null and leaves the interaction
        // unhandled here.
        if(player.isSecondaryUseActive() || !settler.isAlive() || !player.getItemInHand(hand).isEmpty()) return null;
        // Only the server sends messages and opens the shop; the client just returns SUCCESS
        // below.
        if(settler.level() instanceof ServerLevel level){
            TownHallBlockEntity hall=settler.getVillage();
            // Every branch still reaches startTrading, so a Trader outside a village opens an
            // empty shop after this message.
            if(hall==null) player.sendSystemMessage(Component.literal("Nothing to trade: this Trader is not inside a village.").withColor(0xFF5555));
            else {
                // Explain an empty shop before opening it.
                if(StorageRooms.ok(hall).isEmpty()) player.sendSystemMessage(Component.literal("Nothing to trade: build a Storage Room.").withColor(0xFF5555));
                else {
                    // whyEmpty returns null when there is nothing to explain; a reason is shown
                    // grey, as a hint rather than an error.
                    String why=Trading.whyEmpty(level,hall);
                    if(why!=null) player.sendSystemMessage(Component.literal(why).withColor(0xAAAAAA));
                }
            }
            settler.startTrading(player);
        }
        // SUCCESS is returned on both sides, also when the shop was not opened on the client.
        return InteractionResult.SUCCESS;
    }

    @Override public MerchantOffers offers(SettlerEntity settler) {
        // Off the server or without a village the offer list is empty, never null.
        if(settler.level() instanceof ServerLevel level && settler.getVillage() instanceof TownHallBlockEntity hall) return Trading.offers(level,hall);
        return new MerchantOffers();
    }

    @Override public void onTrade(SettlerEntity settler, MerchantOffer offer) {
        if(!(settler.level() instanceof ServerLevel level)) return;
        TownHallBlockEntity hall=settler.getVillage();
        var player=settler.getTradingPlayer();
        // The trading player can be null, and the logs then say "someone".
        String who=player==null?"someone":player.getGameProfile().name();
        if(hall==null){
            // A Trader outside any village has nothing to settle against; log the trade.
            EventLog.write("settler "+settler.shortId()+" Trader","traded with "+who+" outside any village: nothing to settle against");
            return;
        }
        // Settle first so the treasury read below already counts this trade. Only the sale branch
        // uses the shortfall.
        int shortfall=Trading.settle(level,hall,offer,who);
        String got=offer.getResult().getCount()+" "+offer.getResult().getHoverName().getString();
        // Only the first cost goes into the text; a second cost is left out.
        String paid=offer.getCostA().getCount()+" "+offer.getCostA().getHoverName().getString();
        if(Trading.isPurchase(offer)){
            settler.setActivity("bought "+paid+" from "+who+" for "+got+"; it is in the copper chest to sort");
            // The treasury just hit zero: mark the other buy offers out of stock and resend them.
            if(Trading.treasury(level,hall)==0 && player instanceof ServerPlayer serverPlayer){
                var offers=settler.getOffers();
                // The compare is by identity, so the offer just used keeps its state and only the
                // other buy offers are marked out of stock.
                for(var o:offers) if(o!=offer && Trading.isPurchase(o)) o.setToOutOfStock();
                // Resent at level 1 with the Trader's xp, without progress bar or restock.
                serverPlayer.sendMerchantOffers(player.containerMenu.containerId,offers,1,settler.getVillagerXp(),false,false);
            }
        } else {
            // The sale has already gone through; the shortfall is only reported, never undone.
            if(shortfall>0){
                settler.setActivity("sold "+got +" to "+who+" but the Storage Room was short by "+shortfall);
                // Tell the customer about the shortfall.
                if(player!=null) player.sendSystemMessage(Component.literal("The Storage Room was short by "+shortfall+" "+offer.getResult().getHoverName().getString()
                    +" (someone else traded first). The village noted it; the Town Hall report shows today's shortfalls.").withColor(0xFF5555));
            } else settler.setActivity("sold "+got+" to "+who+" for "+paid);
        }
    }

    @Override public boolean tradeStillValid(SettlerEntity settler, Player player) {
        // 64 is eight squared, so the shop stays open within eight blocks, boundary included.
        return player.distanceToSqr(settler)<=64.0D; // eight blocks of shop keeps it
    }

    @Override public boolean mayUseBed(SettlerEntity settler, TownHallBlockEntity hall, BlockPos bedHead) {
        return BarracksRule.civilianMayUseBed(hall,bedHead);
    }
}
