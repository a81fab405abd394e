/*
 * Guards an ally of a Gauche spade raid from magic damage. At high priority it filters incoming
 * damage down to server-side magic damage from a living caster that is not anti-magic and does not
 * bypass invulnerability. It then asks each raid within 12 blocks that shields the target to
 * reflect the spell.
 */
package net.ixnetix.network;

import net.ixnetix.entity.GaucheSpadeRaidEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Lets a nearby Gauche spade raid reflect magic damage aimed at the ally it shields. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverGaucheSupport {
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void damage(LivingIncomingDamageEvent event) {
		if (!(event.getEntity().level() instanceof ServerLevel level)
				|| !CloverStatServerHandler.isMagicDamage(event.getSource())
					|| event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
					|| !(event.getSource().getEntity() instanceof LivingEntity caster)
					|| "anti_magic".equals(CloverSlashAdaptation.attribute(caster))) {
			return;
		}
		LivingEntity target = event.getEntity();
		// Only raids whose shielded ally is this exact target are considered.
		for (GaucheSpadeRaidEntity g : level.getEntitiesOfClass(GaucheSpadeRaidEntity.class,
				target.getBoundingBox().inflate(12), raid -> raid.shieldedAlly() == target)) {
			// The reflection is aimed from the caster's eyes to the target's center and carries
			// the incoming amount.
			if (g.reflectSpell(caster.getEyePosition(), target.getBoundingBox().getCenter(),
					event.getAmount(), caster)) {
				// The first raid that reflects cancels the damage, and the return stops any other
				// raid from reflecting the same hit.
				event.setCanceled(true);
				return;
			}
		}
	}
}
