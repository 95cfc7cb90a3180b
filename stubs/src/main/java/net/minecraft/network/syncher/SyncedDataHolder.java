// Stand-in of the host: an object that owns synched data (an entity).
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    /** Called after a value changed. */
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }
}
