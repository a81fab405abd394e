/*
 * Implements a one-use throwing blade: using it on the server launches a snowball that carries a
 * copy of the blade. The projectile impact handler recognises such snowballs and replaces the
 * normal snowball hit. The blade deals 6 damage to a struck entity unless player-versus-player
 * rules forbid it, then shows item-break particles and sound, and removes the projectile. Melee
 * hits and block breaking with the held item are turned off.
 */
package net.ixnetix.item;

import java.util.List;

import net.ixnetix.init.CloverReplicaItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CopiedSwordItem extends Item {
	public CopiedSwordItem() {
		// A durability of 1 also keeps the item from stacking.
		super(new Item.Properties().durability(1));
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> text, TooltipFlag flag) {
		text.add(Component.translatableWithFallback(
				"item.ixnetix.replica.throw_hint",
				"Right-click to throw. Shatters on the first impact."));
	}

	public static ItemStack stack(int spell) {
		return CloverReplicaItems.stack(spell);
	}

	/**
	 * Returning true stops the normal attack on the entity, so the blade deals damage only when
	 * thrown.
	 */
	public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
		return true;
	}

	public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
		return false;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack held = player.getItemInHand(hand);
		// Only the server spawns the projectile. The held stack shrinks only after the spawn
		// succeeds, and a failed spawn returns fail with the stack untouched.
		if (level instanceof ServerLevel server) {
			Snowball blade = new Snowball(server, player);
			// The snowball's item is what the impact handler checks and what the particles show.
			blade.setItem(held.copyWithCount(1));
			blade.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.8F, 0.0F);
			if (!server.addFreshEntity(blade)) {
				return InteractionResultHolder.fail(held);
			}
			held.shrink(1);
			server.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
					SoundSource.PLAYERS, 0.8F, 1.1F);
		}
		return InteractionResultHolder.sidedSuccess(held, level.isClientSide());
	}

	@SubscribeEvent
	public static void impact(ProjectileImpactEvent event) {
		if (!(event.getProjectile() instanceof Snowball blade)
				|| !(blade.getItem().getItem() instanceof CopiedSwordItem)
				|| !(blade.level() instanceof ServerLevel level)) {
			return;
		}
		// Cancelling skips the snowball's own hit handling, which is why the blade is discarded
		// explicitly at the end.
		event.setCanceled(true);
		if (event.getRayTraceResult() instanceof EntityHitResult hit) {
			Entity target = hit.getEntity();
			// Damage is skipped only when a player owner hits another player they cannot harm;
			// ownerless blades and non-player targets are always hit.
			if (!(blade.getOwner() instanceof Player owner)
					|| !(target instanceof Player other)
					|| owner.canHarmPlayer(other)) {
				target.hurt(level.damageSources().thrown(blade, blade.getOwner()), 6.0F);
			}
		}
		Vec3 at = event.getRayTraceResult().getLocation();
		level.sendParticles(
				new ItemParticleOption(ParticleTypes.ITEM, blade.getItem()),
				at.x, at.y, at.z, 10, 0.12, 0.12, 0.12, 0.05);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
		blade.discard();
	}
}
