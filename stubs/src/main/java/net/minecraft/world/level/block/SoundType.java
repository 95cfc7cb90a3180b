// Stand-in of the host: the sound set of a block (only its name matters here).
package net.minecraft.world.level.block;

/**
 * Holds only a name, while Minecraft's sound type carries volume, pitch and its sound events.
 */
public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType COPPER = new SoundType("copper");
    public static final SoundType LADDER = new SoundType("ladder");
    public static final SoundType CROP = new SoundType("crop");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
