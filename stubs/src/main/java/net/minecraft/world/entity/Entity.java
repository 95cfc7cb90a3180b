// Stand-in of the host: an entity - type, level, position, id, synced data, attachments, save and load.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.Console;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Entity implements SyncedDataHolder, AttachmentTarget {
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    private static int nextId;

    private final EntityType<?> type;
    private final int id = ++nextId;
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private AABB bb;
    private UUID uuid = UUID.randomUUID();
    private boolean removed;
    private boolean shiftKeyDown;
    private @Nullable Component customName;
    private boolean customNameVisible;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    protected final RandomSource random;
    protected final SynchedEntityData entityData;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // With host.seed set (tests) every entity's random comes from the level's seeded one.
        this.random = level != null && Long.getLong("host.seed") != null ? RandomSource.create(level.getRandom().nextLong()) : RandomSource.create();
        this.bb = makeBoundingBox();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public int getId() {
        return id;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public double getEyeY() {
        return y + type.getHeight() * 0.85;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = makeBoundingBox();
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    protected AABB makeBoundingBox() {
        double w = type.getWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.getHeight(), z + w);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public boolean onGround() {
        // Worked out from whether the cell just under the feet collides; the game instead keeps a
        // flag that movement sets when it meets the ground.
        return !isFree(BlockPos.containing(x, y - 1.0E-3, z));
    }

    /** Whether a cell has no collision (an entity can be in it). */
    protected boolean isFree(BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    public boolean isInWater() {
        BlockState state = level.getBlockState(blockPosition());
        // Only a water block in the feet cell counts here; the game tracks contact with water
        // fluid, so waterlogged blocks and partial overlaps count there.
        return state.is(Blocks.WATER);
    }

    /** Plain falling: down to the floor of the cell, then one block a tick while nothing holds it. */
    protected void applyGravity() {
        // The game adds gravity to the downward velocity each tick instead of moving whole blocks.
        if (isInWater()) return;
        BlockPos feet = blockPosition();
        if (y - feet.getY() > 1.0E-6) {
            if (isFree(feet)) setPos(x, feet.getY(), z);
            return;
        }
        // Water holds what falls onto it (the float goal lifts mobs that are in it).
        BlockPos below = feet.below();
        if (below.getY() > level.getMinY() && isFree(below) && !level.getBlockState(below).is(Blocks.WATER)) setPos(x, y - 1.0, z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public void tick() {
        tickCount++;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Marks the entity removed; the level drops it. */
    public void discard() {
        removed = true;
    }

    public void kill(ServerLevel level) {
        discard();
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    /** Tells each player in hearing range (16 blocks, more when loud). */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        double range = 16.0 * Math.max(1.0F, volume);
        for (Player player : level.players()) {
            if (player.distanceToSqr(this) <= range * range) {
                BlockPos at = blockPosition();
                // Prints a console line for each player in range, where the game sends the sound
                // to those players; nothing here stops a silent entity's sounds.
                Console.line("[sound] " + sound.location() + " at " + at.getX() + " " + at.getY() + " " + at.getZ());
            }
        }
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        level.addFreshEntity(item);
        return item;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A> @Nullable A getAttached(AttachmentType<A> type) {
        return (A) attachments.get(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A> @Nullable A setAttached(AttachmentType<A> type, @Nullable A value) {
        return (A) (value == null ? attachments.remove(type) : attachments.put(type, value));
    }

    /** Position, UUID, name, attachments, then the type's own data. */
    public void saveWithoutId(ValueOutput output) {
        // Keys differ from the game's: position and rotation are separate numbers and the UUID a
        // string, where the game writes Pos and Rotation lists and an int-array UUID.
        output.putDouble("x", x);
        output.putDouble("y", y);
        output.putDouble("z", z);
        output.putFloat("yRot", yRot);
        output.putFloat("xRot", xRot);
        output.putString("UUID", uuid.toString());
        // Only the name's plain text is kept, so styling is lost on reload; the game saves the
        // whole component.
        if (customName != null) output.putString("CustomName", customName.getString());
        if (customNameVisible) output.putBoolean("CustomNameVisible", true);
        ValueOutput saved = null;
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            if (!e.getKey().isPersistent()) continue;
            if (saved == null) saved = output.child("fabric:attachments");
            storeAttachment(saved, e.getKey(), e.getValue());
        }
        addAdditionalSaveData(output);
    }

    @SuppressWarnings("unchecked")
    private static <A> void storeAttachment(ValueOutput output, AttachmentType<A> type, Object value) {
        output.store(type.identifier().toString(), type.persistenceCodec(), (A) value);
    }

    public void load(ValueInput input) {
        setPos(input.getDoubleOr("x", x), input.getDoubleOr("y", y), input.getDoubleOr("z", z));
        yRot = input.getFloatOr("yRot", yRot);
        xRot = input.getFloatOr("xRot", xRot);
        String id = input.getStringOr("UUID", "");
        if (!id.isEmpty()) uuid = UUID.fromString(id);
        String name = input.getStringOr("CustomName", "");
        customName = name.isEmpty() ? null : Component.literal(name);
        customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        input.child("fabric:attachments").ifPresent(saved -> {
            for (AttachmentType<?> type : AttachmentRegistry.types()) {
                if (type.isPersistent()) readAttachment(saved, type);
            }
        });
        readAdditionalSaveData(input);
    }

    private <A> void readAttachment(ValueInput input, AttachmentType<A> type) {
        Codec<A> codec = type.persistenceCodec();
        input.read(type.identifier().toString(), codec).ifPresent(value -> attachments.put(type, value));
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "', " + blockPosition().toShortString() + "]";
    }
}
