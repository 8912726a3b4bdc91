/*
 * Handles the second block of a speaker. It finds its main block by turning one step
 * counter-clockwise from its FACING, and forwards both use and removal there. FACING is set by the
 * main block when placing it and must match the main block's, since every lookup depends on that
 * direction.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Second half of a speaker, placed by the main block and facing the same way. It has no block
 * entity: using it opens the main block's menu.
 */
public class StageBoxSpeakerPartBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public StageBoxSpeakerPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // A part at 1 64 0 facing north gives the main block at 0 64 0, undoing getPartPos.
        return StageBoxSpeakerBlock.openSpeakerMenu(level, StageBoxSpeakerBlock.getMainPos(pos, state.getValue(FACING)), player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Removing the part takes the main block with it.
        if (!state.is(newState.getBlock())) {
            BlockPos mainPos = StageBoxSpeakerBlock.getMainPos(pos, state.getValue(FACING));
            // By the time onRemove runs, this position already holds newState. The main block's
            // own onRemove therefore finds no part here, and the two removals stop after one
            // round.
            if (level.getBlockState(mainPos).is(StageBox.STAGEBOX_SPEAKER.get())) {
                level.removeBlock(mainPos, false);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
