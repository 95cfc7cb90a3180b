// Stand-in of the host: an entity with attributes, health, hands, death and sleep.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    public int deathTime;
    private @Nullable LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private @Nullable BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier == null) supplier = createLivingAttributes().build();
        supplier.values().forEach((attribute, value) -> attributes.put(attribute, new AttributeInstance(attribute, value)));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // Only max health and movement speed; the game's living attributes also include armor,
        // knockback resistance and others.
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED);
    }

    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getValue() : attribute.value().getDefaultValue();
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || amount <= 0.0F) return false;
        if (isSleeping()) stopSleeping();
        if (source.getEntity() instanceof LivingEntity attacker && attacker != this) setLastHurtByMob(attacker);
        // The amount comes off health in full: no armor, resistance effects or invulnerability
        // ticks after a hit, unlike the game.
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        if (isSleeping()) stopSleeping();
        if (level() instanceof ServerLevel serverLevel) {
            // Only the type's custom drops come here, with no loot table or experience;
            // recentlyHit means a player dealt this blow, where the game counts any player hit in
            // the last 100 ticks.
            dropCustomDeathLoot(serverLevel, source, source.getEntity() instanceof Player);
        }
    }

    /** Drops what this kind of entity leaves behind; nothing by default. */
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    public @Nullable LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    @Override
    public void tick() {
        super.tick();
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            lastHurtByMob = null;
        }
        if (isDeadOrDying()) {
            // Lies dead for a second, then goes.
            if (++deathTime >= 20) discard();
            return;
        }
        if (!isSleeping()) applyGravity();
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /**
     * Empty here; the game starts the arm swing and shows it to nearby players.
     */
    public void swing(InteractionHand hand) {
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    /** Occupies the bed, lies on it and tells the START_SLEEPING listeners. */
    public void startSleeping(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (state.getBlock() instanceof BedBlock) {
            level().setBlock(pos, state.setValue(BedBlock.OCCUPIED, true), 3);
        }
        setPos(pos.getX() + 0.5, pos.getY() + 0.5625, pos.getZ() + 0.5);
        sleepingPos = pos.immutable();
        EntitySleepEvents.START_SLEEPING.invoker().onStartSleeping(this, pos);
    }

    /** Frees the bed and stands up beside it. */
    public void stopSleeping() {
        BlockPos pos = sleepingPos;
        if (pos == null) return;
        sleepingPos = null;
        BlockState state = level().getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock)) return;
        level().setBlock(pos, state.setValue(BedBlock.OCCUPIED, false), 3);
        BlockPos spot = standUpSpot(pos);
        setPos(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
    }

    /** A standable cell beside the bed at pos (either half), else the cell above it. */
    protected BlockPos standUpSpot(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        NodeEvaluator ground = new NodeEvaluator();
        BlockPos[] parts = state.getBlock() instanceof BedBlock ? new BlockPos[] {pos, BedBlock.otherHalf(state, pos)} : new BlockPos[] {pos};
        for (BlockPos part : parts) {
            // Only the four sides of each half are tried, in fixed order; the game's search
            // follows the bed's facing and tries more cells.
            for (Direction side : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
                if (ground.isStandable(level(), part.relative(side))) return part.relative(side);
            }
        }
        return pos.above();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("Health", health);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            // Each piece goes under its own equipment_ key and a player's is skipped; the game
            // writes all equipment in one equipment map.
            if (!stack.isEmpty() && !(this instanceof Player)) output.store("equipment_" + slot.name().toLowerCase(), ItemStack.CODEC, stack);
        }
        ValueOutput.ValueOutputList modifiers = null;
        for (AttributeInstance instance : attributes.values()) {
            for (AttributeModifier modifier : instance.getPermanentModifiers()) {
                // Only permanent modifiers are kept, matched by description id; the game saves
                // each attribute's base value and modifiers under its registry id.
                if (modifiers == null) modifiers = output.childrenList("attribute_modifiers");
                ValueOutput entry = modifiers.addChild();
                entry.putString("attribute", instance.getAttribute().value().getDescriptionId());
                entry.putString("id", modifier.id().toString());
                entry.putDouble("amount", modifier.amount());
                entry.putString("operation", modifier.operation().name());
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            input.read("equipment_" + slot.name().toLowerCase(), ItemStack.CODEC).ifPresent(stack -> setItemSlot(slot, stack));
        }
        for (ValueInput entry : input.childrenListOrEmpty("attribute_modifiers")) {
            String name = entry.getStringOr("attribute", "");
            for (AttributeInstance instance : attributes.values()) {
                if (!instance.getAttribute().value().getDescriptionId().equals(name)) continue;
                instance.addOrReplacePermanentModifier(new AttributeModifier(Identifier.parse(entry.getStringOr("id", "")),
                        entry.getDoubleOr("amount", 0.0), AttributeModifier.Operation.valueOf(entry.getStringOr("operation", "ADD_VALUE"))));
            }
        }
        // Read as saved: a type may re-add the modifiers its maximum depends on afterwards.
        health = input.getFloatOr("Health", getMaxHealth());
    }
}
