package dev.dordera.entity;

import dev.dordera.entity.profession.BuilderBehavior;
import dev.dordera.entity.profession.ExplorerBehavior;
import dev.dordera.entity.profession.FarmerBehavior;
import dev.dordera.entity.profession.GuardBehavior;
import dev.dordera.entity.profession.LumberjackBehavior;
import dev.dordera.entity.profession.NitwitBehavior;
import dev.dordera.entity.profession.ProfessionBehavior;
import dev.dordera.entity.profession.TraderBehavior;
import dev.dordera.entity.profession.VisitorBehavior;

/**
 * A settler's job. Each profession carries its save id, its English name and the one shared
 * {@link ProfessionBehavior} that holds everything job-specific.
 *
 * <p>The ordinal is synced as entity data and the declaration order is the order of the
 * village report's jobs line, so new professions go at the end.
 */
public enum Profession {
    NITWIT("nitwit", "Nitwit", new NitwitBehavior()),
    FARMER("farmer", "Farmer", new FarmerBehavior()),
    LUMBERJACK("lumberjack", "Lumberjack", new LumberjackBehavior()),
    GUARD("guard", "Guard", new GuardBehavior()),
    TRADER("trader", "Trader", new TraderBehavior()),
    EXPLORER("explorer", "Explorer", new ExplorerBehavior()),
    BUILDER("builder", "Builder", new BuilderBehavior()),
    VISITOR("visitor", "Visitor", new VisitorBehavior());

    private final String id;
    private final String displayName;
    private final ProfessionBehavior behavior;

    Profession(String id, String displayName, ProfessionBehavior behavior) {
        this.id = id;
        this.displayName = displayName;
        this.behavior = behavior;
    }

    /** The stable lower-case id used when saving. */
    public String id() {
        return id;
    }

    /** The English name shown to players and written to the event log. */
    public String displayName() {
        return displayName;
    }

    /** The behavior shared by every settler of this profession. */
    public ProfessionBehavior behavior() {
        return behavior;
    }

    /** The profession saved under this id; unknown ids load as a nitwit. */
    public static Profession byId(String id) {
        for (Profession p : values()) {
            if (p.id.equals(id)) return p;
        }
        return NITWIT;
    }

    /** The profession with this synced ordinal; anything out of range is a nitwit. */
    public static Profession byOrdinal(int ordinal) {
        Profession[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : NITWIT;
    }
}
