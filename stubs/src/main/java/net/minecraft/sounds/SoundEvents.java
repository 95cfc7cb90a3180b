// Stand-in of the host: the sounds used.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent BELL_BLOCK = create("block.bell.use");
    public static final SoundEvent EVOKER_PREPARE_SUMMON = create("entity.evoker.prepare_summon");
    public static final SoundEvent PLAYER_LEVELUP = create("entity.player.levelup");
    public static final SoundEvent VILLAGER_CELEBRATE = create("entity.villager.celebrate");
    public static final SoundEvent VILLAGER_YES = create("entity.villager.yes");
    public static final SoundEvent ZOMBIE_VILLAGER_CURE = create("entity.zombie_villager.cure");

    private SoundEvents() {
    }

    private static SoundEvent create(String path) {
        // The event is not added to any registry, unlike the game's sound constants, which are.
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path));
    }
}
