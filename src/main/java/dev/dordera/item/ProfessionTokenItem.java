package dev.dordera.item;

import dev.dordera.entity.Profession;

import net.minecraft.world.item.Item;

/**
 * A token standing for one profession; one item is registered per profession.
 */
public class ProfessionTokenItem extends Item {
    /**
     * Set at construction and never changed; one token item exists per profession.
     */
    private final Profession profession;

    public ProfessionTokenItem(Profession profession, Properties properties) {
        super(properties);
        this.profession = profession;
    }

    public Profession getProfession() {
        return profession;
    }
}
