// Stand-in of the host: one trade: a cost, a result and how often it may be used.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost costA;
    private final ItemStack result;
    private final int maxUses;
    private int uses;

    /**
     * This stub drops xp and priceMultiplier, which vanilla keeps for the trade's reward and
     * price.
     */
    public MerchantOffer(ItemCost costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.costA = costA;
        this.result = result;
        this.maxUses = maxUses;
    }

    public ItemCost getItemCostA() {
        return costA;
    }

    public ItemStack getCostA() {
        return costA.itemStack();
    }

    public ItemStack getResult() {
        return result;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public int getUses() {
        return uses;
    }

    public void increaseUses() {
        uses++;
    }

    public void setToOutOfStock() {
        uses = maxUses;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }
}
