// Stand-in of the host: where an object reads its saved values.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

public interface ValueInput {
    int getIntOr(String key, int def);

    long getLongOr(String key, long def);

    boolean getBooleanOr(String key, boolean def);

    String getStringOr(String key, String def);

    double getDoubleOr(String key, double def);

    float getFloatOr(String key, float def);

    Optional<Integer> getInt(String key);

    Optional<int[]> getIntArray(String key);

    /** Empty when absent or when the value cannot be decoded. */
    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<ValueInput> child(String key);

    ValueInputList childrenListOrEmpty(String key);

    interface ValueInputList extends Iterable<ValueInput> {
    }
}
