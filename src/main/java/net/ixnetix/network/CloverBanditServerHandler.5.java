package net.ixnetix.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.DummyEntity;
import net.ixnetix.testing.CloverDummy;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBanditServerHandler {
    public static final List<String> ATTRIBUTE_IDS = List.of("fire", "water", "wind", "earth", "ice",
            "lightning", "poison", "plant", "sand", "smoke", "steel", "light", "dark", "spatial", "blood");
    /**
     * Weak keys let a level's lists go once the level itself is unreferenced.
     */
    private static final Map<ServerLevel, List<MagicProjectile>> PROJECTILES = new WeakHashMap<>();
    private static final Map<ServerLevel, List<ZoneSpell>> ZONE_SPELLS = new WeakHashMap<>();

    private enum SpellKind {
        BOLT("bolt"),
        VOLLEY("volley"),
        BURST("burst"),
        CONTROL("control"),
        ULTIMATE("ultimate");

        private final String id;

        SpellKind(String id) {
            this.id = id;
        }

        // Unknown ids fall back to a plain bolt.
        private static SpellKind byId(String id) {
            for (SpellKind kind : values()) {
                if (kind.id.equals(id)) {
                    return kind;
                }
            }
            return BOLT;
        }
    }

    private static final class ZoneSpell {
        private final UUID caster;
        private final UUID target;
        private Vec3 position;
        private final String attribute;
        private final int tier;
        private int delay;
        private int age;
        private final int duration;
        private final int pulseEvery;
        private final float damage;
        private final float radius;
        private final boolean ultimate;

        private ZoneSpell(UUID caster, UUID target, Vec3 position, String attribute, int tier, int delay, int duration,
                int pulseEvery, float damage, float radius, boolean ultimate) {
            this.caster = caster;
            this.target = target;
            this.position = position;
            this.attribute = attribute;
            this.tier = tier;
            this.delay = delay;
            this.duration = duration;
            // The pulse interval is never below 1 tick, whatever is passed.
            this.pulseEvery = Math.max(1, pulseEvery);
            this.damage = damage;
            this.radius = radius;
            this.ultimate = ultimate;
        }
    }

    // Picks a free, unobstructed point around the broom to dodge towards, trying several heights and angles.
    private static void beginBroomEscape(ServerLevel level, BroomEntityEntity broom, Monster bandit, double lowerLimit,
            double upperLimit) {
        CompoundTag data = bandit.getPersistentData();
        Vec3 origin = broom.position();
        // Random start angle in [0, 2pi) keeps escape directions varied.
        double startAngle = bandit.getRandom().nextDouble() * 3.141592653589793 * 2.0;
        Vec3 selected = null;
        double[] heights = {4.5, -2.5, 7.0, 1.5};
        for (double height : heights) {
            for (int step = 0; step < 8; step++) {
                // Eight steps of pi/4 cover a full circle, alternating 6 and 8 blocks out.
                double angle = startAngle + step * 3.141592653589793 / 4.0;
                double radius = step % 2 == 0 ? 6.0 : 8.0;
                // Heights are kept 0.5 inside the allowed band.
                double y = Mth.clamp(origin.y + height, lowerLimit + 0.5, upperLimit - 0.5);
                Vec3 candidate = new Vec3(origin.x + Math.cos(angle) * radius, y,
                        origin.z + Math.sin(angle) * radius);
                Vec3 movement = candidate.subtract(origin);
                // This only tests the broom's box at the destination. The clip below tests the
                // straight path for blocks.
                if (!level.noCollision(broom, broom.getBoundingBox().move(movement))) {
                    continue;
                }
                BlockHitResult hit = level.clip(new ClipContext(origin, candidate, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, broom));
                if (hit.getType() != HitResult.Type.MISS) {
                    continue;
                }
                selected = candidate;
                break;
            }
            if (selected != null) {
                break;
            }
        }
        if (selected == null) {
            // Fallback is straight up 4 blocks, taken without any collision test.
            selected = new Vec3(origin.x, Mth.clamp(origin.y + 4.0, lowerLimit + 0.5, upperLimit - 0.5), origin.z);
        }
        data.putDouble("ixnetix_bandit_broom_escape_x", selected.x);
        data.putDouble("ixnetix_bandit_broom_escape_y", selected.y);
        data.putDouble("ixnetix_bandit_broom_escape_z", selected.z);
        // The escape target stays valid for 45 ticks.
        data.putLong("ixnetix_bandit_broom_escape_until", level.getGameTime() + 45L);
        data.putDouble("ixnetix_bandit_broom_orbit_phase",
                data.getDouble("ixnetix_bandit_broom_orbit_phase") + 1.15 + bandit.getRandom().nextDouble() * 1.85);
    }

    private static void clearBroomEscape(CompoundTag data) {
        data.remove("ixnetix_bandit_broom_escape_until");
        data.remove("ixnetix_bandit_broom_escape_x");
        data.remove("ixnetix_bandit_broom_escape_y");
        data.remove("ixnetix_bandit_broom_escape_z");
    }

    private static void clearBroomFlightState(CompoundTag data) {
        data.remove("ixnetix_bandit_broom_idle_since");
        data.remove("ixnetix_bandit_broom_recreational_until");
        data.remove("ixnetix_bandit_broom_landing");
        data.remove("ixnetix_bandit_broom_landing_x");
        data.remove("ixnetix_bandit_broom_landing_y");
        data.remove("ixnetix_bandit_broom_landing_z");
        data.remove("ixnetix_bandit_broom_stuck_ticks");
        clearBroomEscape(data);
    }

    private static void clearReachabilityCache(CompoundTag data) {
        data.remove("ixnetix_combat_reachability_target");
        data.remove("ixnetix_combat_reachability_result");
        data.remove("ixnetix_combat_reachability_ground_result");
        data.remove("ixnetix_combat_next_reachability_check");
    }

    private static void setBroomHome(ServerLevel level, Monster bandit, double x, double z) {
        CompoundTag data = bandit.getPersistentData();
        data.putBoolean("ixnetix_bandit_broom_home_set", true);
        data.putDouble("ixnetix_bandit_broom_home_x", x);
        data.putDouble("ixnetix_bandit_broom_home_y", groundY(level, x, z));
        data.putDouble("ixnetix_bandit_broom_home_z", z);
    }

    private static int groundY(ServerLevel level, double x, double z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
    }

    // Pulls the broom back inside the allowed height band when the move is collision-free.
    private static void clampBroomHeight(ServerLevel level, BroomEntityEntity broom, double lowerLimit,
            double upperLimit) {
        double clampedY = Mth.clamp(broom.getY(), lowerLimit, upperLimit);
        // Ignores sub-0.0001 differences to avoid needless corrections.
        if (Math.abs(clampedY - broom.getY()) < 0.0001) {
            return;
        }
        Vec3 correction = new Vec3(0.0, clampedY - broom.getY(), 0.0);
        // If the corrected position is blocked, the broom stays out of band. When moved, its
        // vertical speed is zeroed.
        if (level.noCollision(broom, broom.getBoundingBox().move(correction))) {
            broom.setPos(broom.getX(), clampedY, broom.getZ());
            broom.setDeltaMovement(broom.getDeltaMovement().x, 0.0, broom.getDeltaMovement().z);
        }
    }

    // Finishes a running cast once its time is up, or starts a new one when cooldown, sight, range and mana allow.
    private static void tickCasting(ServerLevel level, Monster bandit, LivingEntity target, int tier, long now) {
        // A restrained caster loses its pending cast end, which cancels the wind-up. The saved
        // kind and target keys are left in place.
        if (CloverRestraintGate.blocked(bandit)) {
            bandit.getPersistentData().remove("ixnetix_bandit_cast_end");
            return;
        }
        CompoundTag data = bandit.getPersistentData();
        long castEnd = data.getLong("ixnetix_bandit_cast_end");
        // A missing key reads as 0, so any positive end time means a cast is in progress.
        if (castEnd > 0L) {
            spawnCastingParticles(level, bandit, attribute(bandit), tier);
            if (now >= castEnd) {
                SpellKind kind = SpellKind.byId(data.getString("ixnetix_bandit_cast_kind"));
                // The target saved at cast start is resolved by UUID. If that entity is no longer
                // in this level, the spell fizzles but the cooldown below still applies. The
                // current target is used only when no UUID was saved.
                Entity storedTarget = data.hasUUID("ixnetix_bandit_cast_target")
                        ? level.getEntity(data.getUUID("ixnetix_bandit_cast_target")) : target;
                if (storedTarget instanceof LivingEntity living && living.isAlive()) {
                    castSpell(level, bandit, living, kind, tier, attribute(bandit));
                }
                data.remove("ixnetix_bandit_cast_end");
                data.remove("ixnetix_bandit_cast_kind");
                data.remove("ixnetix_bandit_cast_target");
                // The cooldown is set even when the spell fizzled.
                data.putLong("ixnetix_bandit_next_cast", now + castCooldown(bandit.getRandom(), kind, tier));
            }
            return;
        }
        if (now >= data.getLong("ixnetix_bandit_next_cast") && bandit.hasLineOfSight(target)
                && !(bandit.distanceToSqr(target) > 1764.0)) {
            SpellKind kind = chooseSpell(bandit.getRandom(), tier, bandit.distanceTo(target));
            double cost = spellCost(kind, tier);
            if (data.getDouble("ixnetix_bandit_mana") < cost) {
                // With too little mana, nothing is spent and the bandit retries in 20 ticks.
                data.putLong("ixnetix_bandit_next_cast", now + 20L);
                return;
            }
            data.putDouble("ixnetix_bandit_mana", data.getDouble("ixnetix_bandit_mana") - cost);
            data.putString("ixnetix_bandit_cast_kind", kind.id);
            data.putUUID("ixnetix_bandit_cast_target", target.getUUID());
            data.putLong("ixnetix_bandit_cast_end", now + castTime(kind, tier));
            // The bandit stands still while winding up.
            bandit.getNavigation().stop();
            level.playSound(null, bandit.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 0.8F,
                    0.78F + tier * 0.05F);
        }
    }

    private static SpellKind chooseSpell(RandomSource random, int tier, double distance) {
        // Roll 0-99. At tier 4 the odds are 13% ultimate, 18% control, 19% volley, 18% burst and
        // 32% bolt. Within 5 blocks that bolt share turns into burst. Tier 1 always casts a bolt.
        int roll = random.nextInt(100);
        if (tier >= 4 && roll < 13) {
            return SpellKind.ULTIMATE;
        }
        if (tier >= 3 && roll < 31) {
            return SpellKind.CONTROL;
        }
        if (tier >= 3 && roll < 50) {
            return SpellKind.VOLLEY;
        }
        if (tier >= 2 && (roll < 68 || distance < 5.0)) {
            return SpellKind.BURST;
        }
        return SpellKind.BOLT;
    }

    // Maps each spell's name, turned into a lowercase key, to its attribute and kind.
    public static Map<String, String[]> dummyNamedSpells() {
        Map<String, String[]> result = new LinkedHashMap<>();
        for (String attribute : ATTRIBUTE_IDS) {
            for (SpellKind kind : SpellKind.values()) {
                // Each run of non-alphanumeric characters becomes one underscore, and a trailing
                // underscore is stripped. A later spell whose key collides overwrites an earlier
                // one.
                result.put(spellName(attribute, kind).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_")
                        .replaceAll("_$", ""), new String[]{attribute, kind.name().toLowerCase(Locale.ROOT)});
            }
        }
        return result;
    }

    public static CloverPuppetSpellInfo possessedSpellInfo(BanditEntity bandit, int index) {
        // Cost is truncated to int, and remaining cooldown ticks are clamped at 0.
        return new CloverPuppetSpellInfo((int) spellCost(SpellKind.values()[Math.floorMod(index, 5)], tierOf(bandit)),
                Math.max(0,
                (int) (bandit.getPersistentData().getLong("ixnetix_bandit_next_cast") - bandit.level().getGameTime())),
                0, 0);
    }

    public static String possessedSpellName(Monster bandit, int index) {
        return spellName(attribute(bandit), SpellKind.values()[Math.floorMod(index, 5)]);
    }

    public static boolean possessedSpellAvailable(Monster bandit, int index) {
        int tier = tier(bandit);
        // Indices follow SpellKind order: 0 bolt, 1 volley, 2 burst, 3 control, 4 ultimate.
        // Negative indices wrap, so -1 is ultimate. These tier gates match chooseSpell and
        // castPossessed.
        return switch (Math.floorMod(index, 5)) {
            case 1, 3 -> tier >= 3;
            case 2 -> tier >= 2;
            case 4 -> tier >= 4;
            default -> true;
        };
    }

    // Without a target the spell is aimed at an unspawned armor stand placed along the bandit's look direction.
    public static boolean castPossessed(BanditEntity bandit, LivingEntity target, int index) {
        Entity entity = target;
        if (entity == null) {
            Vec3 aim = bandit.getEyePosition().add(bandit.getLookAngle().scale(24.0));
            // The armor stand is never added to the level. It only serves as a LivingEntity aim
            // point 24 blocks ahead of the eyes.
            entity = new ArmorStand(bandit.level(), aim.x, aim.y, aim.z);
        }
        ServerLevel level = (ServerLevel) bandit.level();
        CompoundTag data = bandit.getPersistentData();
        int tier = tierOf(bandit);
        SpellKind kind = SpellKind.values()[Math.floorMod(index, 5)];
        // && binds tighter than ||, so each kind is checked only against its own minimum tier.
        if (kind == SpellKind.ULTIMATE && tier < 4 || kind == SpellKind.CONTROL && tier < 3
                || kind == SpellKind.VOLLEY && tier < 3 || kind == SpellKind.BURST && tier < 2) {
            return false;
        }
        double cost = spellCost(kind, tier);
        if (level.getGameTime() >= data.getLong("ixnetix_bandit_next_cast")
                && !(data.getDouble("ixnetix_bandit_mana") < cost)) {
            data.putDouble("ixnetix_bandit_mana", data.getDouble("ixnetix_bandit_mana") - cost);
            data.putLong("ixnetix_bandit_next_cast",
                    level.getGameTime() + castCooldown(bandit.getRandom(), kind, tier));
            // Possessed casts fire immediately with no wind-up, unlike tickCasting. The cast stays
            // a LivingEntity because ArmorStand is one.
            castSpell(level, bandit, (LivingEntity) entity, kind, tier, attribute(bandit));
            return true;
        }
        return false;
    }

    public static void castDummySpell(ServerLevel level, DummyEntity dummy, LivingEntity target, String attribute,
            String pattern) {
        // Unknown attributes or patterns are ignored. Dummy casts always use tier 1.
        if (ATTRIBUTE_IDS.contains(attribute) && CloverDummy.PATTERNS.contains(pattern)) {
            dummy.getPersistentData().putString("ixnetix_adaptation_attribute", attribute);
            castSpell(level, dummy, target, SpellKind.byId(pattern), 1, attribute);
        }
    }

    private static void castSpell(ServerLevel level, Monster caster, LivingEntity target, SpellKind kind, int tier,
            String attribute) {
        if (CloverRestraintGate.blocked(caster)) {
            return;
        }
        // Spells launch 0.7 blocks in front of the eyes and aim 0.25 below the target's eyes.
        Vec3 origin = caster.getEyePosition().add(caster.getLookAngle().scale(0.7));
        Vec3 targetPoint = target.getEyePosition().add(0.0, -0.25, 0.0);
        float damage = caster instanceof DummyEntity dummy ? CloverDummy.stat(dummy, "base_damage", 6)
                : basicDamage(tier);
        if (kind == SpellKind.BOLT) {
            launchProjectile(level, caster, target, origin, targetPoint, attribute, tier, damage, 0.34F,
                    "spatial".equals(attribute), "light".equals(attribute) && tier >= 4);
            return;
        }
        if (kind == SpellKind.VOLLEY) {
            castVolley(level, caster, target, origin, targetPoint, attribute, tier, damage);
            return;
        }
        castSignatureSpell(level, caster, target, kind, tier, attribute, damage);
    }

    // Fires a fan of projectiles spread sideways around the aim line.
    private static void castVolley(ServerLevel level, Monster caster, LivingEntity target, Vec3 origin,
            Vec3 targetPoint, String attribute, int tier, float damage) {
        Vec3 direction = targetPoint.subtract(origin);
        if (direction.lengthSqr() < 1e-05) {
            direction = caster.getLookAngle();
        }
        direction = direction.normalize();
        // Horizontal perpendicular of the aim direction. For a purely vertical aim it is zero and
        // every shot starts from the same point.
        Vec3 side = new Vec3(-direction.z, 0.0, direction.x);
        int count = switch (attribute) {
            case "lightning", "plant" -> 5;
            case "steel", "light" -> 4;
            default -> 3;
        };
        for (int index = 0; index < count; index++) {
            // Offsets are centred on the aim line: with 3 shots they are -0.34, 0 and 0.34, and
            // with 5 shots they run from -0.68 to 0.68.
            double offset = (index - (count - 1) * 0.5) * 0.34;
            // Aim points spread at 0.18 of the launch offset, so the fan narrows toward the
            // target. The negative wind factor makes the paths cross.
            Vec3 aimedPoint = targetPoint.add(side.scale(offset * ("wind".equals(attribute) ? -0.35 : 0.18)));
            boolean homing = tier >= 4 || "spatial".equals(attribute) || "dark".equals(attribute);
            boolean piercing = "steel".equals(attribute) || "light".equals(attribute)
                    || "sand".equals(attribute) && tier >= 4;
            launchProjectile(level, caster, target, origin.add(side.scale(offset)), aimedPoint, attribute, tier,
                    damage * (count >= 5 ? 0.48F : 0.68F), 0.24F + (count <= 3 ? 0.04F : 0.0F), homing, piercing);
        }
    }

    // Queues a pulsing area spell at the target's position; some attributes add a side effect on the caster.
    private static void castSignatureSpell(ServerLevel level, Monster caster, LivingEntity target, SpellKind kind,
            int tier, String attribute, float baseDamage) {
        boolean ultimate = kind == SpellKind.ULTIMATE;
        // BOLT and VOLLEY never reach here because castSpell returns earlier, so the defaults are
        // unused.
        int delay = switch (kind) {
            case BURST -> 5;
            case CONTROL -> 8;
            case ULTIMATE -> 18;
            default -> 0;
        };
        int duration = switch (kind) {
            case BURST -> 30 + tier * 2;
            case CONTROL -> 76 + tier * 5;
            // Tier 4 ultimate example: 18-tick delay, duration 124 + 32 = 156, radius 5 + 1.12 =
            // 6.12, and pulses deal 0.72x base damage.
            case ULTIMATE -> 124 + tier * 8;
            default -> 1;
        };
        int pulseEvery = switch (attribute) {
            case "lightning", "light", "spatial" -> 7;
            case "fire", "earth", "steel" -> 8;
            default -> 10;
        };
        float radius = switch (kind) {
            case BURST -> 2.35F + tier * 0.16F;
            case CONTROL -> 3.45F + tier * 0.2F;
            case ULTIMATE -> 5.0F + tier * 0.28F;
            default -> 2.0F;
        };
        float damageFactor = switch (kind) {
            case BURST -> 0.52F;
            case CONTROL -> 0.46F;
            case ULTIMATE -> 0.72F;
            default -> 1.0F;
        };
        float pulseDamage = baseDamage * damageFactor;
        Vec3 center = target.position().add(0.0, 0.12, 0.0);
        if ("spatial".equals(attribute)) {
            spatialStep(level, caster, target);
        }
        if ("smoke".equals(attribute)) {
            // The effect lasts for the delay plus the zone's duration, so it covers the whole
            // spell.
            caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, duration + delay, 0, false, false, true));
        }
        if ("steel".equals(attribute)) {
            caster.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration + delay, ultimate ? 1 : 0,
                    false, false, true));
        }
        // At most 48 zones per level; the oldest is dropped first.
        addBounded(ZONE_SPELLS.computeIfAbsent(level, unused -> new ArrayList<>()),
                new ZoneSpell(caster.getUUID(), target.getUUID(), center, attribute, tier, delay, duration, pulseEvery,
                pulseDamage, radius, ultimate), 48);
        level.playSound(null, center.x, center.y, center.z, castSound(attribute), SoundSource.HOSTILE,
                ultimate ? 1.45F : 1.0F, ultimate ? 0.65F : 0.9F);
    }

    // Teleports the caster to the far side of the target, if the destination is free.
    private static void spatialStep(ServerLevel level, Monster caster, LivingEntity target) {
        Vec3 away = caster.position().subtract(target.position());
        if (away.lengthSqr() < 1e-05) {
            away = new Vec3(0.0, 0.0, 1.0);
        }
        // Lands 2.25 blocks past the target on the side opposite the caster, at the target's
        // height. Caster at z=5 and target at z=0 gives z=-2.25.
        Vec3 destination = target.position().add(new Vec3(away.x, 0.0, away.z).normalize().scale(-2.25));
        Vec3 move = destination.subtract(caster.position());
        if (level.noCollision(caster, caster.getBoundingBox().move(move))) {
            for (int i = 0; i < 16; i++) {
                // Particles mark the departure point because they are sent before the teleport.
                level.sendParticles(ParticleTypes.PORTAL, caster.getX(),
                        caster.getY() + caster.getRandom().nextDouble() * caster.getBbHeight(), caster.getZ(), 1, 0.25,
                        0.25, 0.25, 0.12);
            }
            caster.teleportTo(destination.x, destination.y, destination.z);
            caster.getLookControl().setLookAt(target, 180.0F, 180.0F);
        }
    }

    // Leads the shot when the target rides a broom.
    private static void launchProjectile(ServerLevel level, Monster caster, LivingEntity target, Vec3 origin,
            Vec3 targetPoint, String attribute, int tier, float damage, float radius, boolean homing, boolean piercing) {
        Vec3 aimedPoint = targetPoint;
        if (target.getVehicle() instanceof BroomEntityEntity targetBroom) {
            // Leads a broom rider by its velocity, scaled by 3.5 ticks for homing shots or 1.5
            // otherwise.
            aimedPoint = aimedPoint.add(targetBroom.getDeltaMovement().scale(homing ? 3.5 : 1.5));
        }
        Vec3 direction = aimedPoint.subtract(origin);
        if (direction.lengthSqr() < 1e-05) {
            direction = caster.getLookAngle();
        }
        // Non-homing speed at tier 4 is 0.48 + 0.22 = 0.70 blocks per tick. Lifetime is 72 + 8 x
        // tier ticks, 104 at tier 4.
        double speed = homing ? homingProjectileSpeed(tier) : 0.48 + tier * 0.055;
        // At most 160 projectiles per level.
        addBounded(PROJECTILES.computeIfAbsent(level, unused -> new ArrayList<>()),
                new MagicProjectile(caster.getUUID(), target.getUUID(), origin, direction.normalize().scale(speed),
                attribute, tier, damage, radius, 72 + tier * 8, homing, piercing), 160);
        level.playSound(null, origin.x, origin.y, origin.z, castSound(attribute), SoundSource.HOSTILE, 0.9F,
                0.86F + tier * 0.035F);
    }

    // Appends the value, dropping the oldest entry once the list holds the maximum.
    private static <T> void addBounded(List<T> list, T value, int maximum) {
        // Removes only one entry, so the list stays at the maximum only if it never exceeded it.
        if (list.size() >= maximum) {
            list.remove(0);
        }
        list.add(value);
    }
}
