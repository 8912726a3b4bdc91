// Stand-in for Minecraft's Level: blocks, block entities and players, with every chunk loaded and
// unset blocks air. The server level mirrors its block changes and block entity updates to the
// client level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class Level {
    public final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {
    };
    private long gameTime;
    @Nullable
    private Level mirror;

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public HolderLookup.Provider registryAccess() {
        return registries;
    }

    public List<? extends Player> players() {
        return players;
    }

    public void addPlayer(Player player) {
        players.add(player);
    }

    /**
     * Block changes and block entity updates of this level are copied to the mirror from now on.
     */
    public void setMirror(Level mirror) {
        this.mirror = mirror;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public List<BlockEntity> getBlockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /**
     * Adds a block entity, or puts it in place of the one at its position, and loads it.
     */
    public void setBlockEntity(BlockEntity blockEntity) {
        removeBlockEntity(blockEntity.getBlockPos());
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        blockEntity.setLevel(this);
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    /**
     * When the block itself changes, the old block entity goes, the server runs the old block's
     * onRemove, and the new block's entity is made. A change of state alone keeps the entity.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState oldState = getBlockState(pos);
        if (oldState.equals(state)) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        changedBlocks.add(pos);
        if (mirror != null) {
            mirror.setBlock(pos, state, flags);
        }
        if (oldState.getBlock() == state.getBlock()) {
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity != null) {
                blockEntity.setBlockState(state);
            }
            return true;
        }
        removeBlockEntity(pos);
        if (!isClientSide) {
            oldState.onRemove(this, pos, state, false);
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
            if (blockEntity != null) {
                setBlockEntity(blockEntity);
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * The positions whose block changed since the last call, in order.
     */
    public List<BlockPos> takeChangedBlocks() {
        List<BlockPos> changed = List.copyOf(changedBlocks);
        changedBlocks.clear();
        return changed;
    }

    /**
     * Hands the block entity's update packet to the mirror's block entity, which loads its tag.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity blockEntity = blockEntities.get(pos);
        BlockEntity mirrored = mirror == null ? null : mirror.getBlockEntity(pos);
        if (blockEntity != null && mirrored != null
                && blockEntity.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
            mirrored.loadWithComponents(packet.getTag(), mirror.registryAccess());
        }
    }

    public void tickBlockEntities() {
        for (BlockEntity blockEntity : getBlockEntities()) {
            BlockState state = getBlockState(blockEntity.getBlockPos());
            if (!blockEntity.isRemoved() && state.getBlock() instanceof EntityBlock entityBlock) {
                tickBlockEntity(entityBlock, state, blockEntity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, BlockState state, T blockEntity) {
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) {
            ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
        }
    }
}
