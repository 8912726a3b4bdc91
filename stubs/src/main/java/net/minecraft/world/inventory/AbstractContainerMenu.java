// Stand-in for Minecraft's AbstractContainerMenu: a menu with data slots and the check that keeps it open.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContainerMenu {
    /**
     * A player more than 8 blocks from the block's centre can no longer use it.
     */
    private static final double MAX_USE_DISTANCE_SQR = 8.0D * 8.0D;

    public final int containerId;
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(Vec3.atCenterOf(pos)) <= MAX_USE_DISTANCE_SQR, true);
    }

    protected static void checkContainerDataCount(ContainerData data, int count) {
        if (data.getCount() < count) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + count);
        }
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            dataSlots.add(new DataSlot(data, i));
        }
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    /**
     * Copies every data slot to the other side's copy of this menu, as the server does each tick.
     */
    public void sendDataTo(AbstractContainerMenu remote) {
        for (int i = 0; i < dataSlots.size(); i++) {
            remote.setData(i, dataSlots.get(i).get());
        }
    }

    private record DataSlot(ContainerData data, int index) {
        int get() {
            return data.get(index);
        }

        void set(int value) {
            data.set(index, value);
        }
    }
}
