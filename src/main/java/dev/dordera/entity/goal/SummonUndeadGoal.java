package dev.dordera.entity.goal;

import dev.dordera.entity.NecromancerEntity;
import dev.dordera.registry.ModEntities;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * The necromancer stands still for a moment while casting, then raises a few risen
 * zombies and skeletons around him.
 *
 * <p>Casting only happens while he has a target or is raiding, is followed by a cooldown,
 * and stops once enough of the risen are already nearby. The summoned are ordinary
 * persistent mobs from that point on; the spell keeps no tie to their caster.
 */
public class SummonUndeadGoal extends Goal {

    /** Most minions that may be around the necromancer before he stops summoning. */
    public static final int MAX_MINIONS = 8;

    /** Cooldown ticks after a cast. */
    private static final int INTERVAL = 160;
    /** Wind-up before anything walks. */
    private static final int CAST_TICKS = 30;

    private final NecromancerEntity necromancer;
    /**
     * Starts below INTERVAL so a new necromancer waits less before his first cast. The value is
     * counted down once per canUse call, not once per tick.
     */
    private int cooldown = 40;
    private int casting;

    public SummonUndeadGoal(NecromancerEntity necromancer) {
        this.necromancer = necromancer;
        // MOVE and LOOK keep other movement and look goals from running while he stands and casts.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** The risen minions within 24 blocks of {@code around}. */
    public static int countMinions(ServerLevel level, BlockPos around) {
        // An AABB of one block grown by 24 on every side is 49 blocks across. It counts every
        // risen mob in range, whoever raised it.
        AABB box = new AABB(around).inflate(24.0);
        return level.getEntitiesOfClass(Mob.class, box, m ->
                m.getType() == ModEntities.RISEN_ZOMBIE || m.getType() == ModEntities.RISEN_SKELETON)
                .size();
    }

    @Override
    public boolean canUse() {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (!(necromancer.level() instanceof ServerLevel level)) return false;
        if (necromancer.getTarget() == null && !necromancer.isRaiding()) return false;
        // The cap is checked only before a cast. A cast of up to 3 can take 7 minions to 10.
        return countMinions(level, necromancer.blockPosition()) < MAX_MINIONS;
    }

    @Override
    public boolean canContinueToUse() {
        // The goal ends on the tick casting reaches 0, which is the tick the summon happens.
        return casting > 0;
    }

    @Override
    public void start() {
        casting = CAST_TICKS;
        necromancer.setCasting(true);
        necromancer.getNavigation().stop();
        necromancer.playSound(SoundEvents.EVOKER_PREPARE_SUMMON, 1.0F, 0.7F);
    }

    @Override
    public void tick() {
        casting--;
        if (!(necromancer.level() instanceof ServerLevel level)) return;

        // With CAST_TICKS 30, bursts come at 25, 20, 15, 10, 5 and 0, so six in all.
        if (casting % 5 == 0) {
            level.sendParticles(ParticleTypes.SOUL,
                    necromancer.getX(), necromancer.getY() + 1.2, necromancer.getZ(),
                    6, 0.6, 0.5, 0.6, 0.02);
        }

        if (casting == 0) {
            // Two or three minions. The alternating flag gives zombie, skeleton, zombie.
            int count = 2 + necromancer.getRandom().nextInt(2);
            for (int i = 0; i < count; i++) {
                summonOne(level, i % 2 == 0);
            }
            level.playSound(null, necromancer.blockPosition(),
                    SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.HOSTILE, 1.0F, 0.5F);
        }
    }

    /** Raise one minion at a free spot near the necromancer, or do nothing if none is found. */
    private void summonOne(ServerLevel level, boolean zombie) {
        // Up to 6 random spots are tried. If none fits, this minion is skipped and nothing is
        // spawned.
        for (int attempt = 0; attempt < 6; attempt++) {
            double angle = necromancer.getRandom().nextDouble() * Math.PI * 2.0;
            // Distance ranges from 2 up to 4 blocks from the necromancer.
            double dist = 2.0 + necromancer.getRandom().nextDouble() * 2.0;
            BlockPos at = BlockPos.containing(necromancer.getX() + Math.cos(angle) * dist,
                    necromancer.getY(), necromancer.getZ() + Math.sin(angle) * dist);
            // Heights from one block above down to two below are tried. The first with two air
            // blocks over a non-air floor wins.
            for (int dy = 1; dy >= -2; dy--) {
                BlockPos p = at.above(dy);
                if (!level.getBlockState(p).isAir() || !level.getBlockState(p.above()).isAir()) continue;
                if (level.getBlockState(p.below()).isAir()) continue;

                Mob minion = zombie
                        ? ModEntities.RISEN_ZOMBIE.create(level, EntitySpawnReason.MOB_SUMMONED)
                        : ModEntities.RISEN_SKELETON.create(level, EntitySpawnReason.MOB_SUMMONED);
                // If creation fails, give up on this minion rather than trying other spots.
                if (minion == null) return;
                minion.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5,
                        necromancer.getRandom().nextFloat() * 360F, 0F);
                // Persistent, so the risen do not despawn once the spell is done.
                minion.setPersistenceRequired();
                level.addFreshEntity(minion);
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5,
                        12, 0.4, 0.6, 0.4, 0.01);
                return;
            }
        }
    }

    @Override
    public void stop() {
        necromancer.setCasting(false);
        // Also runs when the goal is cut short, so an interrupted cast still costs the full
        // cooldown.
        cooldown = INTERVAL;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Needed so casting counts real ticks and the wind-up lasts exactly CAST_TICKS.
        return true;
    }
}
