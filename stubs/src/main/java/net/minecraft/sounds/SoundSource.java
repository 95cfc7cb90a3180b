// Stand-in of the host: the sound categories.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS, HOSTILE
}
