// Stand-in of the host: fills the vanilla registries before mods load.
package net.minecraft.server;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    /** Initialises the classes whose static initializers register the vanilla blocks, items and types. */
    public static synchronized void bootStrap() {
        if (done) {
            return;
        }
        done = true;
        ClassLoader loader = Bootstrap.class.getClassLoader();
        for (String name : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.level.block.entity.BlockEntityType"}) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("missing " + name, e);
            }
        }
    }
}
