// Stand-in of the host: data kept per level and saved with it (every save writes all of it).
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    /** Nothing to mark: the stand-in writes every data on each save. */
    public void setDirty() {
    }
}
