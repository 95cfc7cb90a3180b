package dev.dordera.village.rules;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.feature.BuilderFeature;
import dev.dordera.village.Blueprint;
import dev.dordera.village.BuildSites;
import dev.dordera.village.BuildWork;
import dev.dordera.village.Building;
import dev.dordera.village.BuildingRule;
import dev.dordera.village.BuildingScanner;
import dev.dordera.village.EventLog;
import dev.dordera.village.MarkerType;
import dev.dordera.village.VillageRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * The brain of a Build Marker ({@link MarkerType#BUILD}). One kind, any blueprint: a plain
 * right-click steps the marker through the {@link Blueprint#CHOICES menu}, showing an
 * outline of the highlighted plan each time. A sneak-right-click <b>starts</b> the build if
 * the site is clear; progress is kept per build site, a completed site stays as village
 * ground, and builders fetch the bill's materials from the Storage Room.
 */
public final class BuildSiteRule implements BuildingRule {

    public static final String CHOOSE = "Right-click the Build Marker to choose what to build.";

    /** How long a plan's outline stays visible, in ticks. */
    private static final int OUTLINE_TICKS = 200;

    /** Only a started or finished site counts as a building; otherwise say what is missing. */
    @Override
    public BuildingScanner.Result scan(ServerLevel level, BlockPos marker, MarkerType type, int number) {
        BuildSites data = BuildSites.get(level);
        BuildSites.Site site = data.site(marker);
        Blueprint plan = site == null ? null : site.plan();
        // No record, or a record with no chosen plan, is not a building. The scan only reports
        // what to do.
        if (site == null || plan == null) {
            return new BuildingScanner.Result(null, CHOOSE);
        }
        // Re-home before any other check so that the done and started states are read from the
        // current record. If no village is found here, the site is left as it is.
        site = rehome(data, site, VillageRegistry.villageAt(level, marker));
        if (site.done()) {
            return new BuildingScanner.Result(doneBuilding(type, site, marker), doneMessage(site));
        }
        // A site that is chosen but not started returns no building, so it does not register.
        if (!site.active()) {
            return new BuildingScanner.Result(null, site.displayName() + ": " + plan.name()
                    + " chosen, not started. Sneak-right-click the Build Marker to start it.");
        }
        // The footprint area is the horizontal span product. For example, bounds 5 wide and 7 deep
        // give 35.
        BoundingBox box = plan.boundsAt(marker);
        Building building = new Building(
            type, site.number(), marker.immutable(), box, box.getXSpan() * box.getZSpan(),
            List.of(), List.of(), List.of(), List.of(), null, Building.State.OK, "", 0L);
        return new BuildingScanner.Result(building, building.displayName() + ": "
                + progress(site, plan) + ".");
    }

    /** "plan, N of M blocks placed". */
    private static String progress(BuildSites.Site site, Blueprint plan) {
        return plan.name() + ", " + site.placed() + " of " + plan.blockCount() + " blocks placed";
    }

    private static String doneMessage(BuildSites.Site site) {
        // The plan may be null here because onUse also reaches this method. It then prints "?" in
        // place of a name.
        Blueprint plan = site.plan();
        return site.displayName() + ": " + (plan == null ? "?" : plan.name())
                + ", finished; it stays as village ground. Break the marker to remove it.";
    }

    /** The finished site as a building covering the plan's bounds. */
    private static Building doneBuilding(MarkerType type, BuildSites.Site site, BlockPos marker) {
        // This is only reached from scan, after the plan has been checked to be non-null.
        Blueprint plan = site.plan();
        BoundingBox box = plan.boundsAt(marker);
        return new Building(
            type, site.number(), marker.immutable(), box, box.getXSpan() * box.getZSpan(),
            List.of(), List.of(), List.of(), List.of(), null, Building.State.OK, "", 0L);
    }

    /** A Build Marker follows its Town Hall: a build site whose village moved is re-homed. */
    private static BuildSites.Site rehome(BuildSites data, BuildSites.Site site, @Nullable TownHallBlockEntity newHall) {
        // If there is no hall, or the hall is still at the stored position, nothing is written or
        // logged.
        if (newHall == null || newHall.getBlockPos().equals(site.hall())) {
            return site;
        }
        // The re-homed copy replaces the stored record. Callers must use the returned site from
        // then on.
        BuildSites.Site moved = site.rehomed(newHall.getBlockPos());
        data.put(moved);
        EventLog.write("village " + newHall.getBlockPos().toShortString(),
            moved.displayName() + " now belongs to " + newHall.displayName() + " (its Town Hall moved)");
        return moved;
    }

    /**
     * Plain: step the menu, or show the progress of a started plan. Sneak: start a chosen
     * plan. Completed → just say so.
     */
    @Override
    public boolean onUse(ServerLevel level, BlockPos marker, MarkerType type,
                         Player player, TownHallBlockEntity hall) {
        BuildSites data = BuildSites.get(level);
        BuildSites.Site site = data.site(marker);
        // Re-home before the done check so that messages show the current village.
        if (site != null) {
            site = rehome(data, site, hall);
        }
        // A finished site answers plain and sneak clicks the same way and never changes again.
        if (site != null && site.done()) {
            say(player, doneMessage(site), 0xAAAAAA);
            return true;
        }
        if (player.isSecondaryUseActive()) {
            start(level, marker, player, hall, data, site);
        } else {
            cycle(level, marker, player, hall, data, site);
        }
        return true;
    }

    /** Menu step: show the started plan's progress, or advance to the next choice. */
    private void cycle(ServerLevel level, BlockPos marker, Player player, TownHallBlockEntity hall,
                       BuildSites data, @Nullable BuildSites.Site site) {
        // Once a site is started, plain clicks only report progress. The plan cannot be swapped
        // mid-build.
        if (site != null && site.active() && site.plan() != null) {
            Blueprint plan = site.plan();
            say(player, site.displayName() + ": " + progress(site, plan)
                + ". Break the Build Marker to cancel it.", 0xAAAAAA);
            BuilderFeature.showOutline(level, plan.boundsAt(marker), OUTLINE_TICKS);
            return;
        }
        // Stepping starts from the current plan, or from no plan when there is no record. A null
        // result is the "nothing chosen" slot of the menu.
        Blueprint next = Blueprint.next(site == null ? null : site.plan());
        if (next != null) {
            // The plan is oriented before it is stored, so the outline, bill and later build all
            // use the same orientation.
            next = next.orientedFor(hall.getBlockPos(), marker);
        }
        // The choice is stored even when it is null, which clears any earlier pick. The returned
        // record supplies the display name.
        site = data.choose(marker, hall.getBlockPos(), next);
        String who = "player " + player.getGameProfile().name();
        if (next == null) {
            say(player, site.displayName() + ": nothing chosen. Right-click again to choose a blueprint.", 0xAAAAAA);
            EventLog.write(who, site.displayName() + " at " + marker.toShortString() + ": no blueprint chosen");
            return;
        }
        say(player, site.displayName() + ": " + next.name() + " (" + next.choiceNumber() + " of "
            + Blueprint.CHOICES.size() + ", needs " + next.billText()
            + "). Sneak-right-click to start, right-click again for the next one.", 0xAAAAAA);
        BuilderFeature.showOutline(level, next.boundsAt(marker), OUTLINE_TICKS);
        EventLog.write(who, site.displayName() + " at " + marker.toShortString() + ": chose " + next.name());
    }

    /** Sneak: start the chosen plan, if the footprint is clear. */
    private void start(ServerLevel level, BlockPos marker, Player player, TownHallBlockEntity hall,
                       BuildSites data, @Nullable BuildSites.Site site) {
        Blueprint plan = site == null ? null : site.plan();
        if (site == null || plan == null) {
            say(player, (site == null ? MarkerType.BUILD.buildingName() : site.displayName())
                + ": choose a blueprint first. " + CHOOSE, 0xFF5555);
            return;
        }
        // Starting again would not reset progress. It only reports it.
        if (site.active()) {
            say(player, site.displayName() + " is already started: " + progress(site, plan) + ".", 0xAAAAAA);
            return;
        }
        // The footprint is checked before anything is written, so a blocked site leaves no record
        // changes.
        String obstacle = BuildWork.obstacle(level, plan, marker);
        if (obstacle != null) {
            say(player, "Clear the site first: " + obstacle + ".", 0xFF5555);
            return;
        }
        // The started record is stored before registering, because scan() returns a building only
        // for an active site.
        data.put(site.started());
        BuildingScanner.Result result = hall.registerBuilding(level, marker, MarkerType.BUILD);
        if (!result.ok()) {
            // The original un-started record is put back, so a refused start can be retried after
            // a fix.
            data.put(site); // registration refused — the site stays un-started
            say(player, result.message(), 0xFF5555);
            return;
        }
        say(player, site.displayName() + " started: " + plan.name()
            + ". Builders will fetch " + plan.billText() + " from the Storage Room.", 0x55FF55);
        BuilderFeature.showOutline(level, plan.boundsAt(marker), OUTLINE_TICKS);
        EventLog.write("player " + player.getGameProfile().name(),
            "started " + site.displayName() + " (" + plan.name() + ") at "
            + marker.toShortString() + " in " + hall.displayName());
    }

    private static void say(Player player, String text, int color) {
        player.sendSystemMessage(Component.literal(text).withColor(color));
    }
}
