/*
 * Implements the sealing magic's first spell, which undoes restraints. prepare aims from the
 * caster's eyes, picks one target in a fixed priority (a held sealed devil relic, a bound ally, a
 * vault gate or sealed Faust house door, then a plain door, trapdoor or gate) and returns a Plan,
 * or null after messaging the player. cast carries out whichever branch the Plan's fields select,
 * then sends the visual payload and plays sounds at the plan's point. In close mode only open
 * doors, trapdoors and gates qualify, and the cast shuts them.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.dungeon.DungeonProtection;
import net.ixnetix.dungeon.DungeonVault;
import net.ixnetix.entity.StickySalamanderEntity;
import net.ixnetix.init.CloverDevilRelicItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.social.CloverSocialServer;
import net.ixnetix.worldgen.CloverFaustHouse;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverInverseRelease {
    public static final int SPELL = 0;
    public static final int MANA = 45,COOLDOWN=100,CAST_TICKS=8;
    private static final double RANGE=6,CLOSE_RANGE=15;
    private CloverInverseRelease(){}
    public static boolean matches(int magic,int spell){return spell==SPELL&&"sealing".equals(CloverMagicData.magicId(magic));}
    // close: the cast shuts an open door, trapdoor or gate instead of releasing or opening
    record Plan(LivingEntity captive,BlockPos block,BlockState state,Vec3 point,float size,boolean close,InteractionHand relicHand,UUID seal){Plan(LivingEntity c,BlockPos b,BlockState s,Vec3 p,float z){this(c,b,s,p,z,false,null,null);} }
    static Plan prepare(ServerPlayer player,double size){return prepare(player,size,false);}
    static Plan prepare(ServerPlayer player,double size,boolean close){
        ServerLevel level=player.serverLevel();Vec3 eye=player.getEyePosition(),look=player.getLookAngle();
        // Reach grows with the square root of size clamped to 1..4: size 1 gives 6 blocks, size 2
        // about 8.5, and size 4 or more gives 12. Close mode always uses 15.
        double distance=close?CLOSE_RANGE:RANGE*Math.sqrt(Math.clamp(size,1,4));
        Vec3 end=CloverLampOfAvior.loadedEnd(level,eye,look,distance);
        BlockHitResult block=close?level.clip(new ClipContext(eye,end,ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,player)):CloverLampOfAvior.clip(level,player,eye,end);
        Vec3 point=block.getLocation();
        // A held relic takes over the cast, and the first hand holding one decides it. If its
        // release point is blocked or refused, the method returns null without trying entities or
        // blocks. On a block hit the point moves 0.85 out along the face normal and 0.04 up, so
        // the top face of a block at y=64 gives y=64.89.
        if(!close)for(InteractionHand hand:InteractionHand.values()){ItemStack stack=player.getItemInHand(hand);if(stack.is(CloverDevilRelicItems.SEALED_DEVIL_RELIC.get())){UUID seal=CloverDevilSealing.sealId(stack);Vec3 release=block.getType()==HitResult.Type.BLOCK?point.add(Vec3.atLowerCornerOf(block.getDirection().getNormal()).scale(0.85)).add(0,0.04,0):point;if(clear(player,eye,release)&&CloverDevilSealing.canRelease(player,seal,release))return new Plan(null,null,null,release,1.3F,false,hand,seal);player.displayClientMessage(Component.literal("The relic cannot be opened here."),true);return null;}}
        // The filter rejects every entity in close mode, so only a release can pick a captive.
        EntityHitResult hit=ProjectileUtil.getEntityHitResult(player,eye,end,new AABB(eye,end).inflate(1),candidate->!close&&candidate instanceof LivingEntity living&&canRescue(player,living),eye.distanceToSqr(end));
        // The effect point sits at 53% of the captive's height, and size is 0.75 of its width
        // clamped to 0.45..1.6, so a 0.6-wide player gets 0.45.
        if(hit!=null&&clear(player,eye,hit.getLocation())){LivingEntity captive=(LivingEntity)hit.getEntity();return new Plan(captive,null,null,captive.position().add(0,captive.getBbHeight()*0.53,0),Math.clamp(captive.getBbWidth()*0.75F,0.45F,1.6F));}
        // Vault gates and sealed Faust house doors come before plain doors, only outside close
        // mode, and need mayInteract rather than the full canOperate checks.
        if(block.getType()==HitResult.Type.BLOCK&&clear(player,eye,point)){BlockPos pos=block.getBlockPos();BlockState state=level.getBlockState(pos);if(!close&&!player.isSpectator()&&level.mayInteract(player,pos)&&(DungeonVault.gateAt(level,pos)!=null||CloverFaustHouse.sealedDoor(level,pos)))return new Plan(null,pos,state,point,0.85F);
            // OPEN must equal close, so a release opens only closed blocks and close shuts only
            // open ones. A right-click event is posted first. If it is cancelled, denies block
            // use, or the block state changed during it, the block is rejected. The point is
            // lifted 0.09 off the hit face.
            boolean canOperate=isDoor(state)&&state.getValue(BlockStateProperties.OPEN)==close&&canOperate(player,level,pos,state);if(canOperate){var event=CommonHooks.onRightClickBlock(player,InteractionHand.MAIN_HAND,pos,block);boolean interactable=!event.isCanceled()&&event.getUseBlock()!=TriState.FALSE&&level.getBlockState(pos).equals(state);if(interactable)return new Plan(null,pos,state,point.add(Vec3.atLowerCornerOf(block.getDirection().getNormal()).scale(0.09)),0.48F,close,null,null);}}
        player.displayClientMessage(Component.literal(close?"Aim at an open door, trapdoor, or gate":"Aim at a magically restrained ally or a closed door, trapdoor, or gate"),true);return null;
    }
    /**
     * Any player qualifies, as does a pet owned by the caster or an ally of the caster.
     * CloverBarrierCaster.present must also be true, neither side may be socially active, and at
     * least one listed binding or a running chrono stasis must hold the target.
     */
    private static boolean canRescue(ServerPlayer player,LivingEntity target){if(!CloverBarrierCaster.present(target,player.serverLevel())||CloverSocialServer.active(player)||CloverSocialServer.active(target))return false;if(!(target instanceof ServerPlayer)&&!(target instanceof TamableAnimal pet&&pet.isOwnedBy(player))&&!player.isAlliedTo(target))return false;return CloverDarkBindingServerHandler.hasDarkBinding(target)||CloverFlameRopeHandler.isBound(target)||CloverArrestingDarkWeave.bound(target)||CloverSmokeBinding.bound(target)||CloverLightSwordBinding.bound(target)||CloverEternalPrison.bound(target)||StickySalamanderEntity.holds(target)||CloverChronoStasisServerHandler.remainingTicks(target)>0;}
    private static boolean clear(ServerPlayer player,Vec3 eye,Vec3 point){return !CloverKingdom.obstructs(player.serverLevel(),eye,point)&&CloverScutumServerHandler.antiMagicBarriers(player,eye,point).isEmpty();}
    private static boolean isDoor(BlockState state){return state.getBlock()instanceof DoorBlock||state.getBlock()instanceof TrapDoorBlock||state.getBlock()instanceof FenceGateBlock;}
    /**
     * For a door, the other half must be the same block and also permitted, so one protected half
     * blocks the whole door. Trapdoors and gates check only their own position.
     */
    private static boolean canOperate(ServerPlayer player,ServerLevel level,BlockPos pos,BlockState state){if(!player.mayBuild()||player.isSpectator()||!permitted(player,level,pos))return false;if(!(state.getBlock()instanceof DoorBlock))return true;BlockPos other=state.getValue(DoorBlock.HALF)==DoubleBlockHalf.LOWER?pos.above():pos.below();return level.getBlockState(other).is(state.getBlock())&&permitted(player,level,other);}
    private static boolean permitted(ServerPlayer player,ServerLevel level,BlockPos pos){return level.hasChunkAt(pos)&&level.getWorldBorder().isWithinBounds(pos)&&level.mayInteract(player,pos)&&!DungeonProtection.protectedAt(level,pos)&&!CloverFaustHouse.protectedAt(level,pos)&&!CloverSocialServer.protectedTerrain(level,pos)&&!CloverEntranceExamServerHandler.isProtectedArenaBlock(level,pos);}
    static void cast(ServerPlayer player,Plan plan){
        // A relic that fails to release, or a vault gate that fails to unseal, ends the cast
        // before any effects. A captive has every binding lifted in turn, not only the one
        // canRescue found.
        ServerLevel level=player.serverLevel();if(plan.relicHand()!=null){if(!CloverDevilSealing.release(player,player.getItemInHand(plan.relicHand()),plan.seal(),plan.point())){player.displayClientMessage(Component.literal("Aim at a clear space to release the devil."),true);return;}}else if(plan.captive()!=null){LivingEntity captive=plan.captive();CloverDarkBindingServerHandler.cancel(captive);CloverFlameRopeHandler.release(captive);CloverArrestingDarkWeave.unseal(captive);CloverSmokeBinding.cut(player,captive);CloverLightSwordBinding.cut(player,captive);CloverEternalPrison.unseal(captive);StickySalamanderEntity.release(captive);if(CloverChronoStasisServerHandler.remainingTicks(captive)>0)CloverChronoStasisServerHandler.release(captive,true);}else if(plan.close()?false:DungeonVault.gateAt(level,plan.block())!=null){if(!DungeonVault.unseal(player,plan.block()))return;}else if(!plan.close()&&CloverFaustHouse.sealedDoor(level,plan.block())){CloverFaustHouse.unsealDoor(level,plan.block());}else{
            // The block is re-checked because the world may have changed since prepare. Doors go
            // through DoorBlock.setOpen, while trapdoors and gates get OPEN set directly plus a
            // matching game event.
            if(!level.getBlockState(plan.block()).equals(plan.state())||!canOperate(player,level,plan.block(),plan.state()))return;boolean open=!plan.close();if(plan.state().getBlock()instanceof DoorBlock door)door.setOpen(player,level,plan.state(),plan.block(),open);else{level.setBlockAndUpdate(plan.block(),plan.state().setValue(BlockStateProperties.OPEN,open));level.gameEvent(player,open?GameEvent.BLOCK_OPEN:GameEvent.BLOCK_CLOSE,plan.block());}}
        // Every successful branch ends here. The payload goes to players within 56 blocks of the
        // point, with a normal pointing from the point back to the caster's eyes.
        player.swing(InteractionHand.MAIN_HAND,true);Vec3 hand=CloverLampOfAvior.castingHand(player,player.getEyePosition(),player.getLookAngle(),player.getYRot());Vec3 point=plan.point();Vec3 normal=player.getEyePosition().subtract(point).normalize();PacketDistributor.sendToPlayersNear(level,null,point.x,point.y,point.z,56,new CloverInverseReleasePayload(player.getUUID(),hand,point,normal,plan.size()));level.playSound(null,BlockPos.containing(point),SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.PLAYERS,0.8F,1.7F);level.playSound(null,BlockPos.containing(point),SoundEvents.CHAIN_BREAK,SoundSource.PLAYERS,0.48F,1.4F);
    }
}
