// Stand-in of the host: a kind of point of interest and how many may hold it at once.
package net.minecraft.world.entity.ai.village.poi;

public record PoiType(int maxTickets) {
}
