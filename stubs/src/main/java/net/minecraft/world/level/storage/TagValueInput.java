// Stand-in of the host: a ValueInput that reads from a compound tag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final CompoundTag tag;

    private TagValueInput(ProblemReporter reporter, CompoundTag tag) {
        this.reporter = reporter;
        this.tag = tag;
    }

    /**
     * The lookup is ignored in this stub, so codecs decode without registry context, unlike the
     * game, which reads through the lookup's serialization context.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(reporter, tag);
    }

    public int getIntOr(String key, int def) {
        return tag.getIntOr(key, def);
    }

    public long getLongOr(String key, long def) {
        return tag.getLongOr(key, def);
    }

    public boolean getBooleanOr(String key, boolean def) {
        return tag.getBooleanOr(key, def);
    }

    public String getStringOr(String key, String def) {
        return tag.getStringOr(key, def);
    }

    public double getDoubleOr(String key, double def) {
        return tag.getDoubleOr(key, def);
    }

    public float getFloatOr(String key, float def) {
        return tag.getFloatOr(key, def);
    }

    public Optional<Integer> getInt(String key) {
        return tag.getInt(key);
    }

    public Optional<int[]> getIntArray(String key) {
        return tag.getIntArray(key);
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tag.get(key);
        if (t == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(codec.decodeTag(t));
        } catch (RuntimeException e) {
            reporter.report("Bad value of " + key + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    public Optional<ValueInput> child(String key) {
        return tag.getCompound(key).map(c -> new TagValueInput(reporter, c));
    }

    public ValueInputList childrenListOrEmpty(String key) {
        List<ValueInput> children = new ArrayList<>();
        for (Tag t : tag.getListOrEmpty(key)) {
            if (t instanceof CompoundTag c) {
                children.add(new TagValueInput(reporter, c));
            }
        }
        return children::iterator;
    }
}
