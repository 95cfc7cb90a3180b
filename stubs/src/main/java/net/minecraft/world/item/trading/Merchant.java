// Stand-in of the host: something a player can trade with.
package net.minecraft.world.item.trading;

import net.minecraft.network.chat.Component;
import net.minecraft.server.Console;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public interface Merchant {
    void setTradingPlayer(@Nullable Player player);

    @Nullable Player getTradingPlayer();

    MerchantOffers getOffers();

    void overrideOffers(MerchantOffers offers);

    void notifyTrade(MerchantOffer offer);

    void notifyTradeUpdated(ItemStack stack);

    int getVillagerXp();

    void overrideXp(int xp);

    boolean showProgressBar();

    SoundEvent getNotifyTradeSound();

    boolean isClientSide();

    boolean stillValid(Player player);

    /** Opens a trading screen on this merchant's offers for the player and shows them. */
    default void openTradingScreen(Player player, Component title, int level) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        MerchantMenu menu = new MerchantMenu(serverPlayer.nextContainerCounter(), player.getInventory(), this);
        Player partner = getTradingPlayer();
        serverPlayer.openMenu(menu);
        // Closing this merchant's previous screen of the same player must not end the new conversation.
        if (partner == player && getTradingPlayer() == null) setTradingPlayer(player);
        Console.line("[trade] " + title.getString());
        MerchantOffers offers = getOffers();
        if (offers.isEmpty()) Console.line("[trade] no offers");
        else serverPlayer.sendMerchantOffers(menu.containerId, offers, level, getVillagerXp(), showProgressBar(), true);
    }
}
