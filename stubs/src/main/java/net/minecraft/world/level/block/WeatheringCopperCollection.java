// Stand-in of the host: the copper variants of one block (only the unaffected one exists here).
package net.minecraft.world.level.block;

public final class WeatheringCopperCollection<T> {
    private final ByState<T> weathering;

    public WeatheringCopperCollection(T unaffected) {
        this.weathering = new ByState<>(unaffected);
    }

    public ByState<T> weathering() {
        return weathering;
    }

    public record ByState<T>(T unaffected) {
    }
}
