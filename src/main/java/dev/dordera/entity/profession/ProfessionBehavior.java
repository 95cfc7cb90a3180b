package dev.dordera.entity.profession;

import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.entity.goal.EatWhenHungryGoal;
import dev.dordera.entity.goal.SleepInBedGoal;
import dev.dordera.entity.goal.StayInVillageGoal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.jetbrains.annotations.Nullable;

/**
 * How one profession differs from the settler beneath it: what goals it adds, what it carries,
 * how its work affects mood, how it reacts to interaction, what it trades, and which beds it uses.
 */
public interface ProfessionBehavior {

    /** Goal priority of the stay-in-village goal. */
    int STAY_HOME_PRIORITY = 7;

    // --- Goals. ---

    /** Install this profession's task and targeting goals. */
    void installGoals(SettlerEntity e, GoalSelector goals, GoalSelector targets);

    // --- What the profession needs in hand. ---

    /** Equip the profession's tools. Default: nothing. */
    default void equip(SettlerEntity e, boolean topUpHealth) {}

    // --- Mood. ---

    /** Mood adjustment for this profession; by default +15 after recent work, -10 otherwise. */
    default int moodAdjust(SettlerEntity e) {
        // Professions without an override lose mood when idle.
        return e.workedRecently() ? 15 : -10;
    }

    /**
     * Profession-specific interactions. Return a result to consume the interaction,
     * or null to let the caller continue.
     */
    default @Nullable InteractionResult onInteract(SettlerEntity e, Player player, InteractionHand hand) {
        // Null means the caller carries on with its own interaction handling.
        return null;
    }

    // --- Trading. ---

    /** A fresh offer list; empty by default. */
    default MerchantOffers offers(SettlerEntity e) {
        // A new list on every call, so changes to it never carry over.
        return new MerchantOffers();
    }

    /** Called after a trade is made. */
    default void onTrade(SettlerEntity e, MerchantOffer offer) {}

    /** Whether trading with the player may go on. */
    default boolean tradeStillValid(SettlerEntity e, Player player) {
        return true;
    }

    // --- Beds and chores. ---

    /** Whether this profession may take the given bed when hunting for one. */
    default boolean mayUseBed(SettlerEntity e, TownHallBlockEntity hall, BlockPos bed) {
        // By default any bed may be taken; civilians override this with the barracks rule.
        return true;
    }

    /** Whether this profession favours the given bed over others. */
    default boolean prefersBed(SettlerEntity e, TownHallBlockEntity hall, BlockPos bed) {
        return false;
    }

    /** Whether this profession wanders about when idle. */
    default boolean strolls() {
        return true;
    }

    // --- Shared installs. ---

    /** Sleep, eat, and stay in the village: the goals shared by civilian professions. */
    static void civilianGoals(SettlerEntity e, GoalSelector goals, int start) {
        // Callers pass 1, which puts sleep at 1 and eat at 2. start + 1 must stay below
        // STAY_HOME_PRIORITY to keep staying home last.
        goals.addGoal(start, new SleepInBedGoal(e, 1.0));
        goals.addGoal(start + 1, new EatWhenHungryGoal(e, 1.0));
        // Fixed at STAY_HOME_PRIORITY whatever start is.
        goals.addGoal(STAY_HOME_PRIORITY, new StayInVillageGoal(e, 1.0));
    }
}
