// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The client's actions that the server carries out. Client and server share the process, so each
 * action runs at once on the server's copy of the local player. Using items and blocks runs on the
 * client first (with its events), as the client predicts it; entities are shared objects, so their
 * own interaction and attack code runs on the server alone.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private boolean isDestroying;
    private BlockPos destroyBlockPos = BlockPos.ZERO;
    private float destroyProgress;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    private ServerPlayer serverPlayer() {
        return minecraft.player == null ? null : minecraft.player.serverPlayer();
    }

    private AbstractContainerMenu openMenu(ServerPlayer player, int containerId) {
        AbstractContainerMenu menu = player.containerMenu;
        return menu != null && menu.containerId == containerId && menu.stillValid(player) ? menu : null;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = serverPlayer();
        if (player == null) return;
        AbstractContainerMenu menu = openMenu(player, containerId);
        if (menu != null && menu.clickMenuButton(player, buttonId)) menu.broadcastChanges();
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player clicker) {
        ServerPlayer player = serverPlayer();
        if (player == null) return;
        AbstractContainerMenu menu = openMenu(player, containerId);
        if (menu == null) return;
        menu.clicked(slotId, button, type, player);
        menu.broadcastChanges();
    }

    /** The server's player attacks the server's entity of the same id. */
    public void attack(Player attacker, Entity target) {
        ServerPlayer player = serverPlayer();
        attacker.resetAttackStrengthTicker();
        if (player == null) return;
        Entity serverTarget = player.serverLevel().getEntity(target.getId());
        if (serverTarget != null) player.attack(serverTarget);
    }

    /** Right click with an item: the client's RightClickItem and use of the item, then the server's, which is sent even when the client's event was cancelled. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (player.isSpectator()) return InteractionResult.PASS;
        InteractionResult result = InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) {
            result = event.getCancellationResult();
        } else {
            ItemStack stack = player.getItemInHand(hand);
            if (!player.getCooldowns().isOnCooldown(stack.getItem())) {
                InteractionResultHolder<ItemStack> used = stack.use(player.level(), player, hand);
                if (used.getObject() != stack) player.setItemInHand(hand, used.getObject());
                result = used.getResult();
            }
        }
        ServerPlayer server = serverPlayer();
        if (server != null) server.gameMode.useItem(server, server.level(), server.getItemInHand(hand), hand);
        return result;
    }

    /** Right click on a block: the client's RightClickBlock and use of the block and item, then the server's (sent even when the client's event was cancelled), whose blocks there the client then shows. */
    public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, hand, hit.getBlockPos(), hit);
        InteractionResult result = event.isCanceled() ? event.getCancellationResult() : useItemOnClient(player, hand, hit, event);
        ServerPlayer server = serverPlayer();
        if (server != null) server.gameMode.useItemOn(server, server.level(), server.getItemInHand(hand), hand, hit);
        if (minecraft.level != null) {
            minecraft.level.handleBlockUpdate(hit.getBlockPos());
            minecraft.level.handleBlockUpdate(hit.getBlockPos().relative(hit.getDirection()));
        }
        return result;
    }

    private InteractionResult useItemOnClient(Player player, InteractionHand hand, BlockHitResult hit, PlayerInteractEvent.RightClickBlock event) {
        if (player.isSpectator()) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = player.level().getBlockState(hit.getBlockPos());
        boolean skipBlock = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!event.getUseBlock().isFalse() && (event.getUseBlock().isTrue() || !skipBlock)) {
            ItemInteractionResult withItem = state.useItemOn(stack, player.level(), player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(player.level(), player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty() || event.getUseItem().isFalse() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player.level(), player, hand, stack.copy(), hit));
    }

    /** Right click at a point of an entity: the client's EntityInteractSpecific, then the server's and the entity's interactAt. */
    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        Vec3 local = hit.getLocation().subtract(target.getX(), target.getY(), target.getZ());
        PlayerInteractEvent.EntityInteractSpecific event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, local));
        if (event.isCanceled()) return event.getCancellationResult();
        ServerPlayer server = serverPlayer();
        if (server == null || player.isSpectator()) return InteractionResult.PASS;
        Entity serverTarget = server.serverLevel().getEntity(target.getId());
        if (serverTarget == null) return InteractionResult.PASS;
        PlayerInteractEvent.EntityInteractSpecific serverEvent = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(server, hand, serverTarget, local));
        if (serverEvent.isCanceled()) return serverEvent.getCancellationResult();
        return serverTarget.interactAt(server, local, hand);
    }

    /** Right click on an entity: the server's player interacts with it, then the client's EntityInteract is posted. */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        ServerPlayer server = serverPlayer();
        if (server == null) return InteractionResult.PASS;
        Entity serverTarget = server.serverLevel().getEntity(target.getId());
        InteractionResult result = serverTarget == null ? InteractionResult.PASS : server.interactOn(serverTarget, hand);
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        return event.isCanceled() ? event.getCancellationResult() : result;
    }

    /** Lets go of the item in use, on both sides. */
    public void releaseUsingItem(Player player) {
        player.releaseUsingItem();
        ServerPlayer server = serverPlayer();
        if (server != null) server.releaseUsingItem();
    }

    // ----- breaking blocks

    /** A left click on a block: the client's LeftClickBlock, then the server starts breaking it. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        Player player = minecraft.player;
        if (player == null || player.isSpectator()) return false;
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled()) return false;
        ServerPlayer server = serverPlayer();
        if (server == null) return false;
        server.gameMode.handleBlockBreakAction(pos, ServerPlayerGameMode.Action.START_DESTROY_BLOCK, face, server.level().getMaxBuildHeight(), 0);
        isDestroying = !server.level().getBlockState(pos).isAir();
        destroyBlockPos = pos.immutable();
        destroyProgress = 0.0F;
        return true;
    }

    /** The attack key is held on a block: breaking goes on until done, then the server is told to finish. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (!isDestroying || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        Player player = minecraft.player;
        ServerPlayer server = serverPlayer();
        if (player == null || server == null) return false;
        destroyProgress += server.level().getBlockState(pos).getDestroyProgress(server, server.level(), pos);
        if (destroyProgress >= 1.0F) {
            isDestroying = false;
            server.gameMode.handleBlockBreakAction(pos, ServerPlayerGameMode.Action.STOP_DESTROY_BLOCK, face, server.level().getMaxBuildHeight(), 0);
        }
        return true;
    }

    /** The attack key was let go before the block broke. */
    public void stopDestroyBlock() {
        ServerPlayer server = serverPlayer();
        if (isDestroying && server != null)
            server.gameMode.handleBlockBreakAction(destroyBlockPos, ServerPlayerGameMode.Action.ABORT_DESTROY_BLOCK, Direction.DOWN, server.level().getMaxBuildHeight(), 0);
        isDestroying = false;
        destroyProgress = 0.0F;
    }

    public boolean isDestroying() { return isDestroying; }
}
