package dev.dordera.explorer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dordera.Dordera;
import dev.dordera.block.TownHallBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

/**
 * Saved data remembering every town hall: its name, population, links to other halls, expeditions
 * underway, mapped positions and news inbox.
 *
 * Entries are keyed by hall position and created on demand. Only the entries are saved; the
 * per-hall tuning and last expedition outcomes live in memory only.
 */
public final class HallDirectory extends SavedData {

    /**
     * Built by the public no-argument constructor when nothing is stored yet; the codec saves only
     * the hall entries.
     */
    public static final SavedDataType<HallDirectory> TYPE = new SavedDataType<>(
            Dordera.id("halls"), HallDirectory::new, codec(), DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /** A line of news in a hall's inbox, with the game tick it was sent. */
    public record News(String text, long tick) {
        public static final Codec<News> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("text").forGetter(News::text),
                Codec.LONG.fieldOf("tick").forGetter(News::tick)).apply(i, News::new));
    }

    /**
     * An explorer away from the hall. The settler who set out is stored whole as a tag.
     */
    public record Expedition(
            UUID explorer,
            CompoundTag settler,
            Compass direction,
            Optional<BlockPos> target,
            BlockPos edge,
            long departedAt,
            long returnAt) {

        /**
         * An empty target leaves the "target" key out of the saved tag; every other field must be
         * present to decode.
         */
        public static final Codec<Expedition> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("explorer").forGetter(Expedition::explorer),
                CompoundTag.CODEC.fieldOf("settler").forGetter(Expedition::settler),
                Compass.CODEC.fieldOf("direction").forGetter(Expedition::direction),
                BlockPos.CODEC.optionalFieldOf("target").forGetter(Expedition::target),
                BlockPos.CODEC.fieldOf("edge").forGetter(Expedition::edge),
                Codec.LONG.fieldOf("departed_at").forGetter(Expedition::departedAt),
                Codec.LONG.fieldOf("return_at").forGetter(Expedition::returnAt)).apply(i, Expedition::new));

        /**
         * Clamped at zero once the return tick has passed: returnAt 1000 at tick 1200 gives 0, not
         * -200.
         */
        public long ticksLeft(long now) {
            return Math.max(0, returnAt - now);
        }
    }

    /** A hall's remembered state. The collections are live and the hall's own; mutate freely. */
    public static final class Entry {
        /** Where the hall stands. Keys the map; immutable. */
        public final BlockPos pos;
        private String name;
        private int population;
        private long lastCensus;
        private final List<BlockPos> links;
        private final List<BlockPos> pendingLinks;
        private final List<Expedition> expeditions;
        private final List<BlockPos> mapped;
        private final List<News> inbox;

        /**
         * All fields are required, so a saved entry missing any list fails to decode rather than
         * defaulting it.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(e -> e.pos),
                Codec.STRING.fieldOf("name").forGetter(e -> e.name),
                Codec.INT.fieldOf("population").forGetter(e -> e.population),
                Codec.LONG.fieldOf("last_census").forGetter(e -> e.lastCensus),
                BlockPos.CODEC.listOf().fieldOf("links").forGetter(e -> e.links),
                BlockPos.CODEC.listOf().fieldOf("pending_links").forGetter(e -> e.pendingLinks),
                Expedition.CODEC.listOf().fieldOf("expeditions").forGetter(e -> e.expeditions),
                BlockPos.CODEC.listOf().fieldOf("mapped").forGetter(e -> e.mapped),
                News.CODEC.listOf().fieldOf("inbox").forGetter(e -> e.inbox)).apply(i, Entry::new));

        Entry(BlockPos pos, String name, int population, long lastCensus, List<BlockPos> links,
                List<BlockPos> pendingLinks, List<Expedition> expeditions, List<BlockPos> mapped,
                List<News> inbox) {
            // Stored immutable because it keys the directory map; a mutable position changed later
            // would strand the entry.
            this.pos = pos.immutable();
            this.name = name;
            this.population = population;
            this.lastCensus = lastCensus;
            // Copied so lists from List.of() or the codec, which may be immutable, can be mutated
            // through the accessors.
            this.links = new ArrayList<>(links);
            this.pendingLinks = new ArrayList<>(pendingLinks);
            this.expeditions = new ArrayList<>(expeditions);
            this.mapped = new ArrayList<>(mapped);
            this.inbox = new ArrayList<>(inbox);
        }

        Entry(BlockPos pos) {
            // An empty name makes name() fall back to the position-based name.
            this(pos, "", 0, 0L, List.of(), List.of(), List.of(), List.of(), List.of());
        }

        public String name() {
            // For a hall at 10, 64, -3 an unnamed entry reads "the village at 10, 64, -3".
            return name.isEmpty() ? "the village at " + pos.toShortString() : name;
        }

        public int population() {
            return population;
        }

        /** Game tick of the last {@link HallDirectory#record} for this hall ({@code 0} before any). */
        public long lastCensus() {
            return lastCensus;
        }

        /** The hall's own list of linked halls, newest appended. */
        public List<BlockPos> links() {
            return links;
        }

        /** Halls that newly linked to this one and are not yet dealt with. */
        public List<BlockPos> pendingLinks() {
            return pendingLinks;
        }

        public List<Expedition> expeditions() {
            return expeditions;
        }

        public List<BlockPos> mapped() {
            return mapped;
        }

        public List<News> inbox() {
            return inbox;
        }

        public boolean isLinkedTo(BlockPos other) {
            // BlockPos equality compares coordinates, so a mutable query position still matches.
            return links.contains(other);
        }

        /** Whether an expedition from this hall is headed for {@code other}. */
        public boolean isTargeted(BlockPos other) {
            for (Expedition e : expeditions) {
                if (e.target().isPresent() && e.target().get().equals(other)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A hall's tuning. A null field means the default applies. Not saved with the directory.
     */
    public static final class Overrides {
        public @Nullable Integer expeditionTicks;
        public @Nullable Integer visitorChance;
        public @Nullable Integer visitorStayTicks;
        public @Nullable Integer range;
    }

    /**
     * Insertion order is kept, so entries() and the saved list follow the order halls were first
     * added.
     */
    private final Map<BlockPos, Entry> halls = new LinkedHashMap<>();
    /** Keyed by immutable hall positions. */
    private final Map<BlockPos, Overrides> overrides = new HashMap<>();

    public HallDirectory() {
    }

    /**
     * A position listed twice in saved data keeps the later entry.
     */
    private HallDirectory(List<Entry> entries) {
        for (Entry e : entries) {
            this.halls.put(e.pos, e);
        }
    }

    private static Codec<HallDirectory> codec() {
        return RecordCodecBuilder.create(i -> i.group(
                Entry.CODEC.listOf().fieldOf("halls").forGetter(d -> new ArrayList<>(d.halls.values())))
                .apply(i, HallDirectory::new));
    }

    public static HallDirectory get(ServerLevel level) {
        // Creates and registers an empty directory if the level has none yet.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** The directory if it already exists; never creates saved data as a side effect. */
    public static @Nullable HallDirectory peek(ServerLevel level) {
        return level.getDataStorage().get(TYPE);
    }

    /** Every remembered hall, in the order they were first added. */
    public Collection<Entry> entries() {
        return halls.values();
    }

    public @Nullable Entry find(BlockPos hall) {
        return halls.get(hall);
    }

    /** The entry for a hall, created on first notice. */
    public Entry entry(BlockPos hall) {
        Entry e = halls.get(hall);
        if (e == null) {
            e = new Entry(hall);
            // Keyed by the entry's immutable copy, not by the caller's position, which may be
            // mutable.
            halls.put(e.pos, e);
            setDirty();
        }
        return e;
    }

    public Entry entry(TownHallBlockEntity hall) {
        return entry(hall.getBlockPos());
    }

    /**
     * Refreshes a hall's name, population and census tick from its block entity.
     */
    public Entry record(ServerLevel level, TownHallBlockEntity hall) {
        Entry e = entry(hall.getBlockPos());
        e.name = hall.getName();
        e.population = hall.getPopulation();
        e.lastCensus = level.getGameTime();
        // Marks dirty on every call, even when the values did not change.
        setDirty();
        return e;
    }

    /** Forgets a hall, the links and pending links to it, and its tuning. */
    public void remove(BlockPos hall) {
        // An unknown hall changes nothing and leaves the dirty flag alone.
        if (halls.remove(hall) == null) {
            return;
        }
        for (Entry e : halls.values()) {
            e.links.remove(hall);
            e.pendingLinks.remove(hall);
        }
        overrides.remove(hall);
        setDirty();
    }

    /**
     * Records that two halls can reach one another, in both directions. Both halls are created if
     * first met here. A fresh link is queued as pending on {@code b}'s side.
     *
     * @return whether either direction was not linked before
     */
    public boolean link(BlockPos a, BlockPos b) {
        Entry ea = entry(a);
        Entry eb = entry(b);
        boolean fresh = false;
        // Each direction is checked on its own, so a half-made link is completed and still counts
        // as fresh.
        if (!ea.links.contains(b)) {
            ea.links.add(b);
            fresh = true;
        }
        if (!eb.links.contains(a)) {
            eb.links.add(a);
            fresh = true;
        }
        // Only b is told about a; a guard keeps a repeat link from queuing a twice.
        if (fresh && !eb.pendingLinks.contains(a)) {
            eb.pendingLinks.add(a);
        }
        // Marks dirty even when both directions already existed and nothing changed.
        setDirty();
        return fresh;
    }

    /**
     * Leaves a note in the inbox of every hall linked from {@code from}; each inbox keeps the latest
     * 20. A hall that is not in the directory sends nothing.
     */
    public void broadcast(ServerLevel level, BlockPos from, String text) {
        // Uses find, not entry, so broadcasting never creates entries.
        Entry sender = find(from);
        if (sender == null) {
            return;
        }
        for (BlockPos other : sender.links) {
            Entry e = find(other);
            // A linked position with no entry of its own is skipped.
            if (e == null) {
                continue;
            }
            e.inbox.add(new News("News from " + sender.name() + ": " + text, level.getGameTime()));
            // Trims one at a time after each add, so an inbox never holds more than 20; the 21st
            // note drops the oldest at index 0.
            if (e.inbox.size() > 20) {
                e.inbox.remove(0);
            }
        }
        setDirty();
    }

    /** Whether any expedition is underway anywhere. */
    public boolean hasExpeditions() {
        for (Entry e : halls.values()) {
            if (!e.expeditions.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The hall's tuning, created on first touch. Unlike {@link #entry}, this does not mark the
     * directory dirty.
     */
    public Overrides overrides(BlockPos hall) {
        // Keyed by an immutable copy so a mutable caller position cannot later shift the key.
        return overrides.computeIfAbsent(hall.immutable(), k -> new Overrides());
    }

    /** The tuning if anyone ever set any; never allocates. */
    public @Nullable Overrides overridesIfAny(BlockPos hall) {
        return overrides.get(hall);
    }

    /**
     * The outcome of each hall's last expedition, as text. Not saved.
     */
    private final Map<BlockPos, String> lastOutcomes = new HashMap<>();

    public void setLastOutcome(BlockPos hall, String text) {
        lastOutcomes.put(hall.immutable(), text);
    }

    public String lastOutcome(BlockPos hall) {
        // Empty string when no outcome was set since the server started.
        return lastOutcomes.getOrDefault(hall, "");
    }
}
