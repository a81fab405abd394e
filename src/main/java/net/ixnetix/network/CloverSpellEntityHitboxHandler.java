/*
 * After each entity tick, resizes the bounding box of spell construct entities to match the spell
 * they currently represent, as reported by the spell server handlers. Each entity class has its
 * own branch that returns once handled, and each box is rebuilt around the current position every
 * tick. Some spells use a box centred on the entity's Y, tornado columns rise from it, and several
 * light spells get a zero-volume box so they touch nothing.
 */
package net.ixnetix.network;

import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.entity.LightSwordOfJudgementEntity;
import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.ixnetix.entity.ToweringTornadoEntity;
import net.ixnetix.entity.WindBladesShowerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSpellEntityHitboxHandler {
	private CloverSpellEntityHitboxHandler() {}

	/**
	 * Lowest priority makes this run after the other Post listeners, so the box set here is the
	 * one the entity keeps for that tick.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void afterEntityTick(EntityTickEvent.Post event) {
		if (event.getEntity() instanceof SwiftWhiteHawkEntity hawk) {
			if (CloverSwiftWhiteHawkServerHandler.isSwiftWhiteHawk(hawk)) {
				CloverSwiftWhiteHawkServerHandler.applyHawkHitbox(hawk);
			}

			return;
		}

		if (event.getEntity() instanceof HeavenlyWindArkEntity ark) {
			if (CloverHeavenlyWindArkServerHandler.isArk(ark)) {
				CloverHeavenlyWindArkServerHandler.applyHitbox(ark);
				CloverHeavenlyWindArkServerHandler.supportStandingPlayers(ark);
			}

			return;
		}

		// Judgement swords take the handler's own hitbox; the listed light spells collapse to a
		// point; any other light sword keeps its box.
		if (event.getEntity() instanceof LightSwordOfJudgementEntity lightSword) {
			if (CloverLightSwordsJudgementServerHandler.isLightSword(lightSword)) {
				CloverLightSwordsJudgementServerHandler.applyHitbox(lightSword);
			} else if (CloverLightSpellServerHandler.isHeavenSplittingFlash(lightSword)
					|| CloverLightSpellServerHandler.isHealingRay(lightSword)
					|| CloverLightSpellServerHandler.isLightShaftCharge(lightSword)
					|| CloverLightSpellServerHandler.isLightShaft(lightSword)
					|| CloverLightSpellServerHandler.isJudgmentArrowsCharge(lightSword)
					|| CloverLightSpellServerHandler.isJudgmentArrow(lightSword)
					|| CloverLightSpellServerHandler.isBrightJudgmentWhipCharge(lightSword)
					|| CloverLightSpellServerHandler.isBrightJudgmentWhip(lightSword)) {
				setNonCollidingBox(lightSword);
			}

			return;
		}

		if (event.getEntity() instanceof ToweringTornadoEntity tornado) {
			if (CloverBlackTornadoFangServerHandler.isTornadoFang(tornado)) {
				// The fang radius serves as both horizontal radius and half-height, giving a cube
				// centred on the entity.
				setCenteredBox(tornado, CloverBlackTornadoFangServerHandler.radius(tornado), CloverBlackTornadoFangServerHandler.radius(tornado));
			} else if (CloverTornadoFangServerHandler.isTornadoFang(tornado)) {
				setCenteredBox(tornado, 2.35F, 2.35F);
			} else {
				// A tornado that is neither fang variant gets a column of radius 4.8 rising 8.5
				// blocks from its Y.
				setColumnBox(tornado, 4.8F, 8.5F);
			}

			return;
		}

		if (event.getEntity() instanceof WindBladesShowerEntity construct) {
			if (CloverGaleWhiteBowServerHandler.isGaleWhiteBow(construct)) {
				// Centred boxes here span twice each figure, so the bow is 3.1 wide by 3.6 tall.
				setCenteredBox(construct, 1.55, 1.8);
			} else if (CloverGaleWhiteBowServerHandler.isGaleWhiteBowArrow(construct)) {
				setCenteredBox(construct, 0.34, 0.34);
			} else if (CloverWindBladesShowerServerHandler.isWindTrident(construct)) {
				setCenteredBox(construct, 0.72, 0.72);
			} else {
				setCenteredBox(construct, 0.5, 0.42);
			}

			return;
		}
	}

	/**
	 * Centred vertically on the entity's Y rather than its feet; radius 0.5 with half-height 0.42
	 * gives a box 1.0 wide and 0.84 tall.
	 */
	private static void setCenteredBox(Entity entity, double radius, double halfHeight) {
		entity.setBoundingBox(new AABB(
				entity.getX() - radius,
				entity.getY() - halfHeight,
				entity.getZ() - radius,
				entity.getX() + radius,
				entity.getY() + halfHeight,
				entity.getZ() + radius));
	}

	/**
	 * A zero-size box at the entity's position, giving it no volume to collide with.
	 */
	private static void setNonCollidingBox(Entity entity) {
		entity.setBoundingBox(new AABB(
				entity.getX(),
				entity.getY(),
				entity.getZ(),
				entity.getX(),
				entity.getY(),
				entity.getZ()));
	}

	/**
	 * Starts at the entity's Y and extends upward by height, unlike setCenteredBox.
	 */
	private static void setColumnBox(Entity entity, double radius, double height) {
		entity.setBoundingBox(new AABB(
				entity.getX() - radius,
				entity.getY(),
				entity.getZ() - radius,
				entity.getX() + radius,
				entity.getY() + height,
				entity.getZ() + radius));
	}
}
