package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Main half of the two-block speaker. It faces the player who placed it and holds the block entity;
 * its part block stands beside it. ACTIVE is true while the speaker is playing for nearby players.
 */
public class StageBoxSpeakerBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public StageBoxSpeakerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    /**
     * The part stands one block clockwise of the facing, seen from above: east of a speaker facing
     * north, on the left of someone looking at its front.
     */
    public static BlockPos getPartPos(BlockPos mainPos, Direction facing) {
        return mainPos.relative(facing.getClockWise());
    }

    public static BlockPos getMainPos(BlockPos partPos, Direction facing) {
        return partPos.relative(facing.getCounterClockWise());
    }

    /**
     * The midpoint of the two block centres: main at 0 64 0 facing north gives 1.0 64.5 0.5.
     */
    public static Vec3 getSpeakerCenter(BlockPos mainPos, Direction facing) {
        Vec3 mainCenter = Vec3.atCenterOf(mainPos);
        Vec3 partCenter = Vec3.atCenterOf(getPartPos(mainPos, facing));
        return new Vec3((mainCenter.x + partCenter.x) / 2.0D, (mainCenter.y + partCenter.y) / 2.0D, (mainCenter.z + partCenter.z) / 2.0D);
    }

    /**
     * Faces the player, and is refused where the part block can't go.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos partPos = getPartPos(context.getClickedPos(), facing);
        if (!context.getLevel().getBlockState(partPos).canBeReplaced(context)) {
            return null;
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        level.setBlock(getPartPos(pos, facing),
                StageBox.STAGEBOX_SPEAKER_PART.get().defaultBlockState().setValue(StageBoxSpeakerPartBlock.FACING, facing), Block.UPDATE_ALL);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Removing the main block takes the part with it. A change of ACTIVE keeps both.
        if (!state.is(newState.getBlock())) {
            BlockPos partPos = getPartPos(pos, state.getValue(FACING));
            if (level.getBlockState(partPos).is(StageBox.STAGEBOX_SPEAKER_PART.get())) {
                level.removeBlock(partPos, false);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return openSpeakerMenu(level, pos, player);
    }

    /**
     * Opens the menu of the speaker whose main block is at mainPos, on the server.
     */
    static InteractionResult openSpeakerMenu(Level level, BlockPos mainPos, Player player) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(mainPos) instanceof StageBoxSpeakerBlockEntity speaker) {
            serverPlayer.openMenu(speaker, mainPos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StageBoxSpeakerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Playback is owned by the server, so only the server ticks the speaker.
        if (level.isClientSide || type != StageBox.STAGEBOX_SPEAKER_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) -> ((StageBoxSpeakerBlockEntity) blockEntity).serverTick();
    }
}
