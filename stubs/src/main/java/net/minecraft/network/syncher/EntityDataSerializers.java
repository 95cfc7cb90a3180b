// Stand-in of the host: the kinds of synched values.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    /**
     * These are markers only and encode nothing, unlike vanilla serializers.
     */
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>() {
    };

    private EntityDataSerializers() {
    }
}
