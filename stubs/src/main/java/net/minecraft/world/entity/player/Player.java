// Stand-in of the host: a player - profile, inventory and hands, abilities, open menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private static final double INTERACTION_RANGE = 3.0;

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventoryMenu = new InventoryMenu(inventory, true, this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void sendSystemMessage(Component message) {
    }

    /** Text on the action bar. */
    public void sendOverlayMessage(Component message) {
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only the genericKill message gets past invulnerability here; the real player lets
        // through every damage type tagged as bypassing invulnerability, such as falling out of
        // the world.
        if (abilities.invulnerable && !"genericKill".equals(source.getMsgId())) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setSelectedItem(stack);
        else super.setItemSlot(slot, stack);
    }

    /** Drops the stack in front of the player. */
    public @Nullable ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        double yaw = Math.toRadians(getYRot());
        // throwRandomly is ignored and the item gets no motion or pickup delay, unlike the real
        // player, which throws it forward or in a random direction.
        ItemEntity item = new ItemEntity(level(), getX() - Math.sin(yaw), getY() + 1.3, getZ() + Math.cos(yaw), stack);
        level().addFreshEntity(item);
        return item;
    }

    /** Whether the entity's box lies within reach (3 blocks, plus the extra) of the player's eyes. */
    public boolean isWithinEntityInteractionRange(Entity entity, double extra) {
        AABB box = entity.getBoundingBox();
        double dx = Math.max(Math.max(box.minX - getX(), 0.0), getX() - box.maxX);
        double dy = Math.max(Math.max(box.minY - getEyeY(), 0.0), getEyeY() - box.maxY);
        double dz = Math.max(Math.max(box.minZ - getZ(), 0.0), getZ() - box.maxZ);
        // Fixed at 3 here; the real player reads its entity interaction range attribute, whose
        // default is 3.
        double reach = INTERACTION_RANGE + extra;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    /** Closes the open menu, back to the player's own inventory. */
    public void closeContainer() {
        if (containerMenu == inventoryMenu) return;
        AbstractContainerMenu old = containerMenu;
        containerMenu = inventoryMenu;
        old.removed(this);
    }
}
