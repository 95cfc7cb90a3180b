package dev.dordera.entity;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.goal.SummonUndeadGoal;
import dev.dordera.entity.goal.VillageWork;
import dev.dordera.village.VillageRegistry;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * The raider of the night: a caster who raises the dead ({@link SummonUndeadGoal}) and fights
 * players and settlers. On a raid he marches on the Town Hall that called him.
 *
 * <p>He never despawns, since a despawn would only call the raid off. His death is reported to
 * the hall he raids, or else to the village he dies in.
 */
public class NecromancerEntity extends Monster {
    /** Whether he is casting right now: entity data, so the renderer can show it. */
    private static final EntityDataAccessor<Boolean> CASTING =
            SynchedEntityData.defineId(NecromancerEntity.class, EntityDataSerializers.BOOLEAN);

    /** Close enough to the hall to stop marching and fight around it. */
    private static final double AT_HALL = 4.0;

    /** The Town Hall this Necromancer raids; null when he is not raiding. */
    @Nullable private BlockPos raidTarget;

    public NecromancerEntity(EntityType<? extends NecromancerEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CASTING, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new SummonUndeadGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        this.goalSelector.addGoal(3, new MarchOnHallGoal());
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, SettlerEntity.class, true));
    }

    /** Sends him on a raid of the Town Hall at {@code hall}. */
    public void setRaidTarget(BlockPos hall) {
        this.raidTarget = hall.immutable();
    }

    public boolean isRaiding() {
        return raidTarget != null;
    }

    public void setCasting(boolean casting) {
        entityData.set(CASTING, casting);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false; // a despawned Necromancer would only call the raid off
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!(level() instanceof ServerLevel level)) return;
        TownHallBlockEntity hall = null;
        if (raidTarget != null && level.isLoaded(raidTarget)
                && level.getBlockEntity(raidTarget) instanceof TownHallBlockEntity raided) {
            hall = raided;
        }
        if (hall == null) hall = VillageRegistry.villageAt(level, blockPosition());
        if (hall != null) hall.onNecromancerDied(level, this);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (raidTarget != null) {
            output.putInt("raid_x", raidTarget.getX());
            output.putInt("raid_y", raidTarget.getY());
            output.putInt("raid_z", raidTarget.getZ());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.raidTarget = input.getInt("raid_x").isPresent()
                ? new BlockPos(input.getIntOr("raid_x", 0), input.getIntOr("raid_y", 0), input.getIntOr("raid_z", 0))
                : null;
    }

    /** While raiding and with no one to fight, walk on the hall. */
    private class MarchOnHallGoal extends Goal {
        private int repath;

        MarchOnHallGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return raidTarget != null && getTarget() == null
                    && !VillageWork.isNear(NecromancerEntity.this, raidTarget, AT_HALL);
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            repath = 20;
            VillageWork.walkTo(NecromancerEntity.this, raidTarget, 1.0);
        }

        @Override
        public void tick() {
            // A new path is asked for once a second when the last one has ended short of the hall.
            if (--repath <= 0) {
                repath = 20;
                if (getNavigation().isDone()) VillageWork.walkTo(NecromancerEntity.this, raidTarget, 1.0);
            }
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }
    }
}
