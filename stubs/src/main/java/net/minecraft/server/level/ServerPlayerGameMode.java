// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** A player's game mode on the server, and the player's use of items and blocks and the breaking of blocks. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private int gameTicks;
    private boolean isDestroyingBlock;
    private BlockPos destroyPos = BlockPos.ZERO;
    private int destroyProgressStart;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        type.updatePlayerAbilities(player.getAbilities());
        return true;
    }

    public boolean isCreative() { return gameModeForPlayer.isCreative(); }

    /** Counts the ticks a block is being broken for. */
    public void tick() { gameTicks++; }

    // ----- using items and blocks

    /** Right click with an item at nothing: PlayerInteractEvent.RightClickItem (may cancel it), then the item's use. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        ItemStack after = result.getObject();
        if (after == stack && after.getCount() == count && result.getResult() == InteractionResult.PASS) return result.getResult();
        if (result.getResult() == InteractionResult.FAIL) return result.getResult();
        if (isCreative() && after == stack) after.setCount(count);
        player.setItemInHand(hand, after.isEmpty() ? ItemStack.EMPTY : after);
        return result.getResult();
    }

    /**
     * Right click on a block: PlayerInteractEvent.RightClickBlock (may cancel it or deny the block or the item),
     * then the block's use with the item, the block's use without one, and last the item's use on the block.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, hand, pos, hit);
        if (event.isCanceled()) return event.getCancellationResult();
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        boolean skipBlock = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!event.getUseBlock().isFalse() && (event.getUseBlock().isTrue() || !skipBlock)) {
            ItemInteractionResult withItem = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty() || event.getUseItem().isFalse() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.useOn(new UseOnContext(level, player, hand, stack, hit));
        if (isCreative()) stack.setCount(count);
        return result;
    }

    // ----- breaking blocks

    /** The block actions of a left click: START (PlayerInteractEvent.LeftClickBlock first), STOP when the button is let go, ABORT. */
    public void handleBlockBreakAction(BlockPos pos, Action action, Direction face, int maxBuildHeight, int sequence) {
        Level level = player.level();
        if (pos.getY() >= maxBuildHeight) return;
        switch (action) {
            case START_DESTROY_BLOCK -> {
                if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled()) return;
                if (!player.mayBuild() || gameModeForPlayer == GameType.SPECTATOR) return;
                BlockState state = level.getBlockState(pos);
                if (isCreative() || !state.isAir() && state.getDestroyProgress(player, level, pos) >= 1.0F) {
                    destroyBlock(pos);
                    return;
                }
                isDestroyingBlock = !state.isAir();
                destroyPos = pos.immutable();
                destroyProgressStart = gameTicks;
            }
            case STOP_DESTROY_BLOCK -> {
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.STOP));
                if (isDestroyingBlock && pos.equals(destroyPos)) {
                    BlockState state = level.getBlockState(pos);
                    float progress = state.getDestroyProgress(player, level, pos) * (gameTicks - destroyProgressStart + 1);
                    isDestroyingBlock = false;
                    if (progress >= 0.7F) destroyBlock(pos);
                }
            }
            case ABORT_DESTROY_BLOCK -> {
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.ABORT));
                isDestroyingBlock = false;
            }
        }
    }

    /**
     * The player breaks the block: BlockEvent.BreakEvent (may cancel it), the block's playerWillDestroy, its removal,
     * then, outside creative, the tool's wear and the block's playerDestroy (its drops) if the tool can harvest it.
     */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState removedState = block.playerWillDestroy(level, pos, state, player);
        boolean removed = level.removeBlock(pos, false);
        if (removed) block.destroy(level, pos, removedState);
        if (isCreative()) return removed;
        ItemStack tool = player.getMainHandItem();
        ItemStack toolCopy = tool.copy();
        boolean canHarvest = player.hasCorrectToolForDrops(removedState);
        tool.mineBlock(level, removedState, pos, player);
        if (removed && canHarvest) block.playerDestroy(level, player, pos, removedState, blockEntity, toolCopy);
        return removed;
    }

    /** What a left click does to a block. */
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK }
}
