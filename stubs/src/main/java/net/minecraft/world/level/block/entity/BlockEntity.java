// Stand-in of the host: the data a block keeps at its position (saved with the world).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    @Nullable
    protected Level level;
    protected boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        // The state argument is not kept here, unlike the game, where the block entity stores it
        // and returns it from getBlockState.
        this.worldPosition = pos.immutable();
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public @Nullable Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    /** The world saves every block entity anyway; nothing to mark here. */
    public void setChanged() {
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    protected void saveAdditional(ValueOutput output) {
    }

    protected void loadAdditional(ValueInput input) {
    }

    /** id, position and the block entity's own data. */
    public CompoundTag saveWithId() {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries());
        saveAdditional(output);
        CompoundTag tag = output.buildResult();
        tag.putString("id", String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
        // Unlike the game's saveWithId, which writes only the id (position comes with
        // saveWithFullMetadata), this stub also writes x, y and z.
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public void loadWithComponents(CompoundTag tag) {
        loadAdditional(TagValueInput.create(ProblemReporter.DISCARDING, registries(), tag));
    }

    private RegistryAccess registries() {
        return level != null ? level.registryAccess() : RegistryAccess.EMPTY;
    }

    /** A block entity made by the type named in the tag and filled from it; null for an unknown type. */
    public static @Nullable BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag) {
        Identifier id = Identifier.parse(tag.getStringOr("id", ""));
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null) {
            return null;
        }
        BlockEntity entity = type.create(pos, state);
        if (entity != null) {
            entity.loadWithComponents(tag);
        }
        return entity;
    }
}
