// Stand-in of the host: sends packets to a player (nothing to send in the stand-in).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
