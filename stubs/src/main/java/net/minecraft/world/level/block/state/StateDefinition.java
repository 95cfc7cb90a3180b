// Stand-in of the host: the properties of a block and its interned states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
    private final Block owner;
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState any;

    private StateDefinition(Block owner, List<Property<?>> list) {
        this.owner = owner;
        list.sort(Comparator.comparing(Property::getName));
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : list) {
            properties.put(property.getName(), property);
            values.put(property, property.getPossibleValues().get(0));
        }
        this.any = intern(values);
    }

    public BlockState any() {
        return any;
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** The one state object for these values (so equal states are the same object). */
    BlockState intern(Map<Property<?>, Comparable<?>> values) {
        // States are made on first request here; the game builds every combination of values when
        // the definition is created.
        return states.computeIfAbsent(values, v -> new BlockState(owner, this, v));
    }

    public static final class Builder {
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder add(Property<?>... added) {
            for (Property<?> property : added) {
                // No check for duplicate or badly named properties, which the game's builder
                // rejects.
                properties.add(property);
            }
            return this;
        }

        public StateDefinition create(Block owner) {
            return new StateDefinition(owner, properties);
        }
    }
}
