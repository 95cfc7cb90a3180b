// Stand-in of the host: the player's own inventory screen, "open" when nothing else is.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        this.owner = owner;
    }

    @Override
    public boolean stillValid(Player player) {
        return player == owner;
    }
}
