// Stand-in of the host: the outcome of a click on a block, item or entity.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    FAIL,
    PASS,
    TRY_WITH_EMPTY_HAND;

    /** Whether the click did something and ends there. */
    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
