// Stand-in of the host: the trading screen; taking an offer pays its cost and hands over the result.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final Merchant trader;

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(containerId);
        this.inventory = inventory;
        this.trader = trader;
    }

    public MerchantOffers getOffers() {
        return trader.getOffers();
    }

    /**
     * Takes offer {@code index} (0-based): pays its cost from the player's inventory, hands over the
     * result and tells the merchant. False when there is no such offer, it is out of stock or the
     * player cannot pay.
     */
    public boolean takeOffer(int index) {
        MerchantOffers offers = getOffers();
        if (index < 0 || index >= offers.size()) return false;
        MerchantOffer offer = offers.get(index);
        ItemCost cost = offer.getItemCostA();
        if (offer.isOutOfStock()) return false;
        int have = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (cost.test(inventory.getItem(i))) have += inventory.getItem(i).getCount();
        }
        if (have < cost.count()) return false;
        int due = cost.count();
        for (int i = 0; i < inventory.getContainerSize() && due > 0; i++) {
            if (cost.test(inventory.getItem(i))) due -= inventory.removeItem(i, due).getCount();
        }
        inventory.placeItemBackInInventory(offer.getResult().copy());
        trader.notifyTrade(offer);
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return trader.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
    }
}
