// Stand-in of the host: reads a block state written as "oak_door[half=upper,facing=east]".
package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private BlockStateParser() {
    }

    /**
     * Accepts only an id with optional [key=value] pairs and throws IllegalArgumentException; the
     * game's parser also reads block tags and trailing NBT and reports CommandSyntaxException.
     */
    public static BlockState parse(String text) {
        String trimmed = text.trim();
        int open = trimmed.indexOf('[');
        String name = open < 0 ? trimmed : trimmed.substring(0, open);
        Identifier id;
        try {
            id = Identifier.parse(name);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid block id '" + name + "'");
        }
        if (name.isEmpty() || !BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new IllegalArgumentException("Unknown block type '" + name + "'");
        }
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        BlockState state = block.defaultBlockState();
        if (open < 0) {
            return state;
        }
        if (!trimmed.endsWith("]")) {
            throw new IllegalArgumentException("Expected ']' to close the block state properties");
        }
        String inside = trimmed.substring(open + 1, trimmed.length() - 1).trim();
        if (inside.isEmpty()) {
            return state;
        }
        for (String pair : inside.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("Expected value for property '" + pair.trim() + "'");
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            Property<?> property = block.getStateDefinition().getProperty(key);
            if (property == null) {
                throw new IllegalArgumentException("Block " + id + " does not have property '" + key + "'");
            }
            // A property given twice keeps its last value here, where the game's parser rejects
            // the repeat.
            state = with(state, property, value, id);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value, Identifier id) {
        T parsed = property.getValue(value).orElseThrow(
                () -> new IllegalArgumentException("Block " + id + " does not accept '" + value + "' for " + property.getName() + " property"));
        return state.setValue(property, parsed);
    }
}
