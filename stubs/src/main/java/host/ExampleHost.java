// Stand-in of the host: the example host (a plain command-line host for the mod, not the game).
package host;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.impl.ModLoader;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.Console;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Starts the stand-in server with the mod, lets Steve join and runs the lines of standard input. */
public final class ExampleHost {
    /** What the mod set up once in this JVM (entrypoints, renderers, creative tab), printed on every start. */
    private static List<String> startLines;

    private ExampleHost() {
    }

    public static void main(String[] args) throws IOException {
        // The mod's log goes to standard output at INFO, also when a launcher (mvn -q) set other levels.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Path world = Path.of(args.length > 0 ? args[0] : "world");
        run(world, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public static void run(Path world, BufferedReader in) throws IOException {
        Bootstrap.bootStrap();
        loadMods();
        startLines.forEach(Console::line);
        MinecraftServer server = new MinecraftServer(world);
        ServerPlayer player = server.getPlayerList().placeNewPlayer(
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)), "Steve"),
                true, 0.5, 64, 0.5);
        Console.flush();
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                Console.line("> " + line);
                try {
                    handle(server, player, line);
                } catch (IllegalArgumentException e) {
                    Console.line("Error: " + e.getMessage());
                } catch (RuntimeException e) {
                    StackTraceElement[] trace = e.getStackTrace();
                    Console.line("Error: " + e + (trace.length > 0 ? " at " + trace[0] : ""));
                }
            }
            Console.flush();
        }
        server.stop();
        Console.flush();
    }

    private static synchronized void loadMods() {
        if (startLines != null) {
            return;
        }
        ModLoader.runEntrypoints("main");
        ModLoader.runEntrypoints("client");
        List<String> lines = new ArrayList<>();
        Map<EntityType<?>, EntityRenderer<?, ?>> renderers = EntityRendererRegistry.createAll(new EntityRendererProvider.Context());
        renderers.forEach((type, renderer) -> lines.add("Renderer: " + BuiltInRegistries.ENTITY_TYPE.getKey(type)
                + " " + renderer.getClass().getName() + " " + texture(renderer)));
        BuiltInRegistries.CREATIVE_MODE_TAB.stream().forEach(tab -> {
            Identifier id = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
            if (id != null && !id.getNamespace().equals("minecraft")) {
                List<ItemStack> items = tab.getDisplayItems();
                lines.add("Creative tab " + id + " \"" + tab.getDisplayName().getString() + "\": " + items.size() + " items");
                for (ItemStack stack : items) {
                    lines.add("  " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " " + stack.getHoverName().getString());
                }
            }
        });
        startLines = lines;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String texture(EntityRenderer<?, ?> renderer) {
        if (renderer instanceof LivingEntityRenderer living) {
            return String.valueOf(living.getTextureLocation(living.createRenderState()));
        }
        return "(no texture)";
    }

    private static void handle(MinecraftServer server, ServerPlayer player, String line) {
        String[] w = line.split("\\s+");
        ServerLevel level = (ServerLevel) player.level();
        switch (w[0]) {
            case "use" -> {
                need(w.length == 4, "usage: use <x> <y> <z>");
                use(level, player, pos(w, 1));
            }
            case "place" -> {
                if (w.length > 1 && w[1].equals("structure")) {
                    command(server, player, line);
                    return;
                }
                need(w.length == 4 || w.length == 5, "usage: place <x> <y> <z> [facing]");
                place(level, player, pos(w, 1), w.length == 5 ? w[4] : null);
            }
            case "break" -> {
                need(w.length == 4, "usage: break <x> <y> <z>");
                BlockPos pos = pos(w, 1);
                need(!level.getBlockState(pos).isAir(), "there is no block at " + pos.toShortString());
                level.destroyBlock(pos, true, player);
            }
            case "interact" -> {
                need(w.length == 2, "usage: interact <entity type>");
                interact(level, player, w[1]);
            }
            case "sneak" -> {
                need(w.length == 2 && (w[1].equals("on") || w[1].equals("off")), "usage: sneak on|off");
                player.setShiftKeyDown(w[1].equals("on"));
            }
            case "hold" -> {
                need(w.length == 2, "usage: hold <item>|empty");
                if (w[1].equals("empty")) {
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                } else {
                    Identifier id = Identifier.parse(w[1]);
                    need(BuiltInRegistries.ITEM.containsKey(id), "unknown item " + w[1]);
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(id)));
                }
            }
            case "trade" -> {
                need(w.length == 2, "usage: trade <n>");
                need(player.containerMenu instanceof MerchantMenu, "no trade screen is open");
                int n = number(w[1]);
                need(((MerchantMenu) player.containerMenu).takeOffer(n - 1), "offer " + n + " cannot be taken");
            }
            case "close" -> player.closeContainer();
            default -> command(server, player, line);
        }
    }

    private static void command(MinecraftServer server, ServerPlayer player, String line) {
        server.getCommands().performPrefixedCommand(new CommandSourceStack(player), line);
    }

    /** A right-click on a block: the event, then the block with the held item, the block alone, the item. */
    private static void use(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // Only the main hand is tried; the game tries the off hand as well when the main hand
        // passes.
        InteractionHand hand = InteractionHand.MAIN_HAND;
        // Every click hits the top face at the block's center; in the game the face and point come
        // from where the player looks.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        if (UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit) != InteractionResult.PASS) {
            return;
        }
        // Only the main-hand stack decides here; the game's sneak check counts an item in either
        // hand.
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(pos);
        // As in the game, a sneaking player holding something skips the block and uses the item.
        if (!player.isSecondaryUseActive() || stack.isEmpty()) {
            InteractionResult result = InteractionResult.TRY_WITH_EMPTY_HAND;
            if (!stack.isEmpty()) {
                result = state.useItemOn(stack, level, player, hand, hit);
                if (result.consumesAction() || result == InteractionResult.FAIL) {
                    return;
                }
            }
            if (state.useWithoutItem(level, player, hit).consumesAction()) {
                return;
            }
        }
        if (!stack.isEmpty()) {
            stack.getItem().useOn(new UseOnContext(level, player, hand, stack, hit));
        }
    }

    private static void place(ServerLevel level, ServerPlayer player, BlockPos pos, String facingName) {
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        need(stack.getItem() instanceof BlockItem, "not holding a block item");
        Direction facing;
        if (facingName != null) {
            facing = Direction.byName(facingName);
            need(facing != null, "unknown facing " + facingName);
        } else {
            // The way the player looks when it faces the spot.
            double dx = pos.getX() + 0.5 - player.getX(), dz = pos.getZ() + 0.5 - player.getZ();
            facing = Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? Direction.EAST : Direction.WEST)
                    : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
        }
        InteractionResult result = ((BlockItem) stack.getItem()).place(level, player, pos, facing, stack);
        need(result.consumesAction(), "cannot place there");
    }

    private static void interact(ServerLevel level, ServerPlayer player, String typeName) {
        Identifier id = Identifier.parse(typeName);
        need(BuiltInRegistries.ENTITY_TYPE.containsKey(id), "unknown entity type " + typeName);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        Entity nearest = null;
        // The nearest entity of the type anywhere in the level is chosen; the game takes the
        // entity under the crosshair within reach.
        for (Entity entity : level.getAllEntities()) {
            if (entity.getType() == type && entity != player
                    && (nearest == null || entity.distanceToSqr(player) < nearest.distanceToSqr(player))) {
                nearest = entity;
            }
        }
        need(nearest != null, "no " + typeName + " in this level");
        // Only the entity's own interact runs; the game's player also tries the held item on a
        // living entity when this does not consume the action.
        nearest.interact(player, InteractionHand.MAIN_HAND);
    }

    private static void need(boolean ok, String error) {
        if (!ok) {
            throw new IllegalArgumentException(error);
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("expected a whole number: " + text);
        }
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(number(w[from]), number(w[from + 1]), number(w[from + 2]));
    }
}
