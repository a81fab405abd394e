/*
 * Runs a server-side training dummy that an operator configures by command and that keeps itself
 * alive. The tree built by command() finds the dummy the player is looking at through find(), then
 * writes settings as "Dummy"-prefixed keys into the dummy's persistent tag. When tick() runs for a
 * dummy, it reads those keys to aim at its target and to cast on a cooldown, through castNamed or
 * CloverBanditServerHandler. The event handlers add up damage taken, spawn floating numbers kept
 * in NUMBERS, and undo damage and deaths. Each server tick moves the numbers up and expires them,
 * and server stop discards any that remain.
 */
package net.ixnetix.testing;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DummyEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverBanditServerHandler;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverDummy {
	/**
	 * Used both for tab suggestions and to check the "cast" argument; castNamed's switch handles
	 * every entry.
	 */
	public static final List<String> SPELLS = List.of("lightless_slash", "black_blade", "deep_black_blade", "death_thrust", "melee");
	/**
	 * Passed unchanged with the element to CloverBanditServerHandler.castDummySpell; this class
	 * only checks that a pattern is in the list.
	 */
	public static final List<String> PATTERNS = List.of("bolt", "volley", "burst", "control", "ultimate");
	/**
	 * Each stat is stored as "DummyStat_" plus its name and read through stat() with a fallback
	 * chosen by the caller.
	 */
	public static final List<String> STATS = List.of("health", "strength", "magic_damage", "physical_defense", "magic_defense", "armor", "base_damage", "range");
	// Floating damage numbers and their remaining lifetime in ticks.
	private static final Map<Display.TextDisplay, Integer> NUMBERS = new HashMap<>();

	/**
	 * Every subcommand except spawn acts on the dummy returned by find() and returns 0 when there
	 * is none or the input is rejected.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> command() {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.<CommandSourceStack>literal("dummy").requires(source -> source.hasPermission(2));
		root.then(Commands.literal("spawn").executes(context -> {
			ServerPlayer player = context.getSource().getPlayerOrException();
			DummyEntity dummy = IxnetixModEntities.DUMMY.get().create(player.serverLevel());
			// The look vector is flattened to horizontal, normalized and scaled, so the dummy
			// stands 3 blocks ahead at the player's feet height whatever the pitch.
			Vec3 pos = player.position().add(player.getLookAngle().multiply(1, 0, 1).normalize().scale(3));
			dummy.setPos(pos);
			dummy.setCustomName(Component.literal("Training Dummy"));
			dummy.setCustomNameVisible(true);
			// The room check happens before addFreshEntity, so a blocked dummy is never added to
			// the level.
			if (!player.serverLevel().noCollision(dummy)) {
				context.getSource().sendFailure(Component.literal("No room in front of you."));
				return 0;
			}
			player.serverLevel().addFreshEntity(dummy);
			describe(player, dummy);
			return 1;
		}));

		root.then(Commands.literal("spell").then(Commands.argument("element", StringArgumentType.word()).suggests((context, builder) -> SharedSuggestionProvider.suggest(CloverBanditServerHandler.ATTRIBUTE_IDS, builder)).then(Commands.argument("pattern", StringArgumentType.word()).suggests((context, builder) -> SharedSuggestionProvider.suggest(PATTERNS, builder)).then(Commands.argument("seconds", DoubleArgumentType.doubleArg(0.1, 300)).executes(context -> {
			DummyEntity dummy = find(context.getSource());
			if (dummy == null)
				return 0;
			String element = StringArgumentType.getString(context, "element");
			String pattern = StringArgumentType.getString(context, "pattern");
			// Suggestions do not limit what can be typed, so the element and pattern are checked
			// again here.
			if (!CloverBanditServerHandler.ATTRIBUTE_IDS.contains(element) || !PATTERNS.contains(pattern)) {
				context.getSource().sendFailure(Component.literal("Choose a supported element and pattern from tab completion."));
				return 0;
			}
			CompoundTag data = dummy.getPersistentData();
			// tick() prefers a named spell whenever that key exists, so it must be removed for
			// element and pattern casting to take effect.
			data.remove("DummyNamedSpell");
			data.putString("DummyElement", element);
			data.putString("DummyPattern", pattern);
			// Seconds become ticks at 20 per second: 1.5 s gives 30 ticks, and the 0.1 s minimum
			// gives 2.
			data.putInt("DummyCooldown", (int) Math.round(DoubleArgumentType.getDouble(context, "seconds") * 20D));
			// The issuing player becomes the target; the "target" subcommand can change it later.
			data.putUUID("DummyTarget", context.getSource().getPlayerOrException().getUUID());
			data.putBoolean("DummyActive", true);
			// A next-cast time of 0 is always in the past, so the dummy casts on its next active
			// tick.
			data.putLong("DummyNext", 0);
			describe(context.getSource().getPlayerOrException(), dummy);
			return 1;
		})))));
		root.then(Commands.literal("cast").then(Commands.argument("spell", StringArgumentType.word()).suggests((context, builder) -> SharedSuggestionProvider.suggest(SPELLS, builder)).then(Commands.argument("seconds", DoubleArgumentType.doubleArg(0.1, 300)).executes(context -> {
			DummyEntity dummy = find(context.getSource());
			if (dummy == null)
				return 0;
			String spell = StringArgumentType.getString(context, "spell");
			if (!SPELLS.contains(spell)) {
				context.getSource().sendFailure(Component.literal("Choose a supported spell from tab completion."));
				return 0;
			}
			CompoundTag data = dummy.getPersistentData();
			// DummyElement and DummyPattern stay in the tag but are ignored while the named spell
			// is present.
			data.putString("DummyNamedSpell", spell);
			data.putInt("DummyCooldown", (int) Math.round(DoubleArgumentType.getDouble(context, "seconds") * 20D));
			data.putUUID("DummyTarget", context.getSource().getPlayerOrException().getUUID());
			data.putBoolean("DummyActive", true);
			data.putLong("DummyNext", 0);
			describe(context.getSource().getPlayerOrException(), dummy);
			return 1;
		}))));
		root.then(Commands.literal("stat").then(Commands.argument("stat", StringArgumentType.word()).suggests((context, builder) -> SharedSuggestionProvider.suggest(STATS, builder)).then(Commands.argument("value", IntegerArgumentType.integer(0, 10000)).executes(context -> {
			DummyEntity dummy = find(context.getSource());
			if (dummy == null)
				return 0;
			String stat = StringArgumentType.getString(context, "stat");
			if (!STATS.contains(stat)) {
				context.getSource().sendFailure(Component.literal("Unknown dummy stat."));
				return 0;
			}
			// Only health and armor are applied at once by refresh(); the other stats are read
			// when they are used.
			dummy.getPersistentData().putInt("DummyStat_" + stat, IntegerArgumentType.getInteger(context, "value"));
			refresh(dummy);
			describe(context.getSource().getPlayerOrException(), dummy);
			return 1;
		}))));
		root.then(Commands.literal("target").then(Commands.argument("entity", EntityArgument.entity()).executes(context -> {
			DummyEntity dummy = find(context.getSource());
			Entity target = EntityArgument.getEntity(context, "entity");
			if (dummy == null)
				return 0;
			if (!(target instanceof LivingEntity) || target == dummy) {
				context.getSource().sendFailure(Component.literal("Choose another living entity."));
				return 0;
			}
			// Only the target changes; the active flag and the cooldown stay as they were.
			dummy.getPersistentData().putUUID("DummyTarget", target.getUUID());
			return 1;
		})));
		// The four literals share one handler, and each lambda captures its own action; "info"
		// only reports.
		for (String action : List.of("start", "stop", "reset", "info")) {
			root.then(Commands.literal(action).executes(context -> {
				DummyEntity dummy = find(context.getSource());
				if (dummy == null)
					return 0;
				CompoundTag data = dummy.getPersistentData();
				if (action.equals("start") || action.equals("stop"))
					data.putBoolean("DummyActive", action.equals("start"));
				if (action.equals("reset")) {
					// Reset clears the damage total, restores health and removes effects, but
					// leaves stats, spell and active flag as they are.
					data.putDouble("DummyTotal", 0);
					dummy.setHealth(dummy.getMaxHealth());
					dummy.removeAllEffects();
				}
				describe(context.getSource().getPlayerOrException(), dummy);
				return 1;
			}));
		}
		return root;
	}

	public static DummyEntity find(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		// Dummies in a box 24 blocks around the player qualify if the 24-block ray from the eyes
		// along the look direction hits their box widened by 0.7, and the closest by squared
		// distance wins.
		DummyEntity found = player.serverLevel().getEntitiesOfClass(DummyEntity.class, player.getBoundingBox().inflate(24), candidate -> candidate.getBoundingBox().inflate(0.7).clip(player.getEyePosition(), player.getEyePosition().add(player.getLookAngle().scale(24))).isPresent()).stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
		if (found == null)
			source.sendFailure(Component.literal("Look at a dummy within 24 blocks."));
		return found;
	}

	public static int stat(DummyEntity dummy, String key, int fallback) {
		CompoundTag data = dummy.getPersistentData();
		// The check is on presence, so a stored 0 is returned rather than the fallback.
		return data.contains("DummyStat_" + key) ? data.getInt("DummyStat_" + key) : fallback;
	}

	public static void refresh(DummyEntity dummy) {
		// Max health is 20 plus the bonus for the health stat, which defaults to 100, capped at
		// 10000; armor is capped at 30.
		dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.min(10000D, 20D + CloverProgressionData.healthBonusFromStat(stat(dummy, "health", 100))));
		dummy.getAttribute(Attributes.ARMOR).setBaseValue(Math.min(30, stat(dummy, "armor", 0)));
		// Health is reset after max health changes so the dummy starts each new setup at full
		// health.
		dummy.setHealth(dummy.getMaxHealth());
	}

	public static void tick(DummyEntity dummy) {
		CompoundTag data = dummy.getPersistentData();
		// The flag is kept in the same persistent tag, so stat-based attributes are applied on the
		// first tick and not again.
		if (!data.getBoolean("DummyReady")) {
			data.putBoolean("DummyReady", true);
			refresh(dummy);
		}
		if (!data.getBoolean("DummyActive") || !data.hasUUID("DummyTarget"))
			return;
		ServerLevel level = (ServerLevel) dummy.level();
		Entity entity = level.getEntity(data.getUUID("DummyTarget"));
		// The range stat defaults to 32 and is capped at 64, and the comparison uses squares: at
		// 32, anything beyond 1024 squared blocks is ignored.
		if (!(entity instanceof LivingEntity target) || !target.isAlive() || target.isSpectator() || dummy.distanceToSqr(target) > Math.pow(Math.min(64, stat(dummy, "range", 32)), 2))
			return;
		Vec3 direction = target.getEyePosition().subtract(dummy.getEyePosition());
		// Minecraft yaw 0 faces +Z, so 90 is subtracted from atan2: a target straight along +Z
		// gives 90 − 90 = 0; pitch is negated so a higher target gives a negative (upward) pitch.
		dummy.setYRot((float) (Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90D));
		dummy.setYHeadRot(dummy.getYRot());
		dummy.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, Math.sqrt(direction.horizontalDistanceSqr()))));
		// Aiming runs every tick, even while waiting for the cooldown, so the dummy keeps tracking
		// the target.
		if (level.getGameTime() < data.getLong("DummyNext"))
			return;
		// The next time is set before casting, with at least 2 ticks between casts; a missing
		// cooldown reads as 0 and becomes 2.
		data.putLong("DummyNext", level.getGameTime() + Math.max(2, data.getInt("DummyCooldown")));
		if (data.contains("DummyNamedSpell")) {
			castNamed(dummy, target, data.getString("DummyNamedSpell"));
		} else {
			CloverBanditServerHandler.castDummySpell(level, dummy, target, data.getString("DummyElement"), data.getString("DummyPattern"));
		}
	}

	/**
	 * Each projectile spell stores a spawn context for the dummy's eye position and direction,
	 * then spawns the entity at the block containing the eyes.
	 */
	public static void castNamed(DummyEntity dummy, LivingEntity target, String spell) {
		ServerLevel level = (ServerLevel) dummy.level();
		Vec3 origin = dummy.getEyePosition();
		Vec3 direction = target.getEyePosition().subtract(origin).normalize();
		BlockPos pos = BlockPos.containing(origin);
		try {
			switch (spell) {
				case "melee" -> {
					// 9 is 3 blocks squared; melee damage is the raw base_damage stat (default 6),
					// without damageMultiplier.
					if (dummy.distanceToSqr(target) <= 9) {
						dummy.swing(InteractionHand.MAIN_HAND);
						target.hurt(level.damageSources().mobAttack(dummy), stat(dummy, "base_damage", 6));
					}
				}
				case "lightless_slash" -> {
					LightlessSlashEntity.prepareTrapReflection(dummy.getUUID(), origin, direction, 1, 1, 1, false, false);
					IxnetixModEntities.LIGHTLESS_SLASH.get().spawn(level, pos, MobSpawnType.MOB_SUMMONED);
				}
				case "black_blade", "deep_black_blade" -> {
					BlackBladeEntity.prepareTrapReflection(dummy.getUUID(), origin, direction, 1, spell.equals("deep_black_blade"), 1, 1);
					IxnetixModEntities.BLACK_BLADE.get().spawn(level, pos, MobSpawnType.MOB_SUMMONED);
				}
				case "death_thrust" -> {
					DeathThrustEntity.prepareTrapReflection(dummy.getUUID(), origin, direction, 1, 1, 1);
					IxnetixModEntities.DEATH_THRUST.get().spawn(level, pos, MobSpawnType.MOB_SUMMONED);
				}
				// An unknown name casts nothing, though tick() has already used up the cooldown.
				default -> {
				}
			}
		} finally {
			// All three contexts are cleared in finally, so a prepared context does not outlast
			// this call even if spawning throws.
			LightlessSlashEntity.clearSpawnContext();
			BlackBladeEntity.clearSpawnContext();
			DeathThrustEntity.clearSpawnContext();
		}
	}

	public static void describe(ServerPlayer player, DummyEntity dummy) {
		// The cooldown is turned back into seconds, and the defense fractions are cut to whole
		// percents, so 0.456 shows as 45%.
		player.sendSystemMessage(Component.literal("Dummy: " + dummy.getHealth() + "/" + dummy.getMaxHealth() + " HP | " + (dummy.getPersistentData().contains("DummyNamedSpell") ? dummy.getPersistentData().getString("DummyNamedSpell") : dummy.getPersistentData().getString("DummyElement") + " " + dummy.getPersistentData().getString("DummyPattern")) + " every " + dummy.getPersistentData().getInt("DummyCooldown") / 20D + "s | " + (dummy.getPersistentData().getBoolean("DummyActive") ? "ON" : "OFF") + " | total damage " + String.format(Locale.ROOT, "%.1f", dummy.getPersistentData().getDouble("DummyTotal")) + "\nDefense: physical " + (int) (defense(dummy, false) * 100) + "%, magic " + (int) (defense(dummy, true) * 100) + "% | spell damage x" + damageMultiplier(dummy, true) + " | melee x" + damageMultiplier(dummy, false) + "\nLook at it: /ixnetix dummy cast <spell> <seconds> or spell <element> <pattern> <seconds>, stat <stat> <value>, target <entity>, start, stop, reset"));
	}

	public static double defense(DummyEntity dummy, boolean magic) {
		// Reduction is capped at 0.9, so the report never shows more than 90% defense.
		return Math.min(0.9, magic ? CloverProgressionData.magicDefenseReduction(stat(dummy, "magic_defense", 0)) : CloverProgressionData.physicalDefenseReduction(stat(dummy, "physical_defense", 0)));
	}

	public static double damageMultiplier(DummyEntity dummy, boolean magic) {
		// Each stat point adds one percent: strength 50 gives 1 + 50/100 = 1.5.
		return 1 + stat(dummy, magic ? "magic_damage" : "strength", 0) / 100D;
	}

	@SubscribeEvent
	public static void damage(LivingDamageEvent.Post event) {
		// Zero damage and GENERIC_KILL damage are ignored, so those neither add to the total nor
		// show a number.
		if (!(event.getEntity() instanceof DummyEntity dummy) || !(dummy.level() instanceof ServerLevel level) || event.getNewDamage() <= 0 || event.getSource().is(DamageTypes.GENERIC_KILL))
			return;
		float amount = event.getNewDamage();
		dummy.getPersistentData().putDouble("DummyTotal", dummy.getPersistentData().getDouble("DummyTotal") + amount);
		Display.TextDisplay number = EntityType.TEXT_DISPLAY.create(level);
		if (number != null) {
			// The number appears 1.7 blocks above the dummy's feet, shifted up to half a block at
			// random on each horizontal axis so hits in a row don't overlap.
			number.setPos(dummy.getX() + (dummy.getRandom().nextDouble() - 0.5), dummy.getY() + 1.7, dummy.getZ() + (dummy.getRandom().nextDouble() - 0.5));
			CompoundTag tag = new CompoundTag();
			// The display is saved to a tag, given its text, billboard and background there, and
			// loaded back, so those fields are set through the entity's own NBT reading.
			number.saveWithoutId(tag);
			tag.putString("text", "{\"text\":\"-" + String.format(Locale.ROOT, "%.1f", amount) + "\",\"color\":\"red\"}");
			tag.putString("billboard", "center");
			tag.putInt("background", 0);
			number.load(tag);
			level.addFreshEntity(number);
			// Each number lives for 25 ticks and is then removed by numbers().
			NUMBERS.put(number, 25);
		}
		// Health is refilled after every counted hit, so damage only adds to the total and never
		// wears the dummy down.
		dummy.setHealth(dummy.getMaxHealth());
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		// Every death except GENERIC_KILL is cancelled, so a kill command can still remove the
		// dummy.
		if (event.getEntity() instanceof DummyEntity dummy && !event.getSource().is(DamageTypes.GENERIC_KILL)) {
			event.setCanceled(true);
			dummy.setHealth(dummy.getMaxHealth());
		}
	}

	@SubscribeEvent
	public static void numbers(ServerTickEvent.Post event) {
		// Removal goes through the iterator so entries can be dropped while looping without a
		// ConcurrentModificationException.
		for (var it = NUMBERS.entrySet().iterator(); it.hasNext();) {
			var entry = it.next();
			Display.TextDisplay number = entry.getKey();
			// A number starting at 25 rises 0.025 per tick, 0.625 blocks over 25 ticks, and is
			// discarded on the next tick once its count reaches 0.
			if (number.isRemoved() || entry.getValue() <= 0) {
				number.discard();
				it.remove();
			} else {
				number.setPos(number.position().add(0, 0.025, 0));
				entry.setValue(entry.getValue() - 1);
			}
		}
	}

	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		// The map is static, so it is emptied here so that entries from a stopped server do not
		// stay in it.
		for (Display.TextDisplay number : NUMBERS.keySet())
			number.discard();
		NUMBERS.clear();
	}
}
