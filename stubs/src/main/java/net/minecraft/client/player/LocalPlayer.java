// Stand-in for Minecraft's LocalPlayer: the client's player, whose messages go to the console.
package net.minecraft.client.player;

import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final PrintStream messages;

    public LocalPlayer(ClientLevel level, PrintStream messages) {
        super(level);
        this.messages = messages;
    }

    /**
     * Closes the menu here and, once the server handles the client's packets, there.
     */
    public void closeContainer() {
        Minecraft.getInstance().getConnection().send(serverPlayer -> serverPlayer.containerMenu = null);
        containerMenu = null;
        Minecraft.getInstance().setScreen(null);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        messages.println((actionBar ? "actionbar: " : "chat: ") + message.getString());
    }
}
