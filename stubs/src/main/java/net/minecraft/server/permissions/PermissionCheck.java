// Stand-in of the host: a test on a permission set.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionCheck {
    boolean check(PermissionSet permissions);

    static PermissionCheck atLeast(int level) {
        return p -> p.level() >= level;
    }
}
