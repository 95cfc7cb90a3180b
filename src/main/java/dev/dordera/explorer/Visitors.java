package dev.dordera.explorer;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.Profession;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.item.ProfessionTokenItem;
import dev.dordera.registry.ModEntities;
import dev.dordera.village.Building;
import dev.dordera.village.EventLog;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;

import org.jetbrains.annotations.Nullable;

/**
 * Visitors: settlers who turn up at a hall, wait at its meeting spot for a while, and join the
 * village if a player hands them a profession token while a Home bed is free.
 */
public final class Visitors {

    /** How long a visitor waits for work, in ticks (twenty minutes). */
    public static final int STAY_TICKS = 24000;
    /** Base chance a visitor turns up, in percent. */
    public static final int BASE_CHANCE = 50;
    /** Highest chance a visitor turns up, in percent. */
    public static final int MAX_CHANCE = 90;
    /** Least happiness a hall needs before visitors turn up. */
    public static final int MIN_HAPPINESS = 50;
    /** The name shown over a visitor's head. */
    public static final String NAME = "Visitor";

    public static boolean isVisitor(SettlerEntity settler) {
        return settler.getProfession() == Profession.VISITOR;
    }

    /** How long to wait: the hall's override, or {@link #STAY_TICKS}. */
    public static int stayTicks(ServerLevel level, TownHallBlockEntity hall) {
        // overridesIfAny is used so reading the stay time never allocates an Overrides entry.
        HallDirectory.Overrides o = HallDirectory.get(level).overridesIfAny(hall.getBlockPos());
        return (o == null || o.visitorStayTicks == null) ? STAY_TICKS : o.visitorStayTicks;
    }

    /** The chance in percent: the hall's override, or the base plus the explorer's job level, capped. */
    public static int chance(ServerLevel level, TownHallBlockEntity hall, SettlerEntity explorer) {
        HallDirectory.Overrides o = HallDirectory.get(level).overridesIfAny(hall.getBlockPos());
        // An override is returned as set, without the MAX_CHANCE cap.
        if (o != null && o.visitorChance != null) {
            return o.visitorChance;
        }
        // Job level 12 gives 62; level 45 or more is capped at 90.
        return Math.min(MAX_CHANCE, BASE_CHANCE + explorer.getJobLevel());
    }

