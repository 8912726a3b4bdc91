// Stand-in for Minecraft's ClientPacketListener: the client's connection to the one server player.
// Packets sent through it wait for the server to handle them, in the order sent.
package net.minecraft.client.multiplayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;
    private final Queue<Consumer<ServerPlayer>> toServer = new ConcurrentLinkedQueue<>();

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public void send(Consumer<ServerPlayer> packetHandler) {
        toServer.add(packetHandler);
    }

    /**
     * Runs on the server tick and before a block use: hands each waiting packet to its handler
     * with the sending player.
     */
    public void handleReceived() {
        Consumer<ServerPlayer> packetHandler;
        while ((packetHandler = toServer.poll()) != null) {
            packetHandler.accept(serverPlayer);
        }
    }
}
