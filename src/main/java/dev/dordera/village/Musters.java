/*
 * Keeps one muster per town hall position in the world's saved data, so each muster's end time and
 * raid flag outlive a restart. Callers fetch the instance through the level's data storage, then
 * read, replace or drop musters by hall position, and each change to the map marks the data dirty
 * so it is written on the next save. On save the map is flattened into a list of entries, and on
 * load that list rebuilds the map.
 */
package dev.dordera.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dordera.Dordera;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

/**
 * The musters, saved with the world and keyed by hall. Each keeps when it ends
 * and whether it has called the raid, so both survive a restart.
 */
public final class Musters extends SavedData {

    @Nullable
    public Muster get(BlockPos hall) {
        return musters.get(hall);
    }

    public void put(BlockPos hall, Muster muster) {
        // The key is made immutable so that a mutable position the caller keeps reusing cannot
        // later change a key inside the map.
        musters.put(hall.immutable(), muster);
        setDirty();
    }

    public void remove(BlockPos hall) {
        // Marks the data dirty only when a muster was actually there, so removing an absent hall
        // triggers no extra save.
        if (musters.remove(hall) != null) setDirty();
    }

    public Musters() {
        this(List.of());
    }

    private Musters(List<Entry> entries) {
        for (Entry e : entries) musters.put(e.hall(), new Muster(e.until(), e.raidCalled()));
    }

    private List<Entry> entries() {
        List<Entry> out = new ArrayList<>();
        for (var e : musters.entrySet()) out.add(new Entry(e.getKey(), e.getValue().until, e.getValue().raidCalled));
        return out;
    }

    public static Musters get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private record Entry(BlockPos hall, long until, boolean raidCalled) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("hall").forGetter(Entry::hall),
                Codec.LONG.fieldOf("until").forGetter(Entry::until),
                Codec.BOOL.fieldOf("raid_called").forGetter(Entry::raidCalled)
        ).apply(i, Entry::new));
    }

    public static final Codec<Musters> CODEC = RecordCodecBuilder.create(i -> i.group(
            Entry.CODEC.listOf().fieldOf("musters").forGetter(Musters::entries)
    ).apply(i, Musters::new));

    public static final SavedDataType<Musters> TYPE = new SavedDataType<>(
            Dordera.id("musters"), Musters::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<BlockPos, Muster> musters = new LinkedHashMap<>();

    public record Muster(long until, boolean raidCalled) {}
}
