// Stand-in of the host: the player on the server - messages to the console, menus, respawn point.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Console;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private boolean op;
    private int containerCounter;
    private @Nullable RespawnConfig respawnConfig;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Creative (instabuild, invulnerable) or survival. */
    public void setGameMode(boolean creative) {
        getAbilities().instabuild = creative;
        getAbilities().invulnerable = creative;
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Prints the message to the console, where the host sends it to the player's client.
        Console.line("[chat] " + message.getString());
    }

    @Override
    public void sendOverlayMessage(Component message) {
        Console.line("[action bar] " + message.getString());
    }

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /** Opens a menu, closing the one open before. */
    public void openMenu(AbstractContainerMenu menu) {
        closeContainer();
        containerMenu = menu;
    }

    /** Shows the offers, one line each (numbered from 1). */
    public void sendMerchantOffers(int containerId, MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) {
        for (int i = 0; i < offers.size(); i++) {
            MerchantOffer offer = offers.get(i);
            Console.line("[trade] " + (i + 1) + ": " + offer.getCostA().getCount() + " " + offer.getCostA().getHoverName().getString()
                    + " -> " + offer.getResult().getCount() + " " + offer.getResult().getHoverName().getString()
                    + " (" + offer.getUses() + "/" + offer.getMaxUses() + ")");
        }
    }

    public @Nullable RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    /** Sleeping in a bed makes it the respawn point. */
    @Override
    public void startSleeping(BlockPos pos) {
        RespawnConfig config = new RespawnConfig(LevelData.RespawnData.of(level().dimension(), pos.immutable(), getYRot(), 0.0F), false);
        if (!config.equals(respawnConfig)) sendSystemMessage(Component.literal("Respawn point set"));
        respawnConfig = config;
        super.startSleeping(pos);
    }

    /** Moving the player (tp) wakes it first. */
    @Override
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        if (isSleeping()) stopSleeping();
        super.snapTo(x, y, z, yRot, xRot);
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        // Wakes up in the morning.
        if (isSleeping() && !level().isDarkOutside()) stopSleeping();
    }

    /** Tells the death, then respawns at once beside the respawn bed, else at the world spawn. */
    @Override
    public void die(DamageSource source) {
        if (dead) return;
        super.die(source);
        sendSystemMessage(Component.literal(getGameProfile().name() + (source.getEntity() != null
                ? " was slain by " + source.getEntity().getName().getString() : " died (" + source.getMsgId() + ")")));
        closeContainer();
        BlockPos bed = respawnConfig != null ? respawnConfig.respawnData().pos() : null;
        BlockPos spot = bed != null && level().getBlockState(bed).getBlock() instanceof BedBlock ? standUpSpot(bed)
                : new BlockPos(0, level().getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        // The host leaves the player dead until its client asks to respawn, while this stub heals
        // and moves it within the same call.
        dead = false;
        deathTime = 0;
        setHealth(getMaxHealth());
        snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, getYRot(), 0.0F);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (respawnConfig == null) return;
        LevelData.RespawnData data = respawnConfig.respawnData();
        // Only the dimension and position are stored, so the yaw and the forced flag come back as
        // 0 and false on load, whereas the host saves the whole respawn config.
        output.putString("respawn_dimension", data.dimension().identifier().toString());
        output.putIntArray("respawn_pos", new int[] {data.pos().getX(), data.pos().getY(), data.pos().getZ()});
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        int[] pos = input.getIntArray("respawn_pos").orElse(null);
        if (pos == null || pos.length != 3) return;
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, Identifier.parse(input.getStringOr("respawn_dimension", "overworld")));
        respawnConfig = new RespawnConfig(LevelData.RespawnData.of(dimension, new BlockPos(pos[0], pos[1], pos[2]), 0.0F, 0.0F), false);
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
