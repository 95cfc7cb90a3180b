package dev.dordera.entity.goal;

import dev.dordera.entity.SettlerEntity;
import dev.dordera.explorer.ExplorerAttachments;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;

import org.jetbrains.annotations.Nullable;

/**
 * A visitor follows the explorer who guides them, as recorded in their
 * {@link ExplorerAttachments.VisitorData}. The walk ends once the guide is near the
 * visitor's post, when the guide is gone, or after {@link #GIVE_UP} ticks.
 */
public class FollowExplorerGoal extends Goal {

    /** Within this of the post, the guide has arrived and the walk is over. */
    private static final double ARRIVED = 4.0;
    /**
     * Within 2 blocks of the guide the visitor does not start following, and while following it
     * stops walking.
     */
    private static final double CLOSE_ENOUGH = 2.0;
    /**
     * The path is renewed every 10 ticks because the guide keeps moving.
     */
    private static final int REPATH = 10;
    private static final int GIVE_UP = 1200; // a minute

    private final SettlerEntity visitor;

    @Nullable
    private SettlerEntity guide;
    private int repath;
    private int timeout;

    public FollowExplorerGoal(SettlerEntity visitor) {
        this.visitor = visitor;
        // LOOK is claimed too, because tick() keeps turning the visitor's head toward the guide.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** The guide to follow, if one is alive and has not yet reached the post. */
    @Nullable
    private SettlerEntity guideToFollow() {
        ExplorerAttachments.VisitorData data = ExplorerAttachments.visitor(this.visitor);
        // Null is returned with no visitor data, with no recorded guide, or off the server level.
        if (data == null || data.guide().isEmpty() || !(this.visitor.level() instanceof ServerLevel level)) {
            return null;
        }
        Entity e = level.getEntity(data.guide().get());
        if (!(e instanceof SettlerEntity s) || !s.isAlive()) {
            return null; // the guide is gone
        }
        if (VillageWork.isNear(s, data.post(), ARRIVED)) {
            return null; // the guide has reached the post
        }
        return s;
    }

    @Override
    public boolean canUse() {
        if (this.visitor.isBusy()) {
            return false;
        }
        SettlerEntity g = guideToFollow();
        // Squared distances are compared, so the limit is squared too: 2.0 becomes 4.0.
        if (g == null || this.visitor.distanceToSqr(g) < CLOSE_ENOUGH * CLOSE_ENOUGH) {
            return false;
        }
        this.guide = g;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // guideToFollow() is checked again on each call, so the walk ends once the guide is within
        // ARRIVED of the post.
        return this.guide != null && this.guide.isAlive() && this.timeout > 0
                && guideToFollow() != null && !this.visitor.isBusy();
    }

    @Override
    public void start() {
        this.timeout = GIVE_UP;
        // Starting at 0 makes the first tick path at once, because the counter is decremented
        // before the check.
        this.repath = 0;
        this.visitor.setActivity("visiting: following the explorer into the village");
    }

    @Override
    public void tick() {
        if (this.guide == null) {
            return;
        }
        this.timeout--;
        this.visitor.getLookControl().setLookAt(this.guide);
        if (--this.repath <= 0) {
            this.repath = REPATH;
            if (this.visitor.distanceToSqr(this.guide) > CLOSE_ENOUGH * CLOSE_ENOUGH) {
                this.visitor.getNavigation().moveTo(this.guide, 1.0D);
            } else {
                this.visitor.getNavigation().stop(); // close enough: stand at the heels
            }
        }
    }

    @Override
    public void stop() {
        this.guide = null;
        this.visitor.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking every tick keeps GIVE_UP and REPATH in real ticks.
        return true;
    }
}
