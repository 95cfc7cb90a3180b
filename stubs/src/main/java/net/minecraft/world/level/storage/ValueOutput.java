// Stand-in of the host: where an object writes its saved values.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/**
 * The game's interface has more members than this stub, such as further put methods.
 */
public interface ValueOutput {
    void putInt(String key, int value);

    void putLong(String key, long value);

    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    void putIntArray(String key, int[] value);

    void putDouble(String key, double value);

    void putFloat(String key, float value);

    <T> void store(String key, Codec<T> codec, T value);

    ValueOutput child(String key);

    ValueOutputList childrenList(String key);

    interface ValueOutputList {
        ValueOutput addChild();
    }
}
