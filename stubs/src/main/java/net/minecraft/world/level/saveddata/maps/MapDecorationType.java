// Stand-in of the host: a kind of map marker.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.Identifier;

public record MapDecorationType(Identifier id) {
    @Override
    public String toString() {
        return id.toString();
    }
}
