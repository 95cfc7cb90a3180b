// Stand-in of the host: the attributes the code uses.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = make("max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = make("movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> FOLLOW_RANGE = make("follow_range", 32.0, 0.0, 2048.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = make("attack_damage", 2.0, 0.0, 2048.0);

    private Attributes() {
    }

    private static Holder<Attribute> make(String name, double value, double min, double max) {
        // Unregistered direct holders; Minecraft registers each attribute and hands out registry
        // reference holders.
        return Holder.direct(new Attribute("attribute.name." + name, value, min, max));
    }
}
