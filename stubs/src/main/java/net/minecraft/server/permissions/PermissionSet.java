// Stand-in of the host: what a command source may do (a permission level: 0 everyone, 2 game masters, 4 owners).
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public static final PermissionSet NO_PERMISSIONS = new PermissionSet(0);
    public static final PermissionSet ALL_PERMISSIONS = new PermissionSet(4);
}
