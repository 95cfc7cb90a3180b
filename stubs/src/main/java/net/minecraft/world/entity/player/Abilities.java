// Stand-in of the host: what a player may do (instabuild in creative).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean instabuild;
}
