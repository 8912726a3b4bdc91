// Stand-in for Minecraft's ServerPlayer, with Forge's openMenu: opening a menu also makes the
// client's copy of it, from the position written to the extra data, and its screen.
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    private int containerCounter;

    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    public void openMenu(MenuProvider provider, BlockPos pos) {
        AbstractContainerMenu menu = provider.createMenu(++containerCounter, getInventory(), this);
        if (menu == null) {
            return;
        }
        containerMenu = menu;
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraData.writeBlockPos(pos);
        Minecraft minecraft = Minecraft.getInstance();
        AbstractContainerMenu clientMenu = menu.getType().create(menu.containerId, minecraft.player.getInventory(), extraData);
        minecraft.player.containerMenu = clientMenu;
        menu.sendDataTo(clientMenu);
        minecraft.setScreen(MenuScreens.create(menu.getType(), clientMenu, minecraft.player.getInventory(), provider.getDisplayName()));
    }
}
