// Stand-in of the host: a living entity with goals, a target, navigation and equipment drops.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    private static final double DESPAWN_DISTANCE = 128.0;

    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected LookControl lookControl;
    private @Nullable LivingEntity target;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
        this.lookControl = new LookControl(this);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public @Nullable LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved() || isDeadOrDying() || !(level() instanceof ServerLevel)) return;
        checkDespawn();
        if (isRemoved()) return;
        if (tickCount % 5 == 0) updateControlFlags();
        serverAiStep();
    }

    /** Goals are re-judged every second tick (by id); goals that ask for it tick every tick. */
    protected void serverAiStep() {
        if ((tickCount + getId()) % 2 != 0 && tickCount > 1) {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        } else {
            targetSelector.tick();
            goalSelector.tick();
        }
        // The host's step also ticks sensing and the move and jump controls and calls
        // customServerAiStep; none of these exist here.
        navigation.tick();
        lookControl.tick();
    }

    /** Gives the goals their control flags back (nothing rides a mob here). */
    protected void updateControlFlags() {
        goalSelector.setControlFlag(Goal.Flag.MOVE, true);
        goalSelector.setControlFlag(Goal.Flag.JUMP, true);
        goalSelector.setControlFlag(Goal.Flag.LOOK, true);
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Only the attack-damage attribute counts; the host also adds weapon enchantments and
        // knockback.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        return target.hurtServer(level, damageSources().mobAttack(this), damage);
    }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        // A distance test, not the host's test of its attack box against the target's hitbox.
        double reach = getBbWidth() * 2.0F;
        return distanceToSqr(target) <= reach * reach + target.getBbWidth();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        // The host first handles leads and spawn eggs; this goes straight to mobInteract.
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    public float getDropChance(EquipmentSlot slot) {
        return dropChances.getOrDefault(slot, 0.085F);
    }

    /**
     * Ignores the flag; the host stores it.
     */
    public void setCanPickUpLoot(boolean canPickUpLoot) {
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    /** Whether the mob goes away when the nearest player is this far (squared distance). */
    public boolean removeWhenFarAway(double distanceSqr) {
        return true;
    }

    protected void checkDespawn() {
        if (persistenceRequired) return;
        double nearest = Double.MAX_VALUE;
        for (Player player : level().players()) {
            if (!player.isSpectator()) nearest = Math.min(nearest, player.distanceToSqr(this));
        }
        // Only this far removal happens; the host also removes idle mobs at random when nearer and
        // checks for peaceful.
        if (nearest != Double.MAX_VALUE && nearest > DESPAWN_DISTANCE * DESPAWN_DISTANCE && removeWhenFarAway(nearest)) discard();
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            // Ignores recentlyHit and the curse of vanishing, which the host checks.
            if (!stack.isEmpty() && getRandom().nextFloat() < getDropChance(slot)) {
                spawnAtLocation(level, stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The host also saves the drop chances and loot pickup.
        output.putBoolean("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
    }
}
