// Stand-in of the host: who runs a command (a player here) and where.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerLevel getLevel() {
        return (ServerLevel) player.level();
    }

    public MinecraftServer getServer() {
        return getLevel().getServer();
    }

    public Vec3 getPosition() {
        return player.position();
    }

    public String getTextName() {
        return player.getGameProfile().name();
    }

    public PermissionSet permissions() {
        return player.isOp() ? PermissionSet.ALL_PERMISSIONS : PermissionSet.NO_PERMISSIONS;
    }

    /** Tells the player; with toOps, the other op players get it as "[name: text]". */
    public void sendSuccess(Supplier<Component> message, boolean toOps) {
        Component text = message.get();
        player.sendSystemMessage(text);
        // Other ops get the message whenever toOps is set; Minecraft also checks the
        // logAdminCommands game rule and sends a gray italic translated message.
        if (toOps) {
            for (ServerPlayer other : getServer().getPlayerList().getPlayers()) {
                if (other != player && other.isOp()) {
                    other.sendSystemMessage(Component.literal("[" + getTextName() + ": " + text.getString() + "]"));
                }
            }
        }
    }

    public void sendFailure(Component message) {
        player.sendSystemMessage(message);
    }
}
