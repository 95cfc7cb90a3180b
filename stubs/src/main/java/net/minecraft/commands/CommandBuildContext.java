// Stand-in of the host: what command arguments may look up while the tree is built.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public class CommandBuildContext implements HolderLookup.Provider {
}
