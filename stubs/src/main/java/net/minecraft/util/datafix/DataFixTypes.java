// Stand-in of the host: kinds of saved data (the stand-in upgrades no old data).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    SAVED_DATA_COMMAND_STORAGE
}
