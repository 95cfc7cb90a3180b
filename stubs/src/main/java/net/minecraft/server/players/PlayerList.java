// Stand-in of the host: the players on the server and their saved data.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.Console;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<ServerPlayer, ServerGamePacketListenerImpl> connections = new HashMap<>();
    /** Saved data of every player known to this world, by name. */
    private final Map<String, CompoundTag> saved = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** Lets a player join in the overworld: at its saved place when known, else at x y z; fires JOIN. */
    public ServerPlayer placeNewPlayer(GameProfile profile, boolean op, double x, double y, double z) {
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        player.setOp(op);
        player.snapTo(x, y, z, 0f, 0f);
        // Saved data is found by profile name in an in-memory map, while the host reads the
        // player's data file keyed by UUID.
        CompoundTag data = saved.get(profile.name());
        if (data != null) {
            load(player, data);
        }
        players.add(player);
        level.addPlayer(player);
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(player);
        connections.put(player, connection);
        Console.line(profile.name() + " joined the game");
        // The packet sender argument is null here, while Fabric hands the listener a sender it can
        // use.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, null, server);
        return player;
    }

    /** The player leaves: DISCONNECT, its menu closed, its data kept for the next save. */
    public void remove(ServerPlayer player) {
        ServerGamePacketListenerImpl connection = connections.remove(player);
        if (connection == null) {
            return;
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, server);
        player.closeContainer();
        saved.put(player.getGameProfile().name(), save(player));
        players.remove(player);
        ((ServerLevel) player.level()).removePlayer(player);
        Console.line(player.getGameProfile().name() + " left the game");
    }

    public CompoundTag saveAll() {
        for (ServerPlayer player : players) {
            saved.put(player.getGameProfile().name(), save(player));
        }
        CompoundTag out = new CompoundTag();
        saved.forEach((name, data) -> out.put(name, data.copy()));
        return out;
    }

    public void loadAll(CompoundTag in) {
        for (String name : in.keySet()) {
            in.getCompound(name).ifPresent(data -> saved.put(name, data));
        }
    }

    private static CompoundTag save(ServerPlayer player) {
        CompoundTag data = new CompoundTag();
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.level().registryAccess());
        player.saveWithoutId(out);
        data.put("entity", out.buildResult());
        data.putBoolean("creative", player.getAbilities().instabuild);
        ListTag items = new ListTag();
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("slot", i);
                entry.put("item", ItemStack.CODEC.encodeTag(stack));
                items.add(entry);
            }
        }
        data.put("inventory", items);
        return data;
    }

    private static void load(ServerPlayer player, CompoundTag data) {
        player.load(TagValueInput.create(ProblemReporter.DISCARDING, player.level().registryAccess(),
                data.getCompoundOrEmpty("entity")));
        player.setGameMode(data.getBooleanOr("creative", false));
        Inventory inventory = player.getInventory();
        for (Tag tag : data.getListOrEmpty("inventory")) {
            CompoundTag entry = (CompoundTag) tag;
            inventory.setItem(entry.getIntOr("slot", 0), ItemStack.CODEC.decodeTag(entry.get("item")));
        }
    }
}
