// Stand-in of the host: what command arguments may look up while the tree is built.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;

public class CommandBuildContext implements HolderLookup.Provider {
    private final RegistryAccess registries;

    public CommandBuildContext(RegistryAccess registries) {
        this.registries = registries;
    }

    public RegistryAccess registries() {
        return registries;
    }
}