    /**
     * Spawns a visitor at {@code at}: named, given a leave time and the hall's meeting spot, and
     * remembering its guide if there is one.
     */
    public static @Nullable SettlerEntity spawn(ServerLevel level, TownHallBlockEntity hall, BlockPos at,
                                                @Nullable SettlerEntity guide) {
        // create may yield null, in which case nothing is spawned or logged.
        SettlerEntity visitor = ModEntities.SETTLER.create(level, EntitySpawnReason.EVENT);
        if (visitor == null) {
            return null;
        }
        // Centred on the block with a random facing.
        visitor.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0f);
        visitor.setHomeTownHall(hall.getBlockPos());
        visitor.setProfession(Profession.VISITOR);
        visitor.setCustomName(Component.literal(NAME));
        visitor.setCustomNameVisible(true);
        // Stored as an absolute game tick, not a duration, so leavingIn can count down from it.
        long leaveAt = level.getGameTime() + stayTicks(level, hall);
        BlockPos post = Expeditions.meetingSpot(level, hall);
        visitor.setAttached(ExplorerAttachments.VISITOR,
                new ExplorerAttachments.VisitorData(leaveAt, post, Optional.ofNullable(guide == null ? null : guide.getUUID())));
        level.addFreshEntity(visitor);
        visitor.setActivity("visiting: I'll join if you give me a job (any token); leaving in " + Nearby.shortMinutes(stayTicks(level, hall)));
        EventLog.write("village " + hall.getBlockPos().toShortString(), "a visitor (" + visitor.shortId()
            + ") arrived at " + at.toShortString() + ", waits at " + post.toShortString()
            + " for " + Nearby.shortMinutes(stayTicks(level, hall)));
        return visitor;
    }

    /** The visitors standing inside a hall's area. */
    public static List<SettlerEntity> visitorsOf(ServerLevel level, TownHallBlockEntity hall) {
        // The area box only narrows the search; a visitor counts only if the hall contains its
        // block position.
        return level.getEntitiesOfClass(SettlerEntity.class, hall.area(),
                s -> isVisitor(s) && hall.contains(s.blockPosition()));
    }

    /**
     * A bed in one of this hall's Ok homes that no settler, away explorer or player has claimed;
     * null if there is none.
     */
    public static @Nullable BlockPos freeHomeBed(ServerLevel level, TownHallBlockEntity hall) {
        // Beds held by settlers present in the hall.
        Set<BlockPos> claimed = new HashSet<>();
        for (SettlerEntity s : hall.settlers(level)) {
            if (s.getBedPos() != null) {
                claimed.add(s.getBedPos());
            }
        }
        // Beds of settlers away on expeditions still count as taken.
        HallDirectory dir = HallDirectory.peek(level);
        HallDirectory.Entry entry = dir == null ? null : dir.find(hall.getBlockPos());
        if (entry != null) {
            for (HallDirectory.Expedition e : entry.expeditions()) {
                CompoundTag tag = e.settler();
                // Away settlers carry their bed in bed_x, bed_y and bed_z; a missing bed_y or
                // bed_z reads as 0.
                if (tag.contains("bed_x")) {
                    claimed.add(new BlockPos(tag.getIntOr("bed_x", 0), tag.getIntOr("bed_y", 0),
                            tag.getIntOr("bed_z", 0)));
                }
            }
        }
        for (Building home : hall.homes()) {
            if (!home.isOk()) {
                continue;
            }
            for (BlockPos bed : home.beds()) {
                // Player beds and claimed beds are never offered.
                if (hall.isPlayerBed(bed) || claimed.contains(bed)) {
                    continue;
                }
                // Only a loaded bed can be checked; an unloaded one is trusted.
                if (!level.isLoaded(bed) || level.getBlockState(bed).getBlock() instanceof BedBlock) {
                    return bed;
                }
            }
        }
        return null;
    }

    /**
     * The hall a visitor belongs to: its home hall if that is loaded, otherwise the village it
     * stands in.
     */
    public static @Nullable TownHallBlockEntity hallOf(SettlerEntity visitor) {
        if (!(visitor.level() instanceof ServerLevel level)) {
            return null;
        }
        BlockPos home = visitor.getHomeTownHall();
        // The isLoaded check keeps this lookup from reaching into unloaded chunks.
        if (home != null && level.isLoaded(home) && level.getBlockEntity(home) instanceof TownHallBlockEntity hall) {
            return hall;
        }
        // May still be null when the visitor stands in no village.
        return visitor.getVillage();
    }

    /** How long they wait, as words: {@code Leaving in 7 min.} */
    public static String leavingIn(SettlerEntity visitor) {
        ExplorerAttachments.VisitorData data = ExplorerAttachments.visitor(visitor);
        if (data == null) {
            return "";
        }
        // Clamped at zero, so an overdue visitor still reads "Leaving in 1 min."
        long left = Math.max(0, data.leaveAt() - visitor.level().getGameTime());
        return "Leaving in " + Nearby.shortMinutes(left) + ".";
    }

    /** Tells the player what the visitor wants and when it leaves. */
    public static void describe(SettlerEntity visitor, Player player) {
        player.sendSystemMessage(Component.literal("Visitor: I'll join if you give me a job (any token). " + leavingIn(visitor))
                .withColor(Nearby.GREY));
        EventLog.write("player " + player.getGameProfile().name(), "talked to visitor " + visitor.shortId());
    }

    /**
     * Hires the visitor into the token's profession if it belongs to a village with a free Home bed.
     * The token is used up unless the player is in creative mode.
     */
    public static void hire(SettlerEntity visitor, Player player, InteractionHand hand, ProfessionTokenItem token) {
        if (!(visitor.level() instanceof ServerLevel level)) {
            return;
        }
        ItemStack held = player.getItemInHand(hand);
        String who = "player " + player.getGameProfile().name();
        TownHallBlockEntity hall = hallOf(visitor);
        if (hall == null) {
            player.sendSystemMessage(Component.literal("This visitor is outside any village. It waits at the bell or the Town Hall; hand it the token there.")
                    .withColor(Nearby.RED));
            EventLog.write(who, "offered visitor " + visitor.shortId() + " a token outside any village");
            return;
        }
        // The bed is only checked and used to name its home here; it is not assigned to the
        // visitor.
        BlockPos bed = freeHomeBed(level, hall);
        if (bed == null) {
            player.sendSystemMessage(Component.literal("No free bed in a Home. Build one and try again.")
                    .withColor(Nearby.RED));
            EventLog.write(who, "offered visitor " + visitor.shortId() + " a " + token.getProfession().displayName()
                + " token but no Home bed is free");
            return;
        }
        Profession job = token.getProfession();
        // Dropping the visitor attachment makes leavingIn return an empty string from here on.
        visitor.removeAttached(ExplorerAttachments.VISITOR);
        visitor.setCustomName(null);
        visitor.setCustomNameVisible(false);
        visitor.setHomeTownHall(hall.getBlockPos());
        // Setting a profession other than VISITOR is what stops isVisitor matching this settler.
        visitor.setProfession(job);
        // instabuild is true in creative mode, where the token is kept.
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
        Building home = hall.homeOf(bed);
        String where = home == null ? "a Home" : home.displayName();
        player.sendSystemMessage(Component.literal("The visitor joins " + hall.displayName() + " as a "
            + job.displayName() + ". They'll claim the bed in " + where + " tonight.").withColor(Nearby.GREEN));
        visitor.setActivity("joined the village as a " + job.displayName().toLowerCase() + "; looking for " + job.displayName().toLowerCase() + " work");
        EventLog.write(who, "hired visitor " + visitor.shortId() + " as a " + job.displayName()
            + " in " + hall.displayName());
        // Creates the directory if absent; the note reaches linked halls only when this hall
        // already has an entry.
        HallDirectory.get(level).broadcast(level, hall.getBlockPos(),
                "a traveller settled here as a " + job.displayName().toLowerCase() + ".");
    }

    private Visitors() {
    }
}
