/*
 * Server and client menu for the speaker block that has no item slots, only seven integer data
 * slots synced from the block entity through addDataSlots. The client constructor reads the block
 * position from the open-menu buffer and backs the menu with a fresh SimpleContainerData, which
 * sync then fills. The server constructor takes the block entity's own ContainerData. Getters read
 * each slot by index, and the stored position lets packet handlers check that a request targets
 * the speaker this menu was opened on.
 */
package com.example.stagebox.menu;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class StageBoxSpeakerMenu extends AbstractContainerMenu {
    private final Level level;
    private final BlockPos blockPos;
    private final ContainerData data;

    public StageBoxSpeakerMenu(int containerId, Inventory inventory, FriendlyByteBuf extraData) {
        // The seven client slots start at zero until the first sync; the count has to equal the
        // server's, since the getters read indexes 0 to 6.
        this(containerId, inventory, inventory.player.level(), extraData.readBlockPos(), new SimpleContainerData(7));
    }

    public StageBoxSpeakerMenu(int containerId, Inventory inventory, StageBoxSpeakerBlockEntity be, ContainerData data) {
        this(containerId, inventory, be.getLevel(), be.getBlockPos(), data);
    }

    private StageBoxSpeakerMenu(int containerId, Inventory inventory, Level level, BlockPos blockPos, ContainerData data) {
        super(getMenuType(), containerId);
        this.level = level;
        this.blockPos = blockPos;
        this.data = data;

        // Throws if the supplied data has fewer than seven slots.
        checkContainerDataCount(data, 7);
        addDataSlots(data);
    }

    private static MenuType<StageBoxSpeakerMenu> getMenuType() {
        return StageBox.STAGEBOX_SPEAKER_MENU.get();
    }

    @Override
    public boolean stillValid(Player player) {
        // Keeps the menu open only while the block at blockPos is still the speaker block and the
        // player stays close enough by the base class check.
        return stillValid(ContainerLevelAccess.create(level, blockPos), player, StageBox.STAGEBOX_SPEAKER.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots, shift-click has nothing to move, so it always returns the empty stack.
        return ItemStack.EMPTY;
    }

    public boolean isActive() {
        // Flag slots read as true only for the value 1; zero or any other value reads as false.
        return data.get(0) == 1;
    }

    public int getVolumePercent() {
        return data.get(1);
    }

    public int getPlaybackTicks() {
        return data.get(2);
    }

    public int getPlayingDurationTicks() {
        return data.get(3);
    }

    public boolean wantsPlayback() {
        return data.get(4) == 1;
    }

    public boolean isAutoPaused() {
        return data.get(5) == 1;
    }

    public int getPlaybackRevision() {
        // This revision is what SpeakerPlaybackErrorPacket carries back, so the server can tie an
        // error report to one particular playback.
        return data.get(6);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
