/*
 * The Town Hall block founds a village. Placing it registers the position with the village
 * registry and creates a Town Hall block entity that ticks only on the server; removing it
 * unregisters the village, and an empty-hand click sends the hall's report. onPlace registers the
 * village before setPlacedBy runs, and setPlacedBy records the placing player as founder, gives a
 * default name when none is set, and sends a welcome with next steps.
 */
package dev.dordera.block;

import dev.dordera.registry.ModBlockEntities;
import dev.dordera.village.EventLog;
import dev.dordera.village.VillageRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class TownHallBlock extends Block implements EntityBlock {
    public TownHallBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TownHallBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client or for any other block entity type, and that type check is what
        // makes the cast below hold.
        if (level.isClientSide() || type != ModBlockEntities.TOWN_HALL) {
            return null;
        }
        return (lvl, pos, st, entity) -> TownHallBlockEntity.serverTick(lvl, pos, st, (TownHallBlockEntity) entity);
    }

    /** Right-click sends the village report. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        // The report comes from the block entity at this position; without one, nothing is sent
        // but the click still succeeds.
        if (level.getBlockEntity(pos) instanceof TownHallBlockEntity hall) {
            EventLog.write("player " + player.getGameProfile().name(),
                    "read the Town Hall report at " + pos.toShortString());
            for (Component line : hall.report(serverLevel)) {
                player.sendSystemMessage(line);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        if (level instanceof ServerLevel serverLevel) {
            // Runs for every server-side placement, including ones with no player, so the registry
            // knows the hall before setPlacedBy names it.
            VillageRegistry.register(serverLevel, pos);
            EventLog.write("village " + pos.toShortString(), "Town Hall placed: village founded");
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        // This callback already receives a ServerLevel, so no side check is needed before the
        // registry drops the village.
        VillageRegistry.unregister(level, pos);
        EventLog.write("village " + pos.toShortString(), "Town Hall removed: village dissolved");
    }

    /** The placer founds the village and names it if it has no name yet. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel) || !(placer instanceof Player player)) {
            return;
        }
        String founder = player.getGameProfile().name();
        String founded = founder + "'s village";
        // The founder is always overwritten, but the name only when empty, so a name already on
        // the block entity is kept; displayName then feeds the log and the messages.
        if (level.getBlockEntity(pos) instanceof TownHallBlockEntity hall) {
            hall.setFounder(founder);
            if (hall.getName().isEmpty()) {
                hall.setName(founded);
            }
            founded = hall.displayName();
        }
        EventLog.write("player " + founder, "founded " + founded + " at " + pos.toShortString());
        // In the message, 33 x 33 means 16 blocks on each side of the hall plus the hall itself
        // (16 + 1 + 16); the value is used only in this text.
        int footprint = 33;
        player.sendSystemMessage(Component.literal(founded + " is founded! Your town square is the "
                        + footprint + " x " + footprint + " blocks around this Town Hall; every whole"
                        + " building adds its yard and every road of path, cobblestone, stone bricks or"
                        + " cut copper carries the village further.")
                .withColor(0xFFAA00));
        // Two grey follow-up hints: how to see the edge and rename the village, then the first
        // steps toward working settlers.
        player.sendSystemMessage(Component.literal("Hold any Dordera block or token to see the edge."
                        + " Rename it with /dordera name <text>.")
                .withColor(0xAAAAAA));
        player.sendSystemMessage(Component.literal("Next: place a Storage Marker beside a chest with"
                        + " food in it, a Farm Marker beside crops, then spawn settlers and hand them job"
                        + " tokens. Right-click the Town Hall for a report any time.")
                .withColor(0xAAAAAA));
    }
}
