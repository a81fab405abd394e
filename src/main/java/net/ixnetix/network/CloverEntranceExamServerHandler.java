/*
 * Runs a timed, four-test entrance exam inside tagged arena structures. Players register by
 * interacting with an examiner knight, and they are started automatically if they stand in the
 * arena during a short window after a shared start tick. Each candidate then goes through a broom
 * test, a magical power test, a target control test and a duel. Static event handlers drive
 * everything: the per-player tick advances each candidate's state machine, and damage, death,
 * targeting, block and explosion events protect exam entities and arena blocks. Live state sits in
 * static maps keyed by player UUID and by arena, while registration and results go into player
 * persistent data; the control and duel tests share the arena centre, so candidates queue for them
 * one at a time per structure, and the final score decides which squads a graduate may pick
 * through handleSquadChoice.
 */
package net.ixnetix.network;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.ixnetix.IxnetixMod;
import net.ixnetix.entity.AntiBirdEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.EntranceExamMagicKnightEntity;
import net.ixnetix.entity.EntranceExamTargetEntity;
import net.ixnetix.entity.MagicKnightEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.CloverEventGameRules;
import net.ixnetix.item.CloverBroomData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverPlayerPersistentData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverQuestData;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.race.CloverRaceData;
import net.ixnetix.social.CloverSocialServer;
import net.ixnetix.worldgen.CloverPlacedStructures;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * All members are static, so every handler and every piece of runtime state is shared across the
 * whole server process rather than held per instance.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverEntranceExamServerHandler {

    /**
     * Structures in this tag count as exam arenas; structureAt uses it both for vanilla structure
     * lookup and for the placed-structure fallback.
     */
    private static final TagKey<Structure> ENTRANCE_EXAMS =
            TagKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("ixnetix", "entrance_exam"));

    /**
     * 60 * 20 * 30 = 36000 ticks, which is 30 minutes at 20 ticks per second. The live interval
     * comes from the game rule; this constant is only the assumed interval for registrations saved
     * before an interval was recorded.
     */
    private static final long EXAM_INTERVAL_TICKS = 60 * 20 * 30;
    /**
     * After the start tick a registered player has 200 ticks (10 s) to be inside the arena.
     * Because registration is only checked once per second, that is roughly ten chances.
     */
    private static final long ATTENDANCE_GRACE_TICKS = 10 * 20;
    /**
     * Pause between one test ending and the next beginning, during which the boss bar counts down
     * from 60 ticks.
     */
    private static final long STAGE_TRANSITION_TICKS = 3 * 20;
    /**
     * Test lengths in ticks: power 600 (30 s), control 900 (45 s), duel 1800 (90 s) measured after
     * the 60-tick duel countdown.
     */
    private static final long POWER_TEST_TICKS = 30 * 20;
    private static final long CONTROL_TEST_TICKS = 45 * 20;
    private static final long DUEL_TEST_TICKS = 90 * 20;
    private static final long DUEL_COUNTDOWN_TICKS = 3 * 20;
    /**
     * Two control phases of three targets each make six targets; onDamagePost starts phase 2
     * exactly when the third hit lands.
     */
    private static final int CONTROL_TARGETS_PER_PHASE = 3;
    private static final int CONTROL_TARGET_COUNT = CONTROL_TARGETS_PER_PHASE * 2;
    /**
     * Part 1 needs five correct key prompts and part 2 needs five successful meter presses; three
     * misses in either part fail the broom test.
     */
    private static final int BROOM_KEY_PROMPTS = 5;
    private static final int BROOM_METER_STEPS = 5;
    /**
     * Lanes split the arena into nine parallel strips so several candidates can run broom and
     * power tests at once; laneX maps lane 0 to x 24.5 and lane 8 to x 96.5 in template
     * coordinates.
     */
    private static final int LANE_COUNT = 9;

    /**
     * Stages are consecutive integers because the code advances with stage + 1 and compares with
     * >= and <, for example stage >= STAGE_CONTROL to tell shared-arena tests apart.
     */
    private static final int STAGE_BROOM = 1;
    private static final int STAGE_POWER = 2;
    private static final int STAGE_CONTROL = 3;
    private static final int STAGE_DUEL = 4;

    /**
     * Bit flags for the broom keys, so one int mask can hold every key held on a tick and new
     * presses can be found with a bitwise AND.
     */
    private static final int INPUT_FORWARD = 1;
    private static final int INPUT_LEFT = 1 << 1;
    private static final int INPUT_BACK = 1 << 2;
    private static final int INPUT_RIGHT = 1 << 3;
    private static final int INPUT_ASCEND = 1 << 4;
    private static final int[] QTE_INPUTS = {
            INPUT_FORWARD, INPUT_LEFT, INPUT_BACK, INPUT_RIGHT, INPUT_ASCEND
    };
    /**
     * Parallel to QTE_INPUTS: expectedInput indexes both, giving the bit to check and the label
     * shown on screen.
     */
    private static final String[] QTE_NAMES = {"W", "A", "S", "D", "SPACE"};

    /**
     * Keys in the player's persistent data; the signup tick is kept only so the boss bar can show
     * how much of the wait has passed.
     */
    private static final String EXAM_ACTIVE_KEY = "ixnetix_entrance_exam_active";
    private static final String EXAM_START_TICK_KEY = "ixnetix_entrance_exam_start_tick";
    private static final String EXAM_STAGE_KEY = "ixnetix_entrance_exam_stage";
    private static final String EXAM_SIGNUP_TICK_KEY = "ixnetix_entrance_exam_signup_tick";
    private static final String EXAM_BROOM_GRANTED_KEY = "ixnetix_entrance_exam_broom_granted";
    private static final String EXAM_LAST_PASSES_KEY = "ixnetix_entrance_exam_last_passes";
    private static final String EXAM_POWER_DAMAGE_KEY = "ixnetix_entrance_exam_power_damage";
    private static final String EXAM_BROOM_SCORE_KEY = "ixnetix_entrance_exam_broom_score";
    private static final String EXAM_CONTROL_SCORE_KEY = "ixnetix_entrance_exam_control_score";
    /**
     * Holds a game-time tick before which further examiner clicks are ignored, giving a one-second
     * cooldown.
     */
    private static final String INTERACT_COOLDOWN_KEY = "ixnetix_entrance_exam_interact_cooldown_until";
    /**
     * Tags written on spawned exam entities: the owner UUID ties the entity to one candidate, and
     * the kind string picks which damage rules apply to it.
     */
    private static final String EXAM_ENTITY_OWNER_KEY = "ixnetix_entrance_exam_owner";
    private static final String EXAM_ENTITY_KIND_KEY = "ixnetix_entrance_exam_kind";
    private static final String ENTITY_KIND_BROOM = "broom";
    private static final String ENTITY_KIND_POWER = "power_target";
    private static final String ENTITY_KIND_CONTROL = "control_target";
    private static final String ENTITY_KIND_DUEL = "duel_knight";

    /**
     * Template-local coordinates, turned into world positions by StructureContext.local so they
     * follow the structure's rotation and mirroring.
     */
    private static final Vec3 EXAMINER_LOCAL_POSITION = new Vec3(60.5, 2.0, 40.5);
    private static final Vec3 CENTER_IRON_LOCAL_POSITION = new Vec3(60.5, 2.0, 60.5);

    /**
     * In-memory exam state. Candidates and arena queues are not written to disk, so a running exam
     * is gone after a restart, while the registration flags in player data remain.
     */
    private static final Map<UUID, CandidateRuntime> ACTIVE_CANDIDATES = new HashMap<>();
    private static final Map<ArenaKey, ArenaRuntime> ARENAS = new HashMap<>();
    private static final Map<UUID, PendingSquadChoice> PENDING_SQUAD_CHOICES = new HashMap<>();
    private static final Map<UUID, ServerBossEvent> EXAM_UI = new HashMap<>();
    /**
     * Per-server override for the next exam start, set by the debug timer commands; the weak keys
     * let a stopped server object be collected.
     */
    private static final Map<MinecraftServer, Long> DEBUG_EXAM_TICKS = new WeakHashMap<>();

    private CloverEntranceExamServerHandler() {}

    /**
     * Candidates already in an exam are advanced every tick; everyone else is checked once per
     * second, which also keeps an examiner present in any arena a player stands in.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CandidateRuntime active = ACTIVE_CANDIDATES.get(player.getUUID());
        if (active != null) {
            tickCandidate(player, active);
            return;
        }

        // Throttles the structure lookup, examiner upkeep and registration check to once every 20
        // ticks per player.
        if (player.tickCount % 20 != 0) {
            return;
        }
        StructureContext context = structureAt(player.serverLevel(), player.blockPosition());
        if (context != null) {
            ensureExaminer(context);
        }
        tickRegistration(player, context);
    }

    /**
     * Right-clicking the examiner inside an arena either reports the current state or registers
     * the player for the next shared start tick.
     */
    @SubscribeEvent
    public static void onExaminerInteraction(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof EntranceExamMagicKnightEntity)
                || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getTarget().level() instanceof ServerLevel level)
                || structureAt(level, event.getTarget().blockPosition()) == null) {
            return;
        }

        // The interaction is cancelled before the cooldown check, so even clicks ignored by the
        // cooldown never reach the knight's own interaction.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        long now = level.getGameTime();
        CompoundTag data = player.getPersistentData();
        // Example: a click at game time 500 stores 520, so clicks at 501 through 519 do nothing
        // and the next answer comes at 520 or later.
        if (data.getLong(INTERACT_COOLDOWN_KEY) > now) {
            return;
        }
        data.putLong(INTERACT_COOLDOWN_KEY, now + 20L);

        CandidateRuntime active = ACTIVE_CANDIDATES.get(player.getUUID());
        if (active != null) {
            player.displayClientMessage(Component.literal(
                    "Magic Knight: You are currently taking test " + active.stage + " of 4."), false);
            return;
        }

        // registeredStartTick may reschedule here if the exam interval game rule changed since the
        // player registered.
        if (data.getBoolean(EXAM_ACTIVE_KEY)) {
            long startTick = registeredStartTick(player, now);
            player.displayClientMessage(Component.literal(
                    "Magic Knight: You are already registered. The exam starts in "
                            + formatTime(Math.max(0L, startTick - now)) + "."), false);
            return;
        }

        // Stage 0 marks a registration that has not started yet; isExamActive only reports true
        // from stage 1 onward.
        long startTick = nextExamTick(level, now);
        data.putBoolean(EXAM_ACTIVE_KEY, true);
        data.putLong(EXAM_START_TICK_KEY, startTick);
        data.putLong(EXAM_SIGNUP_TICK_KEY, now);
        data.putInt(EXAM_STAGE_KEY, 0);
        CloverPlayerPersistentData.save(player);

        player.displayClientMessage(Component.literal(
                "Magic Knight: You are registered for the next Entrance Exam.").withStyle(ChatFormatting.GOLD), false);
        player.displayClientMessage(Component.literal(
                "Return here before it starts in " + formatTime(startTick - now)
                        + ". Missing the start means missing this exam."), false);
    }

    /**
     * Cancels every interaction with an exam broom, so no one can mount or use it by clicking; the
     * exam mounts its candidate with a forced startRiding instead.
     */
    @SubscribeEvent
    public static void onExamBroomInteraction(PlayerInteractEvent.EntityInteract event) {
        if (event.getTarget() instanceof BroomEntityEntity broom && isExamBroom(broom)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
        }
    }

    /**
     * Cancelling the pre-tick event skips the broom's own tick logic whenever it is an exam broom,
     * leaving holdExamBroom as the only thing that moves it.
     */
    @SubscribeEvent
    public static void onExamBroomTick(EntityTickEvent.Pre event) {
        if (event.getEntity() instanceof BroomEntityEntity broom
                && !broom.level().isClientSide()
                && holdExamBroom(broom)) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs at highest priority so protected exam entities and candidates are shielded before other
     * listeners react to the hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (blocksExamDamage(event.getEntity(), damageOwner(event.getSource()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Entry point for callers outside the event bus. A projectile is judged by its owner, and a
     * null target is never blocked.
     */
    public static boolean blocksExamInteraction(Entity attacker, Entity target) {
        if (attacker instanceof Projectile projectile && projectile.getOwner() != null) {
            attacker = projectile.getOwner();
        }
        return target != null && blocksExamDamage(target, attacker == null ? null : attacker.getUUID());
    }

    /**
     * Returns true when a hit from the given attacker UUID must be stopped. The checks run from
     * most to least specific: examiner, owned exam entities, candidates as victims, then
     * candidates or duel knights as attackers against anything else.
     */
    private static boolean blocksExamDamage(Entity victim, UUID attacker) {
        if (victim instanceof EntranceExamMagicKnightEntity) {
            return true;
        }

        CompoundTag data = victim.getPersistentData();
        // An owned exam entity can be hurt only by its owner, and only while the owner's exam is
        // running and neither between tests nor queued for the arena.
        if (data.hasUUID(EXAM_ENTITY_OWNER_KEY)) {
            UUID owner = data.getUUID(EXAM_ENTITY_OWNER_KEY);
            CandidateRuntime candidate = ACTIVE_CANDIDATES.get(owner);
            if (!owner.equals(attacker) || candidate == null || candidate.resolving || candidate.waitingForArena) {
                return true;
            }
            String kind = data.getString(EXAM_ENTITY_KIND_KEY);
            // The duel knight takes damage only during the duel stage and only once the countdown
            // has ended.
            if (ENTITY_KIND_DUEL.equals(kind)) {
                return candidate.stage != STAGE_DUEL || candidate.now() < candidate.duelStartsAt;
            }
            // Exam brooms are never damageable, while owned power and control targets are open to
            // their owner in any stage that passed the checks above.
            return ENTITY_KIND_BROOM.equals(kind);
        }

        // A candidate can be hurt only by their own duel knight, and only during a running duel
        // after the countdown; mobs, other players and the environment with a known attacker are
        // all blocked.
        CandidateRuntime candidate = ACTIVE_CANDIDATES.get(victim.getUUID());
        if (candidate != null) {
            return candidate.stage != STAGE_DUEL
                    || candidate.resolving
                    || candidate.waitingForArena
                    || candidate.now() < candidate.duelStartsAt
                    || attacker == null
                    || !attacker.equals(candidate.duelKnightUuid);
        }
        // Candidates cannot hurt unrelated entities, and the loop below stops any duel knight from
        // hurting anyone other than its own candidate, who was handled above.
        if (attacker != null && ACTIVE_CANDIDATES.containsKey(attacker)) {
            return true;
        }
        for (CandidateRuntime active : ACTIVE_CANDIDATES.values()) {
            if (attacker != null && attacker.equals(active.duelKnightUuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the damage rules to targeting: the mob's own UUID is passed as the attacker, so a
     * mob loses any target it would not be allowed to damage, such as a duel knight aiming at its
     * candidate during the countdown.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        if (newTarget != null && blocksExamDamage(newTarget, event.getEntity().getUUID())) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * Second layer after onIncomingDamage: it zeroes damage rather than cancelling, restores the
     * examiner, gates target hits on recent spells and turns a lethal duel hit into a loss.
     */
    @SubscribeEvent
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        // The examiner is reset to full health and made invulnerable on every hit, in case
        // something got past the incoming-damage check.
        if (victim instanceof EntranceExamMagicKnightEntity) {
            event.setNewDamage(0.0F);
            victim.setHealth(victim.getMaxHealth());
            victim.setInvulnerable(true);
            return;
        }

        CompoundTag victimData = victim.getPersistentData();
        Entity sourceEntity = event.getSource().getEntity();
        // A duel knight hitting anything other than its owning candidate does no damage, even when
        // the victim carries no exam tags.
        if (sourceEntity instanceof Monster sourceMonster
                && isExamDuelKnight(sourceMonster)
                && sourceMonster.getPersistentData().hasUUID(EXAM_ENTITY_OWNER_KEY)
                && !sourceMonster.getPersistentData().getUUID(EXAM_ENTITY_OWNER_KEY).equals(victim.getUUID())) {
            event.setNewDamage(0.0F);
            return;
        }
        // The same ownership rule as blocksExamDamage, re-checked here with the final damage
        // source.
        if (victimData.hasUUID(EXAM_ENTITY_OWNER_KEY)) {
            UUID owner = victimData.getUUID(EXAM_ENTITY_OWNER_KEY);
            UUID source = damageOwner(event.getSource());
            if (!owner.equals(source)) {
                event.setNewDamage(0.0F);
                return;
            }
            String kind = victimData.getString(EXAM_ENTITY_KIND_KEY);
            CandidateRuntime candidate = ACTIVE_CANDIDATES.get(owner);
            // Hits on the duel knight during the countdown are zeroed, even if they come from the
            // owner.
            if (ENTITY_KIND_DUEL.equals(kind)
                    && candidate != null
                    && candidate.now() < candidate.duelStartsAt) {
                event.setNewDamage(0.0F);
                return;
            }
            // Target damage counts only within 200 ticks (10 s) of the last spell cast recorded by
            // recordSpellCast. Example: a cast at tick 1000 lets a hit at 1150 count, but a hit at
            // 1250 is zeroed and the owner gets a reminder on the action bar.
            if ((ENTITY_KIND_POWER.equals(kind) || ENTITY_KIND_CONTROL.equals(kind))
                    && (candidate == null
                    || candidate.lastSpellCastAt <= 0L
                    || candidate.now() - candidate.lastSpellCastAt > 200L)) {
                event.setNewDamage(0.0F);
                ServerPlayer player = victim.level().getServer().getPlayerList().getPlayer(owner);
                if (player != null) {
                    player.displayClientMessage(
                            Component.literal("Use a spell on the exam target.").withStyle(ChatFormatting.RED),
                            true);
                }
                return;
            }
            // Exam targets are never killed by damage: a hit that would drop them to zero is
            // reduced to leave about one health point. Example: health 20 and damage 35 becomes 19
            // damage.
            if (victim instanceof EntranceExamTargetEntity && event.getNewDamage() >= victim.getHealth()) {
                event.setNewDamage(Math.max(0.01F, victim.getHealth() - 1.0F));
            }
        }

        if (!(victim instanceof ServerPlayer player)) {
            return;
        }
        // The rest applies only to candidates in an unfinished duel.
        CandidateRuntime candidate = ACTIVE_CANDIDATES.get(player.getUUID());
        if (candidate == null || candidate.stage != STAGE_DUEL || candidate.resolving) {
            return;
        }

        // Damage with no attributable owner, such as from the environment, passes through; any
        // attacker other than this candidate's knight is zeroed.
        UUID attacker = damageOwner(event.getSource());
        if (attacker != null && !attacker.equals(candidate.duelKnightUuid)) {
            event.setNewDamage(0.0F);
            return;
        }
        if (candidate.now() < candidate.duelStartsAt) {
            event.setNewDamage(0.0F);
            return;
        }

        // Health plus absorption is the damage the player can absorb; the 0.0001 margin makes a
        // hit equal to that total count as lethal. Example: 6 health and 2 absorption give 8, so a
        // hit of exactly 8 ends the duel.
        float shield = player.getHealth() + player.getAbsorptionAmount();
        if (event.getNewDamage() + 0.0001F < shield) {
            return;
        }

        // A lethal duel hit is cancelled and ends the duel as a defeat instead of killing the candidate.
        event.setNewDamage(0.0F);
        finishStage(player, candidate, false, "You were defeated. The duel has been stopped.");
    }

    /**
     * Records scoring hits after damage is applied, counting only positive damage dealt by the
     * owner to their own exam entities.
     */
    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0.0F) {
            return;
        }

        LivingEntity victim = event.getEntity();
        CompoundTag data = victim.getPersistentData();
        if (!data.hasUUID(EXAM_ENTITY_OWNER_KEY)) {
            return;
        }

        UUID owner = data.getUUID(EXAM_ENTITY_OWNER_KEY);
        if (!owner.equals(damageOwner(event.getSource()))) {
            return;
        }

        CandidateRuntime candidate = ACTIVE_CANDIDATES.get(owner);
        if (candidate == null || candidate.resolving) {
            return;
        }
        ServerPlayer player = victim.level().getServer().getPlayerList().getPlayer(owner);
        if (player == null) {
            return;
        }

        String kind = data.getString(EXAM_ENTITY_KIND_KEY);
        // The power score is the largest single hit, not the total, so many weak spells never beat
        // one strong one.
        if (candidate.stage == STAGE_POWER && ENTITY_KIND_POWER.equals(kind)) {
            candidate.powerDamage = Math.max(candidate.powerDamage, event.getNewDamage());
            // Clearing invulnerableTime and refilling health lets the very next spell register at
            // full strength on the same target.
            victim.invulnerableTime = 0;
            victim.setHealth(victim.getMaxHealth());
            player.displayClientMessage(Component.literal(String.format(Locale.ROOT,
                    "Strongest spell: %.1f damage", candidate.powerDamage)).withStyle(ChatFormatting.GOLD), true);
            return;
        }

        // Control hits remove the target at once, so each target scores exactly once.
        if (candidate.stage == STAGE_CONTROL && ENTITY_KIND_CONTROL.equals(kind)) {
            // The set removal is true only on the first hit, which keeps a second damage event on
            // the same target from counting again before the discard takes effect.
            if (candidate.targets.remove(victim.getUUID())) {
                candidate.targetAnchors.remove(victim.getUUID());
                candidate.controlHits++;
                victim.discard();
                player.displayClientMessage(Component.literal(
                        "Control target destroyed: " + candidate.controlHits + "/" + CONTROL_TARGET_COUNT)
                        .withStyle(ChatFormatting.AQUA), true);

                // The equality fires exactly once, on the third hit, to spawn the moving phase;
                // the sixth hit ends the test as passed.
                if (candidate.controlHits == CONTROL_TARGETS_PER_PHASE) {
                    spawnControlPhase(player, candidate, 2);
                } else if (candidate.controlHits >= CONTROL_TARGET_COUNT) {
                    finishStage(player, candidate, true, "All stationary and moving targets were destroyed.");
                }
            }
        }
    }

    /**
     * Handles the deaths that matter to the exam: the examiner never dies, an owned duel knight
     * killed by its candidate wins the duel, and a candidate's death either loses the duel or
     * aborts the exam.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dying = event.getEntity();
        if (dying instanceof EntranceExamMagicKnightEntity) {
            // Keep the examiner invulnerable and present.
            event.setCanceled(true);
            dying.setHealth(dying.getMaxHealth());
            dying.setInvulnerable(true);
            return;
        }

        CompoundTag data = dying.getPersistentData();
        // Only a knight whose killing blow is attributed to its owning candidate during an
        // unfinished duel counts as a win; any other death of the knight goes ahead normally.
        if (ENTITY_KIND_DUEL.equals(data.getString(EXAM_ENTITY_KIND_KEY))
                && data.hasUUID(EXAM_ENTITY_OWNER_KEY)) {
            UUID owner = data.getUUID(EXAM_ENTITY_OWNER_KEY);
            CandidateRuntime candidate = ACTIVE_CANDIDATES.get(owner);
            ServerPlayer player = dying.level().getServer().getPlayerList().getPlayer(owner);
            if (candidate == null
                    || player == null
                    || candidate.stage != STAGE_DUEL
                    || candidate.resolving
                    || !owner.equals(damageOwner(event.getSource()))) {
                return;
            }
            // The death is cancelled and the knight is discarded directly, so normal death
            // handling is skipped; finishStage then discards it again through cleanupStage, which
            // finds nothing.
            event.setCanceled(true);
            dying.setHealth(1.0F);
            dying.discard();
            finishStage(player, candidate, true, "You defeated the Magic Knight.");
            return;
        }

        // A dead non-candidate player only loses any leftover boss bar.
        if (!(dying instanceof ServerPlayer player)) {
            return;
        }
        CandidateRuntime candidate = ACTIVE_CANDIDATES.get(player.getUUID());
        if (candidate == null) {
            removeExamUi(player);
            return;
        }
        // Death in an active duel is turned into a loss at full health; a death in any other
        // state, including while queued or between tests, aborts the whole exam.
        if (candidate.stage == STAGE_DUEL && !candidate.resolving && !candidate.waitingForArena) {
            event.setCanceled(true);
            player.setHealth(player.getMaxHealth());
            finishStage(player, candidate, false, "You were defeated. The duel has been stopped.");
            return;
        }
        abortExam(player, candidate, "The Entrance Exam was stopped because you died.");
    }

    /**
     * Stops players from breaking blocks that still match the arena template.
     */
    @SubscribeEvent
    public static void onEntranceExamBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && isProtectedArenaBlock(level, event.getPos())) {
            event.setCanceled(true);
            if (event.getPlayer() instanceof ServerPlayer player) {
                player.displayClientMessage(Component.literal("The Entrance Exam arena is protected.")
                        .withStyle(ChatFormatting.RED), true);
            }
        }
    }

    /**
     * Protected positions are dropped from the explosion's block list, so the explosion still
     * happens but leaves original arena blocks standing.
     */
    @SubscribeEvent
    public static void onEntranceExamExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            event.getAffectedBlocks().removeIf(pos -> isProtectedArenaBlock(level, pos));
        }
    }

    /**
     * Logging out ends any running exam without saving results, clears the registration and drops
     * a pending squad offer, so a rejoining player starts over at the examiner.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        removeExamUi(player);
        CandidateRuntime active = ACTIVE_CANDIDATES.remove(player.getUUID());
        if (active != null) {
            cleanupStage(player, active);
            releaseArena(player.getUUID(), active);
            clearRegistration(player);
        }
        PENDING_SQUAD_CHOICES.remove(player.getUUID());
    }

    /**
     * The boss bar is dropped after respawn and rebuilt for registered players, since the bar held
     * the player from before death.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        removeExamUi(player);
        if (player.getPersistentData().getBoolean(EXAM_ACTIVE_KEY)) {
            long now = player.server.overworld().getGameTime();
            updateSignupUi(player, now, registeredStartTick(player, now));
        }
    }

    /**
     * Static maps would otherwise carry candidates, arenas and boss bars from one server session
     * into the next one started in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        for (ServerBossEvent ui : EXAM_UI.values()) {
            ui.removeAllPlayers();
        }
        EXAM_UI.clear();
        DEBUG_EXAM_TICKS.clear();
        ACTIVE_CANDIDATES.clear();
        ARENAS.clear();
        PENDING_SQUAD_CHOICES.clear();
    }

    /**
     * Called with the rider's movement input. Returns false only for non-server players or
     * non-exam brooms; for any exam broom it returns true even when the input is ignored.
     */
    public static boolean handleBroomInput(Player player, BroomEntityEntity broom, float strafe, float forward, boolean ascending) {
        if (!(player instanceof ServerPlayer serverPlayer) || !isExamBroom(broom)) {
            return false;
        }

        CandidateRuntime candidate = ACTIVE_CANDIDATES.get(player.getUUID());
        if (candidate == null
                || candidate.stage != STAGE_BROOM
                || candidate.resolving
                || candidate.broomUuid == null
                || !candidate.broomUuid.equals(broom.getUUID())) {
            return true;
        }

        // Inputs beyond half strength count as pressed; positive strafe maps to LEFT and negative
        // to RIGHT.
        int current = 0;
        if (forward > 0.5F) {
            current |= INPUT_FORWARD;
        }
        if (strafe > 0.5F) {
            current |= INPUT_LEFT;
        }
        if (forward < -0.5F) {
            current |= INPUT_BACK;
        }
        if (strafe < -0.5F) {
            current |= INPUT_RIGHT;
        }
        if (ascending) {
            current |= INPUT_ASCEND;
        }

        // Only keys that were not held on the previous call count. Example: holding W gives mask
        // 1; adding A gives 3, so justPressed is 3 & ~1 = 2, the LEFT bit.
        int justPressed = current & ~candidate.lastInputMask;
        candidate.lastInputMask = current;
        // In part 1 any new press settles the prompt, and it is correct if the expected key is
        // among the newly pressed ones; in part 2 only a new SPACE press is a meter attempt.
        if (candidate.broomPart == 1
                && candidate.expectedInput >= 0
                && justPressed != 0) {
            completeBroomPrompt(serverPlayer, candidate, (justPressed & QTE_INPUTS[candidate.expectedInput]) != 0);
        } else if (candidate.broomPart == 2 && (justPressed & INPUT_ASCEND) != 0) {
            completeBroomMeter(serverPlayer, candidate);
        }
        return true;
    }

    /**
     * Stamps the game time of a spell cast during the power or control test, which onDamagePre
     * uses for its 200-tick window.
     */
    public static void recordSpellCast(ServerPlayer player) {
        CandidateRuntime candidate = player == null ? null : ACTIVE_CANDIDATES.get(player.getUUID());
        if (candidate != null && !candidate.resolving
                && (candidate.stage == STAGE_POWER || candidate.stage == STAGE_CONTROL)) {
            candidate.lastSpellCastAt = candidate.now();
        }
    }

    /**
     * Freezes an exam broom: it has no gravity or motion, is snapped back to its stored anchor and
     * keeps its riders from building fall damage. The hasImpulse and hurtMarked flags push the
     * reset motion to clients.
     */
    public static boolean holdExamBroom(BroomEntityEntity broom) {
        if (!isExamBroom(broom)) {
            return false;
        }
        broom.setNoGravity(true);
        broom.setDeltaMovement(Vec3.ZERO);
        broom.fallDistance = 0.0F;
        broom.hasImpulse = true;
        broom.hurtMarked = true;

        CompoundTag data = broom.getPersistentData();
        if (data.contains("ixnetix_entrance_exam_anchor_x")) {
            double x = data.getDouble("ixnetix_entrance_exam_anchor_x");
            double y = data.getDouble("ixnetix_entrance_exam_anchor_y");
            double z = data.getDouble("ixnetix_entrance_exam_anchor_z");
            // Positions closer than about 0.003 blocks (the square root of 1.0E-5) are left alone,
            // so the broom is not re-placed every tick.
            if (broom.position().distanceToSqr(x, y, z) > 1.0E-5D) {
                broom.setPos(x, y, z);
            }
        }
        for (Entity passenger : broom.getPassengers()) {
            passenger.fallDistance = 0.0F;
            passenger.setDeltaMovement(Vec3.ZERO);
        }
        return true;
    }

    /**
     * An exam broom is recognised only by the kind tag written in beginBroomTest.
     */
    public static boolean isExamBroom(BroomEntityEntity broom) {
        return broom != null
                && ENTITY_KIND_BROOM.equals(broom.getPersistentData().getString(EXAM_ENTITY_KIND_KEY));
    }

    public static boolean isExamDuelKnight(Monster monster) {
        return monster != null
                && ENTITY_KIND_DUEL.equals(monster.getPersistentData().getString(EXAM_ENTITY_KIND_KEY));
    }

    /**
     * Returns the candidate a duel knight may fight: only during an unfinished duel after the
     * countdown, and only while the owner is online, alive and in the same level; otherwise null.
     */
    public static LivingEntity examDuelTarget(ServerLevel level, Monster monster) {
        if (!isExamDuelKnight(monster) || !monster.getPersistentData().hasUUID(EXAM_ENTITY_OWNER_KEY)) {
            return null;
        }
        UUID owner = monster.getPersistentData().getUUID(EXAM_ENTITY_OWNER_KEY);
        CandidateRuntime candidate = ACTIVE_CANDIDATES.get(owner);
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        return candidate != null
                && candidate.stage == STAGE_DUEL
                && !candidate.resolving
                && candidate.now() >= candidate.duelStartsAt
                && player != null
                && player.isAlive()
                && player.serverLevel() == level
                ? player : null;
    }

    /**
     * True only once the exam has actually started; stage 0 marks a plain registration.
     */
    public static boolean isExamActive(Player player) {
        return player != null
                && player.getPersistentData().getBoolean(EXAM_ACTIVE_KEY)
                && player.getPersistentData().getInt(EXAM_STAGE_KEY) >= STAGE_BROOM;
    }

    /**
     * Moves the next exam start to the given number of seconds from now. A value of 0 still gives
     * a 1-tick delay, and only registered players not yet in an exam are rescheduled. Returns how
     * many players were updated.
     */
    public static int debugSetTimer(MinecraftServer server, int seconds) {
        if (server == null) {
            return 0;
        }
        long now = server.overworld().getGameTime();
        // This start tick uses overworld time and stays in DEBUG_EXAM_TICKS, where nextExamTick
        // honours it for new registrations until that tick has passed.
        long startTick = now + Math.max(1L, seconds * 20L);
        DEBUG_EXAM_TICKS.put(server, startTick);

        int updated = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag data = player.getPersistentData();
            // Each player is rescheduled against their own level's game time and their signup tick
            // is reset, so the boss bar shows a full bar for the new wait.
            if (data.getBoolean(EXAM_ACTIVE_KEY) && !ACTIVE_CANDIDATES.containsKey(player.getUUID())) {
                long playerNow = player.serverLevel().getGameTime();
                data.putLong(EXAM_START_TICK_KEY, playerNow + Math.max(1L, seconds * 20L));
                data.putLong(EXAM_SIGNUP_TICK_KEY, playerNow);
                CloverPlayerPersistentData.save(player);
                updateSignupUi(player, playerNow, data.getLong(EXAM_START_TICK_KEY));
                updated++;
            }
        }
        return updated;
    }

    /**
     * Starts the exam one tick from now for everyone registered.
     */
    public static int debugEndTimer(MinecraftServer server) {
        return debugSetTimer(server, 0);
    }

    /**
     * Aborts running exams and clears waiting registrations for every online player; returns how
     * many players were affected.
     */
    public static int debugCancel(MinecraftServer server) {
        if (server == null) {
            return 0;
        }
        int cancelled = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CandidateRuntime active = ACTIVE_CANDIDATES.get(player.getUUID());
            if (active != null) {
                abortExam(player, active, "Entrance Exam cancelled by an administrator.");
                cancelled++;
            } else if (player.getPersistentData().getBoolean(EXAM_ACTIVE_KEY)) {
                clearRegistration(player);
                fillVitals(player, true);
                player.displayClientMessage(Component.literal(
                        "Entrance Exam registration cancelled by an administrator.").withStyle(ChatFormatting.RED), false);
                cancelled++;
            }
        }
        return cancelled;
    }

    /**
     * Returns true if the player had a running exam or a registration to clear, false if there was
     * nothing to reset.
     */
    public static boolean debugReset(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CandidateRuntime active = ACTIVE_CANDIDATES.get(player.getUUID());
        if (active != null) {
            abortExam(player, active, "Entrance Exam reset by an administrator.");
            return true;
        }
        if (!player.getPersistentData().getBoolean(EXAM_ACTIVE_KEY)) {
            return false;
        }
        clearRegistration(player);
        fillVitals(player, true);
        return true;
    }

    /**
     * Runs once per second for players who are not candidates: before the start tick it updates
     * the countdown bar, inside the grace window it starts the exam if the player is in an arena,
     * and afterwards it drops the registration.
     */
    private static void tickRegistration(ServerPlayer player, StructureContext context) {
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(EXAM_ACTIVE_KEY)) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        long startTick = registeredStartTick(player, now);
        if (now < startTick) {
            updateSignupUi(player, now, startTick);
            return;
        }
        // The player must be inside an arena at the moment of the check; registering at one arena
        // and standing in another still starts the exam there.
        if (now <= startTick + ATTENDANCE_GRACE_TICKS && context != null) {
            startExam(player, context);
            return;
        }
        // Reached once the grace window has passed, or whenever the player is outside every arena
        // at a check after the start tick.
        clearRegistration(player);
        player.displayClientMessage(Component.literal(
                "You missed the Entrance Exam start. Speak to the examiner to register again.")
                .withStyle(ChatFormatting.RED), false);
    }

    /**
     * Reads the stored start tick and reschedules it when none is stored or when the interval game
     * rule no longer matches the interval recorded at registration.
     */
    private static long registeredStartTick(ServerPlayer player, long now) {
        CompoundTag data = player.getPersistentData();
        long startTick = data.getLong(EXAM_START_TICK_KEY);
        long currentInterval = CloverEventGameRules.examTicks(player.server);
        long registeredInterval = data.contains("ixnetix_exam_interval_ticks")
                ? data.getLong("ixnetix_exam_interval_ticks") : EXAM_INTERVAL_TICKS;
        // Rescheduling also resets the signup tick to now, so the boss bar restarts from full.
        if (startTick <= 0 || registeredInterval != currentInterval) {
            data.putLong("ixnetix_exam_interval_ticks", currentInterval);
            startTick = nextExamTick(player.serverLevel(), now);
            data.putLong(EXAM_START_TICK_KEY, startTick);
            data.putLong(EXAM_SIGNUP_TICK_KEY, now);
            CloverPlayerPersistentData.save(player);
        }
        return startTick;
    }

    /**
     * Exams start on multiples of the interval in level game time, so everyone who registers in
     * the same interval shares one start tick. Example: interval 36000 and now 50000 give (1 + 1)
     * * 36000 = 72000.
     */
    private static long nextExamTick(ServerLevel level, long now) {
        Long debugTick = DEBUG_EXAM_TICKS.get(level.getServer());
        if (debugTick != null && debugTick > now) {
            return debugTick;
        }
        long interval = CloverEventGameRules.examTicks(level.getServer());
        // A registration made exactly on a multiple still waits a full interval, because the
        // result is always strictly later than now.
        return (Math.floorDiv(now, interval) + 1L) * interval;
    }

    /**
     * The runtime entry is stored before the broom test begins, so the damage and input handlers
     * already treat the player as a candidate.
     */
    private static void startExam(ServerPlayer player, StructureContext context) {
        int lane = chooseLane(context, player.getUUID());
        CandidateRuntime candidate = new CandidateRuntime(context, lane);
        ACTIVE_CANDIDATES.put(player.getUUID(), candidate);
        player.getPersistentData().putInt(EXAM_STAGE_KEY, STAGE_BROOM);
        player.displayClientMessage(Component.literal("ENTRANCE EXAM STARTED")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        player.displayClientMessage(Component.literal("Four tests. Score above 65 for a guaranteed squad offer."), false);
        beginBroomTest(player, candidate);
    }

    /**
     * Picks a lane from the UUID hash and walks forward to the first lane no other candidate in
     * the same structure is using. Example: preferred lane 7 with lanes 7 and 8 taken gives lane
     * 0.
     */
    private static int chooseLane(StructureContext context, UUID playerUuid) {
        Set<Integer> occupied = new HashSet<>();
        for (CandidateRuntime active : ACTIVE_CANDIDATES.values()) {
            if (active.context.sameStructure(context)) {
                occupied.add(active.lane);
            }
        }
        int preferred = Math.floorMod(playerUuid.hashCode(), LANE_COUNT);
        for (int offset = 0; offset < LANE_COUNT; offset++) {
            int lane = (preferred + offset) % LANE_COUNT;
            if (!occupied.contains(lane)) {
                return lane;
            }
        }
        // With all nine lanes taken, the preferred lane is shared.
        return preferred;
    }

    /**
     * Sets up part 1 of the broom test. Reaction time and the part-2 ease are derived from mana
     * control and maximum mana, and Anti-Magic users are parked instead of mounted.
     */
    private static void beginBroomTest(ServerPlayer player, CandidateRuntime candidate) {
        candidate.resetForStage(STAGE_BROOM);
        fillVitals(player, true);
        int control = CloverProgressionData.effectiveManaControl(player);
        int maxMana = CloverProgressionData.maxMana(player);
        int activeType = CloverMagicServerHandler.getActiveMagicType(player);
        candidate.antiMagic = activeType >= 0 && "anti_magic".equals(CloverMagicData.magicId(activeType));

        candidate.broomPart = 1;
        candidate.requiredBroomHits = BROOM_KEY_PROMPTS;
        // Example: control 50 and max mana 160 give 16 + 5 + 2 = 23 ticks per prompt; the bonuses
        // are capped at 12 and 10, so the window ranges from 16 to 38 ticks.
        candidate.broomReactionTicks = 16 + Mth.clamp(control / 10, 0, 12) + Mth.clamp((maxMana - 50) / 55, 0, 10);
        // Ease is weighted 55% on control out of 100 and 45% on max mana out of 1000. Example:
        // control 50 and mana 160 give 0.275 + 0.072 = 0.347, which widens the green zone and
        // slows the meter.
        candidate.broomEase = Mth.clamp(control / 100.0F * 0.55F + maxMana / 1000.0F * 0.45F, 0.0F, 1.0F);
        // Anti-Magic gets no ease and at most the base 16-tick reaction time; these values only
        // matter for a broom it never rides.
        if (candidate.antiMagic) {
            candidate.broomEase = 0.0F;
            candidate.broomReactionTicks = Math.min(candidate.broomReactionTicks, 16);
        }
        // The broom test has a 75-second limit, and the first prompt appears after a 3-second
        // lead-in.
        candidate.stageEndsAt = candidate.now() + 75L * 20L;
        candidate.broomStartedAt = candidate.now();
        candidate.nextPromptAt = candidate.now() + 3L * 20L;

        // Anti-Magic candidates wait on the ground in their lane facing the arena centre, and
        // tickBroomTest later fails them.
        if (candidate.antiMagic) {
            Vec3 waiting = candidate.localPosition(laneX(candidate.lane), 2.0, 42.5);
            teleport(player, waiting, facingYaw(waiting, candidate.localPosition(60.5, 4.0, 60.5)), 0.0F);
            player.displayClientMessage(Component.literal("TEST 1 - BROOM FLYING")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), false);
            player.displayClientMessage(Component.literal(
                    "Anti-Magic cannot power or fly a broom. Wait for the broom test to finish.")
                    .withStyle(ChatFormatting.DARK_RED), false);
            return;
        }

        // The broom's spawn point is also stored as its anchor, so holdExamBroom keeps it hovering
        // at exactly this spot.
        Vec3 start = candidate.localPosition(laneX(candidate.lane), 6.0, 54.5);
        teleport(player, start, 0.0F, 0.0F);

        BroomEntityEntity broom = IxnetixModEntities.BROOM_ENTITY.get().create(player.serverLevel());
        if (broom == null) {
            finishStage(player, candidate, false, "The exam broom could not be prepared.");
            return;
        }
        broom.setOwner(player);
        broom.setVehicleStack(new ItemStack(IxnetixModItems.BROOM_ITEM.get()));
        broom.getPersistentData().putUUID(EXAM_ENTITY_OWNER_KEY, player.getUUID());
        broom.getPersistentData().putString(EXAM_ENTITY_KIND_KEY, ENTITY_KIND_BROOM);
        broom.getPersistentData().putDouble("ixnetix_entrance_exam_anchor_x", start.x);
        broom.getPersistentData().putDouble("ixnetix_entrance_exam_anchor_y", start.y);
        broom.getPersistentData().putDouble("ixnetix_entrance_exam_anchor_z", start.z);
        broom.moveTo(start.x, start.y, start.z, 0.0F, 0.0F);
        broom.setNoGravity(true);
        player.serverLevel().addFreshEntity(broom);
        // Forced riding bypasses the cancelled interaction, which is the only way onto an exam
        // broom.
        player.startRiding(broom, true);
        candidate.broomUuid = broom.getUUID();

        player.displayClientMessage(Component.literal("TEST 1 - BROOM FLYING")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), false);
        player.displayClientMessage(Component.literal(
                "Part 1: press the center-screen keys. Part 2: stop the moving line in the shrinking green zone with SPACE."), false);
        player.displayClientMessage(Component.literal(
                "The practice broom becomes your one permanent broom after this test."), false);
    }

    /**
     * Per-tick state machine for a candidate: resolving counts down to the next test, waiting
     * keeps the player in the queue area, and otherwise the current stage's tick runs.
     */
    private static void tickCandidate(ServerPlayer player, CandidateRuntime candidate) {
        // Between tests from the power test onward, and while queued, the player is held in the
        // waiting area. The broom-to-power transition is excluded because the power test runs in
        // the player's own lane.
        if (player.isAlive() && (candidate.waitingForArena || (candidate.resolving && candidate.stage >= STAGE_POWER))) {
            confineToWaitingArea(player, candidate);
        }
        // This check follows confinement, which can pull a living player back into the arena's
        // level; leaving that level in any other state, or dying, ends the exam.
        if (player.serverLevel() != candidate.context.level || !player.isAlive()) {
            abortExam(player, candidate, "The Entrance Exam was stopped because you left the arena world.");
            return;
        }
        // While resolving, beginNextStage fires on the first tick at or after nextStageAt, 60
        // ticks after finishStage.
        if (candidate.resolving) {
            long remaining = Math.max(0L, candidate.nextStageAt - candidate.now());
            updateExamUi(player, Component.literal("Entrance Exam - next test in "
                            + String.format(Locale.ROOT, "%.1fs", remaining / 20.0D)),
                    (float) Mth.clamp(remaining / (double) STAGE_TRANSITION_TICKS, 0.0D, 1.0D),
                    BossEvent.BossBarColor.WHITE);
            if (candidate.now() >= candidate.nextStageAt) {
                beginNextStage(player, candidate);
            }
            return;
        }
        if (candidate.waitingForArena) {
            tickArenaWaiting(player, candidate);
            return;
        }
        switch (candidate.stage) {
            case STAGE_BROOM -> tickBroomTest(player, candidate);
            case STAGE_POWER -> tickPowerTest(player, candidate);
            case STAGE_CONTROL -> tickControlTest(player, candidate);
            case STAGE_DUEL -> tickDuelTest(player, candidate);
            default -> abortExam(player, candidate, "The Entrance Exam state became invalid.");
        }
    }

    /**
     * Runs part 1 prompts, the part 2 meter display, the time limit and broom upkeep; for
     * Anti-Magic it only holds the candidate until the others finish.
     */
    private static void tickBroomTest(ServerPlayer player, CandidateRuntime candidate) {
        // Anti-Magic waits at least 200 ticks, and longer while any other non-Anti-Magic candidate
        // in the same structure is still in an unresolved broom test, but never beyond the
        // 75-second limit; then the test fails.
        if (candidate.antiMagic) {
            long heldFor = candidate.now() - candidate.broomStartedAt;
            boolean broomTestActive = ACTIVE_CANDIDATES.values().stream().anyMatch(other -> other != candidate
                    && other.context.sameStructure(candidate.context)
                    && other.stage == STAGE_BROOM
                    && !other.resolving
                    && !other.antiMagic);
            if (candidate.now() < candidate.stageEndsAt && (heldFor < 200L || broomTestActive)) {
                updateExamUi(player, Component.literal("Anti-Magic - waiting for the broom test to finish"),
                        (float) Mth.clamp(1.0D - heldFor / (double) (75L * 20L), 0.0D, 1.0D),
                        BossEvent.BossBarColor.RED);
                sendExamUi(player, new CloverEntranceExamUiPayload(4,
                        "BROOM TEST SKIPPED", "Anti-Magic cannot fly - please wait", 0.0F, 0.0F, 0, 0));
                return;
            }
            finishStage(player, candidate, false, "Anti-Magic cannot fly a broom, so this test was skipped.");
            return;
        }

        // If the broom was removed or cannot be found in the level, the test fails.
        Entity entity = candidate.entity(candidate.broomUuid);
        if (!(entity instanceof BroomEntityEntity broom) || broom.isRemoved()) {
            finishStage(player, candidate, false, "The exam broom was lost.");
            return;
        }
        // Re-mounts the candidate if they got off, since dismounting is not a way out of the test.
        if (player.getVehicle() != broom) {
            player.startRiding(broom, true);
        }
        holdExamBroom(broom);

        if (candidate.now() >= candidate.stageEndsAt) {
            finishStage(player, candidate, false, "Time ran out during the broom test.");
            return;
        }

        // A prompt left unanswered until its deadline counts as a miss.
        if (candidate.broomPart == 1 && candidate.expectedInput >= 0 && candidate.now() >= candidate.promptDeadline) {
            completeBroomPrompt(player, candidate, false);
            return;
        }
        // A new prompt appears once the short gap set by completeBroomPrompt has passed; resetting
        // lastInputMask makes keys already held count as new presses.
        if (candidate.broomPart == 1 && candidate.expectedInput < 0 && candidate.now() >= candidate.nextPromptAt) {
            int next = player.getRandom().nextInt(QTE_INPUTS.length);
            // Re-rolls to a different key when the roll repeats the last one: adding 1 to 4 modulo
            // 5 can never land back on it. Example: a repeat of 2 with an extra roll of 0 gives 3,
            // and with 3 gives 1.
            if (QTE_INPUTS.length > 1 && next == candidate.lastPrompt) {
                next = (next + 1 + player.getRandom().nextInt(QTE_INPUTS.length - 1)) % QTE_INPUTS.length;
            }
            candidate.expectedInput = next;
            candidate.lastPrompt = next;
            candidate.promptDeadline = candidate.now() + candidate.broomReactionTicks;
            candidate.lastInputMask = 0;
        }

        // The UI is sent every tick while a prompt is open; payload kind 1 is the key prompt and
        // kind 2 the balance meter.
        if (candidate.broomPart == 1 && candidate.expectedInput >= 0) {
            long remaining = Math.max(0L, candidate.promptDeadline - candidate.now());
            updateExamUi(player, Component.literal("Broom Keys " + candidate.broomHits
                            + "/" + candidate.requiredBroomHits + " | Misses " + candidate.broomMisses + "/3"),
                    (float) Mth.clamp(remaining / (double) candidate.broomReactionTicks, 0.0D, 1.0D),
                    BossEvent.BossBarColor.BLUE);
            sendExamUi(player, new CloverEntranceExamUiPayload(1,
                    "BROOM CONTROL - PART 1", "PRESS  " + QTE_NAMES[candidate.expectedInput],
                    0.0F, 0.0F, candidate.broomHits, candidate.requiredBroomHits));
        } else if (candidate.broomPart == 2) {
            // The meter line and green zone are sent each tick so the client can draw them; the
            // server computes the same values again when SPACE is pressed.
            float position = broomMeterPosition(candidate);
            float greenWidth = broomGreenWidth(candidate);
            updateExamUi(player, Component.literal("Broom Balance " + candidate.broomMeterHits
                            + "/" + BROOM_METER_STEPS + " | Misses " + candidate.broomMisses + "/3"),
                    1.0F - candidate.broomMeterHits / (float) BROOM_METER_STEPS, BossEvent.BossBarColor.GREEN);
            sendExamUi(player, new CloverEntranceExamUiPayload(2,
                    "BROOM BALANCE - PART 2", "Press SPACE in green", position, greenWidth,
                    candidate.broomMeterHits, BROOM_METER_STEPS));
        } else {
            updateExamUi(player, Component.literal("Broom Test - get ready"), 1.0F, BossEvent.BossBarColor.BLUE);
        }
    }

    /**
     * Settles the open prompt. Closing it first makes a late second call do nothing, and the next
     * prompt follows 8 ticks later.
     */
    private static void completeBroomPrompt(ServerPlayer player, CandidateRuntime candidate, boolean correct) {
        if (candidate.expectedInput < 0 || candidate.resolving) {
            return;
        }
        candidate.expectedInput = -1;
        // Both hits and misses lead to the next prompt after 8 ticks.
        candidate.nextPromptAt = candidate.now() + 8L;
        if (correct) {
            candidate.broomHits++;
            player.displayClientMessage(Component.literal("Correct! " + candidate.broomHits
                    + "/" + candidate.requiredBroomHits).withStyle(ChatFormatting.GREEN), true);
            // The fifth correct key moves to part 2 with misses reset, so each part allows its own
            // three misses; meter presses are ignored for the first 12 ticks.
            if (candidate.broomHits >= candidate.requiredBroomHits) {
                candidate.broomPart = 2;
                candidate.broomMeterStartedAt = candidate.now();
                candidate.nextMeterInputAt = candidate.now() + 12L;
                candidate.broomMisses = 0;
                candidate.lastInputMask = 0;
                player.displayClientMessage(Component.literal(
                        "Part 2 - press SPACE while the line is in the green zone. The zone shrinks after every success.")
                        .withStyle(ChatFormatting.AQUA), false);
            }
        } else {
            candidate.broomMisses++;
            player.displayClientMessage(Component.literal("Miss! " + candidate.broomMisses + "/3")
                    .withStyle(ChatFormatting.RED), true);
            if (candidate.broomMisses >= 3) {
                finishStage(player, candidate, false, "You lost control of the broom.");
            }
        }
    }

    /**
     * Judges a SPACE press against the meter. Presses during the 7-tick cooldown are ignored, not
     * counted as misses.
     */
    private static void completeBroomMeter(ServerPlayer player, CandidateRuntime candidate) {
        // Presses inside the cooldown leave nextMeterInputAt unchanged, so holding SPACE cannot
        // spam attempts.
        if (candidate.now() < candidate.nextMeterInputAt) {
            return;
        }
        candidate.nextMeterInputAt = candidate.now() + 7L;
        // Correct when the line is within half the green width of the middle. Example: width 0.29
        // accepts positions from 0.355 to 0.645.
        boolean correct = Math.abs(broomMeterPosition(candidate) - 0.5F) <= broomGreenWidth(candidate) * 0.5F;
        if (correct) {
            candidate.broomMeterHits++;
            player.displayClientMessage(Component.literal("Perfect balance! "
                    + candidate.broomMeterHits + "/" + BROOM_METER_STEPS).withStyle(ChatFormatting.GREEN), true);
            if (candidate.broomMeterHits >= BROOM_METER_STEPS) {
                finishStage(player, candidate, true, "You mastered both broom control tests.");
            }
        } else {
            candidate.broomMisses++;
            player.displayClientMessage(Component.literal("Outside the green zone! "
                    + candidate.broomMisses + "/3").withStyle(ChatFormatting.RED), true);
            if (candidate.broomMisses >= 3) {
                finishStage(player, candidate, false, "You lost balance on the broom.");
            }
        }
    }

    /**
     * Triangle wave from 0 up to 1 and back over two periods. The period grows with ease and
     * shrinks 0.6 ticks per success, down to 13. Example: ease 0.5 and no hits give a period of
     * 24, so the line crosses once every 24 ticks and repeats every 48.
     */
    private static float broomMeterPosition(CandidateRuntime candidate) {
        float period = Math.max(13.0F, 18.0F + candidate.broomEase * 12.0F - candidate.broomMeterHits * 0.6F);
        float phase = ((candidate.now() - candidate.broomMeterStartedAt) % (long) (period * 2.0F)) / period;
        return phase <= 1.0F ? phase : 2.0F - phase;
    }

    /**
     * Green zone width as a fraction of the meter, narrowing by 0.018 per success and clamped to
     * 0.11 to 0.38. Example: ease 0.5 and two hits give 0.20 + 0.09 - 0.036 = 0.254.
     */
    private static float broomGreenWidth(CandidateRuntime candidate) {
        return Mth.clamp(0.20F + candidate.broomEase * 0.18F - candidate.broomMeterHits * 0.018F, 0.11F, 0.38F);
    }

    /**
     * The candidate stands in their own lane 24 blocks from a single target, so power tests can
     * run side by side without the arena queue.
     */
    private static void beginPowerTest(ServerPlayer player, CandidateRuntime candidate) {
        candidate.resetForStage(STAGE_POWER);
        candidate.stageEndsAt = candidate.now() + POWER_TEST_TICKS;
        Vec3 playerPosition = candidate.localPosition(laneX(candidate.lane), 2.0, 48.5);
        Vec3 targetPosition = candidate.localPosition(laneX(candidate.lane), 3.2, 72.5);
        teleport(player, playerPosition, facingYaw(playerPosition, targetPosition), 0.0F);
        fillVitals(player, true);

        // spawnTarget also registers the target in candidate.targets, so cleanupStage removes it
        // when the test ends.
        EntranceExamTargetEntity target = spawnTarget(candidate, player, targetPosition, ENTITY_KIND_POWER,
                Component.literal("MAGICAL POWER TARGET").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        if (target == null) {
            finishStage(player, candidate, false, "The magical power target could not be prepared.");
            return;
        }
        player.displayClientMessage(Component.literal("TEST 2 - MAGICAL ABILITY")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), false);
        player.displayClientMessage(Component.literal(
                "Hit the target as many times as you want for 30 seconds. Only your strongest single spell hit counts."), false);
    }

    /**
     * The test passes when any scoring hit was recorded before time ran out; the strength of the
     * hit is only used later in the score.
     */
    private static void tickPowerTest(ServerPlayer player, CandidateRuntime candidate) {
        if (candidate.now() >= candidate.stageEndsAt) {
            finishStage(player, candidate, candidate.powerDamage > 0.0F,
                    candidate.powerDamage > 0.0F
                            ? String.format(Locale.ROOT, "Strongest spell: %.1f damage.", candidate.powerDamage)
                            : "You did not hit the power target in time.");
            return;
        }
        long remaining = candidate.stageEndsAt - candidate.now();
        updateExamUi(player, Component.literal(String.format(Locale.ROOT,
                "Magical Power - best %.1f - %s", candidate.powerDamage, formatTime(remaining))),
                (float) Mth.clamp(remaining / (double) POWER_TEST_TICKS, 0.0D, 1.0D), BossEvent.BossBarColor.RED);
    }

    /**
     * Control uses the arena centre line rather than the candidate's lane, which is why it only
     * starts through the arena queue.
     */
    private static void beginControlTest(ServerPlayer player, CandidateRuntime candidate) {
        candidate.resetForStage(STAGE_CONTROL);
        candidate.stageEndsAt = candidate.now() + CONTROL_TEST_TICKS;
        double laneX = 60.5;
        Vec3 playerPosition = candidate.localPosition(laneX, 2.0, 48.5);
        Vec3 lookAt = candidate.localPosition(laneX, 8.0, 72.5);
        teleport(player, playerPosition, facingYaw(playerPosition, lookAt), -10.0F);
        fillVitals(player, true);
        spawnControlPhase(player, candidate, 1);
        // Checks that all three phase-1 targets spawned, because spawnTarget returns null on
        // failure without failing the test itself.
        if (candidate.targets.size() != CONTROL_TARGETS_PER_PHASE) {
            finishStage(player, candidate, false, "The aerial targets could not be prepared.");
            return;
        }
        player.displayClientMessage(Component.literal("TEST 3 - MAGICAL ABILITY CONTROL")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), false);
        player.displayClientMessage(Component.literal(
                "Stage 1: three stationary targets. Stage 2: three targets that fly around."), false);
    }

    /**
     * Spawns one phase of three targets at fixed template positions and records each anchor, which
     * tickControlTest uses to move phase-2 targets around.
     */
    private static void spawnControlPhase(ServerPlayer player, CandidateRuntime candidate, int phase) {
        candidate.controlPhase = phase;
        candidate.controlPhaseStartedAt = candidate.now();
        double x = 60.5;
        Vec3[] positions = phase == 1
                ? new Vec3[] {
                candidate.localPosition(x - 5.0, 6.0, 69.5),
                candidate.localPosition(x + 5.0, 9.0, 73.5),
                candidate.localPosition(x, 12.0, 77.5)
        }
                : new Vec3[] {
                candidate.localPosition(x - 6.0, 7.0, 70.5),
                candidate.localPosition(x + 6.0, 10.0, 74.5),
                candidate.localPosition(x, 13.0, 79.0)
        };
        for (int i = 0; i < positions.length; i++) {
            EntranceExamTargetEntity target = spawnTarget(candidate, player, positions[i], ENTITY_KIND_CONTROL,
                    Component.literal((phase == 1 ? "STATIONARY" : "MOVING")
                            + " CONTROL TARGET " + (i + 1)).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
            // Only spawned targets get an anchor; a missing phase-2 target leaves the test unable
            // to reach six hits before the time limit.
            if (target != null) {
                candidate.targetAnchors.put(target.getUUID(), positions[i]);
            }
        }
        if (phase == 2) {
            player.displayClientMessage(Component.literal("Stage 2 - the targets are moving now!")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), false);
        }
    }

    /**
     * Fails on timeout with the number of targets left, and in phase 2 moves each remaining target
     * along a looping path around its anchor.
     */
    private static void tickControlTest(ServerPlayer player, CandidateRuntime candidate) {
        if (candidate.now() >= candidate.stageEndsAt) {
            finishStage(player, candidate, false,
                    "Time ran out with " + (CONTROL_TARGET_COUNT - candidate.controlHits) + " target(s) remaining.");
            return;
        }
        // Positions come straight from elapsed time rather than from velocity, so a target can
        // never drift: it stays within 2.6 blocks of its anchor on x, 0.85 on y and 1.4 on z.
        if (candidate.controlPhase == 2) {
            int index = 0;
            for (UUID uuid : new ArrayList<>(candidate.targets)) {
                Entity target = candidate.entity(uuid);
                Vec3 anchor = candidate.targetAnchors.get(uuid);
                if (target != null && anchor != null) {
                    // At 0.055 radians per tick the x swing repeats about every 114 ticks; the 2.1
                    // offset per index keeps the targets out of step with each other.
                    double time = (candidate.now() - candidate.controlPhaseStartedAt) * 0.055D + index * 2.1D;
                    target.setPos(
                            anchor.x + Math.sin(time) * 2.6D,
                            anchor.y + Math.sin(time * 0.73D) * 0.85D,
                            anchor.z + Math.cos(time * 0.61D) * 1.4D);
                }
                index++;
            }
        }
        long remaining = candidate.stageEndsAt - candidate.now();
        updateExamUi(player, Component.literal("Control Stage " + candidate.controlPhase
                        + "/2 - Targets " + candidate.controlHits + "/" + CONTROL_TARGET_COUNT
                        + " - " + formatTime(remaining)),
                (float) Mth.clamp(remaining / (double) CONTROL_TEST_TICKS, 0.0D, 1.0D),
                BossEvent.BossBarColor.BLUE);
    }

    /**
     * Places the candidate and a Magic Knight 17 blocks apart on the centre line, freezes the
     * knight for the countdown and marks it as this candidate's duel opponent.
     */
    private static void beginDuelTest(ServerPlayer player, CandidateRuntime candidate) {
        candidate.resetForStage(STAGE_DUEL);
        candidate.duelStartsAt = candidate.now() + DUEL_COUNTDOWN_TICKS;
        candidate.stageEndsAt = candidate.duelStartsAt + DUEL_TEST_TICKS;
        double laneX = 60.5;
        Vec3 playerPosition = candidate.localPosition(laneX, 2.0, 49.5);
        Vec3 knightPosition = candidate.localPosition(laneX, 2.0, 66.5);
        teleport(player, playerPosition, facingYaw(playerPosition, knightPosition), 0.0F);
        fillVitals(player, true);

        // The opponent tier is rolled as 1 or 2.
        int tier = 1 + player.getRandom().nextInt(2);
        MagicKnightEntity knight = CloverBanditServerHandler.spawnEntranceExamMagicKnight(
                player.serverLevel(), BlockPos.containing(knightPosition), tier);
        if (knight == null) {
            finishStage(player, candidate, false, "The duel opponent could not be prepared.");
            return;
        }
        knight.moveTo(knightPosition.x, knightPosition.y, knightPosition.z,
                facingYaw(knightPosition, playerPosition), 0.0F);
        knight.getPersistentData().putUUID(EXAM_ENTITY_OWNER_KEY, player.getUUID());
        knight.getPersistentData().putString(EXAM_ENTITY_KIND_KEY, ENTITY_KIND_DUEL);
        // AI stays off until tickDuelTest ends the countdown, so the knight cannot act before the
        // fight starts.
        knight.setNoAi(true);
        candidate.duelKnightUuid = knight.getUUID();
        candidate.duelPlayerPosition = playerPosition;
        candidate.lastDuelCountdown = -1;

        // Title timing of 2 ticks fade-in, 16 ticks stay and 2 ticks fade-out fits the one-second
        // countdown numbers.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(2, 16, 2));
        player.displayClientMessage(Component.literal("TEST 4 - COMBAT")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        player.displayClientMessage(Component.literal(
                "You are in line of sight. Movement is locked for a 3-second countdown, then the duel begins."), false);
        player.displayClientMessage(Component.literal(
                "Defeat the Tier " + tier + " Magic Knight. Your health, mana and hunger are full."), false);
        player.displayClientMessage(Component.literal(
                "A lethal hit will end the duel without killing you."), false);
    }

    /**
     * Fails the duel if the knight is gone, time runs out or the candidate strays too far;
     * otherwise it runs the countdown and then keeps the knight targeting its candidate.
     */
    private static void tickDuelTest(ServerPlayer player, CandidateRuntime candidate) {
        Entity entity = candidate.entity(candidate.duelKnightUuid);
        if (!(entity instanceof MagicKnightEntity knight) || knight.isRemoved()) {
            finishStage(player, candidate, false, "The duel opponent disappeared, so the challenge was stopped.");
            return;
        }
        if (candidate.now() >= candidate.stageEndsAt) {
            finishStage(player, candidate, false, "The duel time limit expired.");
            return;
        }

        // During the countdown the candidate is teleported back every tick, which locks movement,
        // and the knight is kept frozen with no target.
        if (candidate.now() < candidate.duelStartsAt) {
            teleport(player, candidate.duelPlayerPosition,
                    facingYaw(candidate.duelPlayerPosition, knight.position()), 0.0F);
            knight.setNoAi(true);
            knight.setTarget(null);
            // Rounds the remaining ticks up to whole seconds, at least 1. Example: 60 ticks left
            // shows 3, 41 shows 3 and 40 shows 2; a title is sent only when the number changes.
            int seconds = Math.max(1, (int) ((candidate.duelStartsAt - candidate.now() + 19L) / 20L));
            if (seconds != candidate.lastDuelCountdown) {
                candidate.lastDuelCountdown = seconds;
                player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(Integer.toString(seconds))
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
            }
            updateExamUi(player, Component.literal("Duel begins in " + seconds),
                    (float) ((candidate.duelStartsAt - candidate.now()) / (double) DUEL_COUNTDOWN_TICKS),
                    BossEvent.BossBarColor.YELLOW);
            return;
        }

        // The first tick after the countdown switches AI on and shows the fight title; AI being
        // off marks that this has not happened yet.
        if (knight.isNoAi()) {
            knight.setNoAi(false);
            knight.setTarget(player);
            knight.setLastHurtByMob(player);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(1, 14, 4));
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.literal("FIGHT!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
        }
        // The distance is compared squared: more than 45 blocks, or 2025 squared, ends the duel as
        // a loss.
        if (player.distanceToSqr(knight) > 45.0D * 45.0D) {
            finishStage(player, candidate, false, "You moved too far away from the duel.");
            return;
        }
        knight.setTarget(player);
        long remaining = candidate.stageEndsAt - candidate.now();
        updateExamUi(player, Component.literal("Duel - Knight "
                        + Mth.ceil(knight.getHealth()) + "/" + Mth.ceil(knight.getMaxHealth())
                        + " HP - " + formatTime(remaining)),
                (float) Mth.clamp(remaining / (double) DUEL_TEST_TICKS, 0.0D, 1.0D),
                BossEvent.BossBarColor.RED);
    }

    /**
     * Spawns a frozen, silent, gravity-free named target facing the owner and tags it with owner
     * and kind; returns null if the entity type cannot be created.
     */
    private static EntranceExamTargetEntity spawnTarget(CandidateRuntime candidate, ServerPlayer owner,
                                                        Vec3 position, String kind, Component name) {
        EntranceExamTargetEntity target = IxnetixModEntities.ENTRANCE_EXAM_TARGET.get()
                .create(candidate.context.level);
        if (target == null) {
            return null;
        }
        target.moveTo(position.x, position.y, position.z,
                facingYaw(position, owner.position()), 0.0F);
        target.setNoAi(true);
        target.setNoGravity(true);
        target.setSilent(true);
        target.setPersistenceRequired();
        target.setGlowingTag(false);
        target.setCustomName(name);
        target.setCustomNameVisible(true);
        target.setHealth(target.getMaxHealth());
        target.getPersistentData().putUUID(EXAM_ENTITY_OWNER_KEY, owner.getUUID());
        target.getPersistentData().putString(EXAM_ENTITY_KIND_KEY, kind);
        candidate.context.level.addFreshEntity(target);
        // Every spawned target, power ones included, is tracked here so cleanupStage can discard
        // it.
        candidate.targets.add(target.getUUID());
        return target;
    }

    /**
     * Ends the current test once, records the result, removes the test's entities and schedules
     * the next test 60 ticks later; the resolving flag is what ticks and damage handlers check to
     * stop scoring.
     */
    private static void finishStage(ServerPlayer player, CandidateRuntime candidate,
                                    boolean passed, String message) {
        // Makes repeated calls harmless, such as a lethal duel hit followed by the death event in
        // the same fight.
        if (candidate.resolving) {
            return;
        }
        candidate.resolving = true;
        if (passed) {
            candidate.passedTests++;
        }
        if (candidate.stage == STAGE_DUEL) {
            candidate.duelPassed = passed;
            fillVitals(player, true);
        }
        player.displayClientMessage(Component.literal((passed ? "TEST PASSED - " : "TEST FAILED - ") + message)
                .withStyle(passed ? ChatFormatting.GREEN : ChatFormatting.RED, ChatFormatting.BOLD), false);
        updateExamUi(player, Component.literal(passed ? "Test passed" : "Test failed"), 0.0F,
                passed ? BossEvent.BossBarColor.GREEN : BossEvent.BossBarColor.RED);
        cleanupStage(player, candidate);
        // The permanent broom is granted after the broom test whether it was passed or failed;
        // only Anti-Magic candidates are skipped.
        if (candidate.stage == STAGE_BROOM && !candidate.antiMagic) {
            grantPermanentBroom(player);
        }
        // Control and duel hold the shared arena, so finishing either frees it for the next queued
        // candidate.
        if (candidate.stage >= STAGE_CONTROL) {
            releaseArena(player.getUUID(), candidate);
        }
        candidate.nextStageAt = candidate.now() + STAGE_TRANSITION_TICKS;
    }

    /**
     * Moves on after the transition pause. The power test starts at once in the candidate's lane,
     * control and duel go through the arena queue, and after the duel the exam is completed.
     */
    private static void beginNextStage(ServerPlayer player, CandidateRuntime candidate) {
        int next = candidate.stage + 1;
        if (next > STAGE_DUEL) {
            completeExam(player, candidate);
            return;
        }
        player.getPersistentData().putInt(EXAM_STAGE_KEY, next);
        switch (next) {
            case STAGE_POWER -> beginPowerTest(player, candidate);
            case STAGE_CONTROL, STAGE_DUEL -> enqueueForArena(player, candidate, next);
            default -> abortExam(player, candidate, "The Entrance Exam could not continue.");
        }
    }

    /**
     * Saves the results to player data, marks the story quest ready and clears the registration,
     * then scores the run and either sends a squad offer or invites a retry.
     */
    private static void completeExam(ServerPlayer player, CandidateRuntime candidate) {
        cleanupStage(player, candidate);
        ACTIVE_CANDIDATES.remove(player.getUUID());
        releaseArena(player.getUUID(), candidate);

        CompoundTag data = player.getPersistentData();
        data.putInt(EXAM_LAST_PASSES_KEY, candidate.passedTests);
        data.putFloat(EXAM_POWER_DAMAGE_KEY, candidate.powerDamage);
        data.putInt(EXAM_BROOM_SCORE_KEY, candidate.broomHits);
        data.putInt(EXAM_CONTROL_SCORE_KEY, candidate.controlHits);
        data.putBoolean("ixnetix_entrance_exam_completed", true);
        CloverQuestData.markReady(player, 1);
        clearRegistration(player);
        fillVitals(player, true);

        // A four-leaf grimoire adds 12 points to the score and makes every squad eligible.
        boolean emperorGrimoire = CloverGrimoireSlotHandler.hasFourLeafGrimoire(player);
        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        String magicId = magicType < 0 ? "none" : CloverMagicData.magicId(magicType);
        int score = calculateScore(candidate, emperorGrimoire);
        int eligibleMask = squadEligibility(player, score, emperorGrimoire, magicId);
        // Passing means at least one squad will take the candidate, not reaching a fixed score.
        // Because Anti-Magic always sets its squad bit, an Anti-Magic user always passes.
        boolean passed = eligibleMask != 0;

        player.displayClientMessage(Component.literal("ENTRANCE EXAM "
                        + (passed ? "PASSED" : "FAILED") + " - " + score + "/100")
                .withStyle(passed ? ChatFormatting.GREEN : ChatFormatting.RED, ChatFormatting.BOLD), false);
        player.displayClientMessage(Component.literal(String.format(Locale.ROOT,
                        "Broom keys %d/5 + balance %d/5 | Power %.1f | Control %d/6 | Combat %s",
                        candidate.broomHits, candidate.broomMeterHits, candidate.powerDamage,
                        candidate.controlHits, candidate.duelPassed ? "passed" : "failed")),
                false);
        if (passed) {
            data.putBoolean("ixnetix_entrance_exam_passed", true);
            CloverSocialServer.notifyTitleUnlocked(player, "Junior Magic Knight 5th Class");
            String magicName = magicType < 0 ? "No active magic" : CloverMagicData.magicName(magicType) + " Magic";
            // The offer is kept only in memory until handleSquadChoice accepts a valid index; the
            // client gets the eligibility mask and squad sizes to draw its choices.
            PENDING_SQUAD_CHOICES.put(player.getUUID(), new PendingSquadChoice(candidate.context, score, eligibleMask));
            int[] memberCounts = CloverSquadData.get(player.server).canonicalMemberCounts();
            PacketDistributor.sendToPlayer(player, new CloverEntranceExamSquadPayload(
                    score, eligibleMask, memberCounts, emperorGrimoire, magicName));
            player.displayClientMessage(Component.literal(
                    "The captains have made their offers. Choose your squad.").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        } else {
            player.displayClientMessage(Component.literal(
                    "You may register for the next exam and try again."), false);
        }
        CloverPlayerPersistentData.save(player);
    }

    /**
     * Ends a run early without saving any results: it removes the candidate, frees the arena,
     * clears the registration and restores vitals.
     */
    private static void abortExam(ServerPlayer player, CandidateRuntime candidate, String reason) {
        cleanupStage(player, candidate);
        ACTIVE_CANDIDATES.remove(player.getUUID());
        releaseArena(player.getUUID(), candidate);
        clearRegistration(player);
        fillVitals(player, true);
        player.displayClientMessage(Component.literal(reason).withStyle(ChatFormatting.RED), false);
    }

    /**
     * Dismounts the player, discards every exam entity the candidate tracked and sends payload
     * kind 0 to clear the client overlay; the boss bar is left for the caller.
     */
    private static void cleanupStage(ServerPlayer player, CandidateRuntime candidate) {
        player.stopRiding();
        discard(candidate, candidate.broomUuid);
        discard(candidate, candidate.duelKnightUuid);
        for (UUID target : new ArrayList<>(candidate.targets)) {
            discard(candidate, target);
        }
        candidate.targets.clear();
        candidate.targetAnchors.clear();
        candidate.broomUuid = null;
        candidate.duelKnightUuid = null;
        sendExamUi(player, new CloverEntranceExamUiPayload(0, "", "",
                0.0F, 0.0F, 0, 0));
    }

    /**
     * Broom is worth up to 25 (10 keys, 15 balance), power 25 at 80 damage or more, control 25 and
     * the duel 25, plus 12 for a four-leaf grimoire, capped at 100. Example: 5 keys, 3 balance, 40
     * damage, 4 targets and a duel win give 19 + 13 + 17 + 25 = 74.
     */
    private static int calculateScore(CandidateRuntime candidate, boolean emperorGrimoire) {
        int broom = Math.round(candidate.broomHits / (float) BROOM_KEY_PROMPTS * 10.0F
                + candidate.broomMeterHits / (float) BROOM_METER_STEPS * 15.0F);
        int power = Math.round(Mth.clamp(candidate.powerDamage / 80.0F, 0.0F, 1.0F) * 25.0F);
        int control = Math.round(candidate.controlHits / (float) CONTROL_TARGET_COUNT * 25.0F);
        int duel = candidate.duelPassed ? 25 : 0;
        int calculated = broom + power + control + duel + (emperorGrimoire ? 12 : 0);
        return Mth.clamp(calculated, 0, 100);
    }

    /**
     * Builds a bitmask with one bit per squad index whose threshold the score meets. Thresholds
     * start from fixed values and are lowered by magic type, status, reputation and maximum mana
     * before the comparison.
     */
    private static int squadEligibility(ServerPlayer player, int score, boolean emperorGrimoire, String magicId) {
        if (emperorGrimoire) {
            return (1 << CloverSquadData.CANONICAL_SQUADS.length) - 1;
        }

        // Index i of this array belongs to bit i of the mask and to the same index in
        // CloverSquadData.CANONICAL_SQUADS. Example: a score of 80 with no reductions meets
        // thresholds 70, 66, 78, 72 and 75, giving bits 2, 5, 6, 7 and 8, a mask of 484.
        int[] thresholds = {90, 88, 70, 82, 85, 66, 78, 72, 75};
        if (magicId.startsWith("fire_") || "spirit_fire".equals(magicId)) thresholds[4] -= 5;
        if ("wind_yuno".equals(magicId) || "spirit_wind".equals(magicId)
                || "world_tree".equals(magicId) || "light".equals(magicId)) thresholds[0] -= 5;
        if ("mercury".equals(magicId) || "light".equals(magicId)) thresholds[1] -= 4;
        if ("anti_magic".equals(magicId) || "dark".equals(magicId) || "mirror".equals(magicId)
                || "thread".equals(magicId) || "transmutation".equals(magicId) || "poison".equals(magicId)) thresholds[2] -= 5;
        if ("water_noelle".equals(magicId) || "water_leviathan".equals(magicId)
                || "mercury".equals(magicId)) thresholds[3] -= 4;
        if ("slash".equals(magicId) || "beast".equals(magicId)) thresholds[5] -= 4;
        if ("dream".equals(magicId) || "cotton".equals(magicId)
                || "paint".equals(magicId) || "food".equals(magicId)) thresholds[6] -= 5;
        if ("spatial".equals(magicId) || "mirror".equals(magicId) || "poison".equals(magicId)) thresholds[7] -= 4;
        if ("time_julius".equals(magicId) || "spatial".equals(magicId)
                || "paint".equals(magicId)) thresholds[8] -= 5;

        // Status reductions only apply for values 1 and 2; humanStatus returns -1 for other races,
        // which lowers nothing.
        int status = humanStatus(player);
        if (status == 2) {
            thresholds[0] -= 4;
            thresholds[1] -= 9;
            thresholds[3] -= 3;
        } else if (status == 1) {
            thresholds[0] -= 2;
            thresholds[1] -= 6;
            thresholds[3] -= 1;
        }
        if (CloverProgressionData.reputation(player) >= 100) {
            thresholds[0] -= 3;
            thresholds[1] -= 3;
            thresholds[3] -= 2;
        }
        if (CloverProgressionData.maxMana(player) >= 180) {
            thresholds[0] -= 2;
            thresholds[6] -= 2;
            thresholds[8] -= 2;
        }

        int mask = 0;
        for (int index = 0; index < thresholds.length; index++) {
            if (score >= thresholds[index]) {
                mask |= 1 << index;
            }
        }
        // Any score above 65 guarantees bit 5, matching the promise made at the start of the exam,
        // even if that squad's adjusted threshold is higher.
        if (score > 65) {
            mask |= 1 << 5;
        }
        // Anti-Magic is always eligible for squad 2, whatever the score.
        if ("anti_magic".equals(magicId)) {
            mask |= 1 << 2;
        }
        return mask;
    }

    /**
     * Returns the class value for race code 0, the hybrid class value for race code 4 when its
     * hybrid pair contains race 0, and -1 otherwise.
     */
    private static int humanStatus(ServerPlayer player) {
        int race = CloverProgressionData.race(player);
        if (race == 0) {
            return CloverProgressionData.humanClass(player);
        }
        if (race == 4 && CloverRaceData.hybridContains(
                CloverProgressionData.hybridRaceOne(player),
                CloverProgressionData.hybridRaceTwo(player), 0)) {
            return CloverProgressionData.hybridHumanClass(player);
        }
        return -1;
    }

    /**
     * Null UUIDs and entities no longer in the level are skipped.
     */
    private static void discard(CandidateRuntime candidate, UUID uuid) {
        Entity entity = candidate.entity(uuid);
        if (entity != null) {
            entity.discard();
        }
    }

    /**
     * Removes the registration keys and the boss bar but keeps the results and the broom-granted
     * flag, so a later exam cannot grant a second broom.
     */
    private static void clearRegistration(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.remove(EXAM_ACTIVE_KEY);
        data.remove(EXAM_START_TICK_KEY);
        data.remove(EXAM_STAGE_KEY);
        data.remove(EXAM_SIGNUP_TICK_KEY);
        removeExamUi(player);
        CloverPlayerPersistentData.save(player);
    }

    /**
     * Puts the candidate into the arena queue for the given stage. If advanceArena does not start
     * them straight away, the waiting view is shown on the same tick.
     */
    private static void enqueueForArena(ServerPlayer player, CandidateRuntime candidate, int stage) {
        candidate.stage = stage;
        candidate.resolving = false;
        candidate.waitingForArena = true;
        // Arenas are created on demand, and releaseArena removes them once they are idle and
        // empty.
        ArenaRuntime arena = ARENAS.computeIfAbsent(candidate.context.arenaKey(), ignored -> new ArenaRuntime());
        if (!arena.queue.contains(player.getUUID())) {
            arena.queue.addLast(player.getUUID());
        }
        advanceArena(candidate.context);
        if (candidate.waitingForArena) {
            tickArenaWaiting(player, candidate);
        }
    }

    /**
     * Starts the next queued candidate when the arena is free. The round is the lowest stage of
     * any candidate in the same structure, so nobody enters while someone is still in the broom or
     * power test, and no duel starts while anyone is still in control.
     */
    private static void advanceArena(StructureContext context) {
        ArenaRuntime arena = ARENAS.get(context.arenaKey());
        if (arena == null || arena.active != null) {
            return;
        }
        // Example: candidate A queued for the duel and candidate B between tests at stage 3 give
        // round 3, so A waits until B has moved on to the duel queue as well.
        int round = STAGE_DUEL;
        for (CandidateRuntime active : ACTIVE_CANDIDATES.values()) {
            if (active.context.sameStructure(context)) {
                round = Math.min(round, active.stage);
            }
        }
        if (round < STAGE_CONTROL) {
            return;
        }
        // Walks a copy of the queue so stale entries can be removed during the loop; candidates no
        // longer active or no longer online are dropped.
        for (UUID uuid : new ArrayList<>(arena.queue)) {
            CandidateRuntime candidate = ACTIVE_CANDIDATES.get(uuid);
            ServerPlayer player = context.level.getServer().getPlayerList().getPlayer(uuid);
            if (candidate == null || player == null) {
                arena.queue.remove(uuid);
                continue;
            }
            // Candidates queued for a later round keep their place and are skipped.
            if (candidate.stage != round) {
                continue;
            }
            arena.queue.remove(uuid);
            arena.active = uuid;
            candidate.waitingForArena = false;
            if (round == STAGE_CONTROL) {
                beginControlTest(player, candidate);
            } else {
                beginDuelTest(player, candidate);
            }
            announceTurn(context, player.getName().getString());
            return;
        }
    }

    /**
     * Keeps the candidate inside a box between template points (22, 1, 10) and (100, 10, 24).
     * Anyone outside is moved to their lane's slot facing the centre, and a player in another
     * level is first brought back into the arena's level.
     */
    private static void confineToWaitingArea(ServerPlayer player, CandidateRuntime candidate) {
        Vec3 lower = candidate.localPosition(22.0, 1.0, 10.0);
        Vec3 upper = candidate.localPosition(100.0, 10.0, 24.0);
        AABB waitingArea = new AABB(lower, upper);
        if (player.serverLevel() == candidate.context.level && waitingArea.contains(player.position())) {
            return;
        }
        // Slots are 3 blocks apart: lane 0 at x 48.5 and lane 8 at x 72.5.
        Vec3 target = candidate.localPosition(48.5 + candidate.lane * 3.0, 2.0, 20.5);
        float yaw = facingYaw(target, candidate.localPosition(60.5, 2.0, 60.5));
        if (player.serverLevel() != candidate.context.level) {
            player.teleportTo(candidate.context.level, target.x, target.y, target.z, yaw, 0.0F);
        }
        teleport(player, target, yaw, 0.0F);
    }

    /**
     * Advances the queue, then, if still waiting, shows whose turn it is and the candidate's
     * place.
     */
    private static void tickArenaWaiting(ServerPlayer player, CandidateRuntime candidate) {
        confineToWaitingArea(player, candidate);
        advanceArena(candidate.context);
        if (!candidate.waitingForArena) {
            return;
        }
        ArenaRuntime arena = ARENAS.get(candidate.context.arenaKey());
        if (arena == null) {
            return;
        }
        String title = candidate.stage == STAGE_CONTROL ? "Target training" : "Duels";
        ServerPlayer active = arena.active == null ? null
                : player.server.getPlayerList().getPlayer(arena.active);
        String current = active == null ? "Waiting for everyone to finish the previous round"
                : active.getName().getString() + "'s turn";
        // The place counts only candidates ahead in the queue who are waiting for the same stage,
        // starting at 1; the total sent is the whole queue size.
        int place = 1;
        for (UUID member : arena.queue) {
            if (member.equals(player.getUUID())) {
                break;
            }
            CandidateRuntime other = ACTIVE_CANDIDATES.get(member);
            if (other != null && other.stage == candidate.stage) {
                place++;
            }
        }
        updateExamUi(player, Component.literal(title + " - " + current + " - queue position " + place),
                1.0F, BossEvent.BossBarColor.YELLOW);
        sendExamUi(player, new CloverEntranceExamUiPayload(4,
                title + " - " + current, "Stay inside the exam waiting area", 0.0F, 0.0F,
                place, arena.queue.size()));
    }

    /**
     * Takes the candidate out of the queue and the active slot, tries to start the next candidate,
     * and drops the arena entry if nothing is left.
     */
    private static void releaseArena(UUID playerUuid, CandidateRuntime candidate) {
        if (candidate == null) {
            return;
        }
        ArenaKey key = candidate.context.arenaKey();
        ArenaRuntime arena = ARENAS.get(key);
        if (arena == null) {
            return;
        }
        arena.queue.remove(playerUuid);
        if (playerUuid.equals(arena.active)) {
            arena.active = null;
        }
        advanceArena(candidate.context);
        // Checked after advanceArena, so an arena that just started someone else stays in the map.
        if (arena.active == null && arena.queue.isEmpty()) {
            ARENAS.remove(key);
        }
    }

    /**
     * Every candidate at the same structure hears the announcement, whether queued or not.
     */
    private static void announceTurn(StructureContext context, String name) {
        for (Map.Entry<UUID, CandidateRuntime> entry : ACTIVE_CANDIDATES.entrySet()) {
            if (!entry.getValue().context.sameStructure(context)) {
                continue;
            }
            ServerPlayer player = context.level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                player.displayClientMessage(Component.literal(name + "'s turn")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
            }
        }
    }

    /**
     * Accepts a squad pick only if it is in range and set in the offered mask; otherwise it does
     * nothing and the offer stays open.
     */
    public static void handleSquadChoice(ServerPlayer player, int squadIndex) {
        PendingSquadChoice pending = PENDING_SQUAD_CHOICES.get(player.getUUID());
        if (pending == null
                || squadIndex < 0
                || squadIndex >= CloverSquadData.CANONICAL_SQUADS.length
                || (pending.eligibleMask & (1 << squadIndex)) == 0) {
            return;
        }

        // When assignment fails the offer is kept, so the player can try again.
        if (!CloverSquadData.get(player.server).assignCanonicalSquad(player, squadIndex)) {
            player.displayClientMessage(Component.literal("Your squad assignment could not be saved.")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }
        PENDING_SQUAD_CHOICES.remove(player.getUUID());
        CloverQuestData.markReady(player, 1);
        CloverProgressionServerHandler.sync(player);
        CloverSquadServerHandler.sync(player);
        CloverPlayerPersistentData.save(player);
        player.displayClientMessage(Component.literal("WELCOME TO THE "
                        + CloverSquadData.CANONICAL_SQUADS[squadIndex].toUpperCase())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        player.displayClientMessage(Component.literal(
                "Your Entrance Exam story quest is ready to claim."), false);
        launchFinale(pending.context, player.getUUID());
    }

    /**
     * Twelve waves, each 8 ticks after the last, so the show covers ticks 0 to 88 after the
     * choice.
     */
    private static void launchFinale(StructureContext context, UUID graduateUuid) {
        for (int wave = 0; wave < 12; wave++) {
            int launchDelay = wave * 8;
            final int finalWave = wave;
            IxnetixMod.queueServerWork(launchDelay, () -> spawnFireworkWave(context, graduateUuid, finalWave));
        }
    }

    /**
     * Launches eight rockets in a ring around the arena centre plus a burst of end-rod particles;
     * does nothing if the level has no server.
     */
    private static void spawnFireworkWave(StructureContext context, UUID graduateUuid, int wave) {
        MinecraftServer server = context.level.getServer();
        if (server == null) {
            return;
        }
        Vec3 center = context.local(CENTER_IRON_LOCAL_POSITION);
        // Seeded from the graduate's UUID and the wave number, so each wave's spread is the same
        // every time for that graduate.
        Random random = new Random(2970403087L + graduateUuid.getLeastSignificantBits() + wave * 971L);
        int[][] palettes = {
                {0xFFD447, 0xFFF4B0, 0xFFFFFF},
                {0x36C95E, 0x69F3FF, 0xFFFFFF},
                {0xE53B4E, 0xFF8B42, 0xFFE35A},
                {0x7C55FF, 0xE77BFF, 0xFFFFFF},
                {0x2F8BFF, 0x67E8FF, 0xD8F6FF}
        };
        FireworkExplosion.Shape[] shapes = FireworkExplosion.Shape.values();
        for (int index = 0; index < 8; index++) {
            // The rockets are spaced 45 degrees apart, and each wave rotates the ring by 0.31
            // radians.
            double angle = (float) (Math.PI * 2.0D) * (index / 8.0D) + wave * 0.31D;
            // The ring radius steps through 8, 12.2, 16.4 and 20.6 blocks across waves, plus up to
            // 5 random blocks.
            double distance = 8.0D + (wave % 4) * 4.2D + random.nextDouble() * 5.0D;
            Vec3 pos = center.add(Math.cos(angle) * distance, 1.0D + random.nextDouble() * 2.0D,
                    Math.sin(angle) * distance);
            int[] primary = palettes[(wave + index) % palettes.length];
            int[] fade = palettes[(wave + index + 2) % palettes.length];
            FireworkExplosion effect = new FireworkExplosion(
                    shapes[(wave + index) % shapes.length],
                    IntArrayList.wrap(primary),
                    IntArrayList.wrap(fade),
                    (index & 1) == 0,
                    index % 3 == 0);
            ItemStack stack = new ItemStack(Items.FIREWORK_ROCKET);
            // Flight duration cycles through 1, 2 and 3, so rockets in one wave burst at different
            // heights.
            stack.set(DataComponents.FIREWORKS, new Fireworks(1 + ((wave + index) % 3), List.of(effect)));
            FireworkRocketEntity rocket = new FireworkRocketEntity(context.level, pos.x, pos.y, pos.z, stack);
            context.level.addFreshEntity(rocket);
        }
        context.level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 2.0D, center.z,
                18, 8.0D, 2.5D, 8.0D, 0.08D);
    }

    private static void sendExamUi(ServerPlayer player, CloverEntranceExamUiPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Gives at most one permanent broom per player, tracked by a flag in player data; a full
     * inventory drops it at the player's feet instead.
     */
    private static void grantPermanentBroom(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (data.getBoolean(EXAM_BROOM_GRANTED_KEY)) {
            return;
        }
        ItemStack broom = new ItemStack(IxnetixModItems.BROOM_ITEM.get());
        CloverBroomData.roll(broom, 0, new Random(player.getRandom().nextLong()));
        if (!player.getInventory().add(broom)) {
            player.drop(broom, false);
        }
        data.putBoolean(EXAM_BROOM_GRANTED_KEY, true);
        CloverPlayerPersistentData.save(player);
        player.displayClientMessage(Component.literal("The examiner issued you a permanent broom.")
                .withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * Restores health, food and saturation and removes absorption, so no one enters a test with
     * extra protection; mana is refilled when requested.
     */
    private static void fillVitals(ServerPlayer player, boolean magic) {
        player.setHealth(player.getMaxHealth());
        player.setAbsorptionAmount(0.0F);
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20.0F);
        if (magic) {
            CloverMagicServerHandler.fillMana(player);
        }
    }

    /**
     * Resolves who is responsible for damage: a player, a projectile's owner, then the same checks
     * on the direct entity. It falls back to the causing entity's UUID, which is how a duel
     * knight's hits are recognised.
     */
    private static UUID damageOwner(DamageSource source) {
        if (source == null) {
            return null;
        }
        Entity entity = source.getEntity();
        if (entity instanceof Player) {
            return entity.getUUID();
        }
        if (entity instanceof Projectile projectile && projectile.getOwner() != null) {
            return projectile.getOwner().getUUID();
        }
        Entity direct = source.getDirectEntity();
        if (direct instanceof Player) {
            return direct.getUUID();
        }
        if (direct instanceof Projectile projectile && projectile.getOwner() != null) {
            return projectile.getOwner().getUUID();
        }
        // Null when the source has no causing entity and the direct entity is neither a player nor
        // an owned projectile.
        return entity == null ? null : entity.getUUID();
    }

    /**
     * Dismounts first and clears motion and fall distance, so callers that want the player mounted
     * must remount afterwards, as beginBroomTest does.
     */
    private static void teleport(ServerPlayer player, Vec3 position, float yaw, float pitch) {
        player.stopRiding();
        player.connection.teleport(position.x, position.y, position.z, yaw, pitch);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
    }

    /**
     * Converts the horizontal direction into a yaw in degrees, with 0 facing +z. Example: looking
     * from (0, 0, 0) to (0, 0, 10) gives atan2 of 90 degrees minus 90, which is 0.
     */
    private static float facingYaw(Vec3 from, Vec3 to) {
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 57.295776F) - 90.0F;
    }

    /**
     * Lanes are 9 blocks apart starting at x 24.5 in template coordinates.
     */
    private static double laneX(int lane) {
        return 24.5 + lane * 9.0;
    }

    /**
     * Shows the wait until the exam as a bar that empties from signup to start.
     */
    private static void updateSignupUi(ServerPlayer player, long now, long startTick) {
        CompoundTag data = player.getPersistentData();
        long signupTick = data.getLong(EXAM_SIGNUP_TICK_KEY);
        // A missing or inconsistent signup tick is treated as one full interval before the start,
        // so the bar still has a sensible scale.
        if (signupTick <= 0 || signupTick >= startTick) {
            signupTick = Math.max(0L, startTick - CloverEventGameRules.examTicks(player.server));
        }
        long remaining = Math.max(0L, startTick - now);
        long cycle = Math.max(1L, startTick - signupTick);
        updateExamUi(player,
                Component.literal("Entrance Exam starts in " + formatTime(remaining) + " - be inside the arena"),
                (float) Mth.clamp(remaining / (double) cycle, 0.0D, 1.0D),
                BossEvent.BossBarColor.YELLOW);
    }

    /**
     * Keeps one boss bar per player UUID, created on first use and updated in place each call.
     */
    private static void updateExamUi(ServerPlayer player, Component title, float progress, BossEvent.BossBarColor color) {
        ServerBossEvent ui = EXAM_UI.computeIfAbsent(player.getUUID(), uuid -> {
            ServerBossEvent created = new ServerBossEvent(title, color, BossEvent.BossBarOverlay.PROGRESS);
            created.addPlayer(player);
            return created;
        });
        // Re-adds the current player object if the bar was holding a different one, such as the
        // player from before a respawn.
        if (!ui.getPlayers().contains(player)) {
            ui.addPlayer(player);
        }
        ui.setName(title);
        ui.setColor(color);
        ui.setProgress(Mth.clamp(progress, 0.0F, 1.0F));
        ui.setVisible(true);
    }

    /**
     * Removes the bar from the map and detaches it from every viewer, so the next updateExamUi
     * call builds a fresh one.
     */
    private static void removeExamUi(ServerPlayer player) {
        ServerBossEvent ui = EXAM_UI.remove(player.getUUID());
        if (ui != null) {
            ui.removePlayer(player);
            ui.removeAllPlayers();
        }
    }

    /**
     * Rounds up to whole seconds and formats as minutes and seconds. Example: 21 ticks gives (21 +
     * 19) / 20 = 2 seconds, shown as 00:02.
     */
    private static String formatTime(long ticks) {
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Finds the exam structure covering a position, first through the level's structure manager
     * and then through the placed-structure registry; the first pool piece serves as the reference
     * for all position transforms.
     */
    private static StructureContext structureAt(ServerLevel level, BlockPos pos) {
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, ENTRANCE_EXAMS);
        if (!start.isValid()) start = CloverPlacedStructures.at(level, pos, holder -> holder.is(ENTRANCE_EXAMS));
        if (!start.isValid()) {
            return null;
        }
        // Without a pool element piece there is no origin or rotation to work from, so the
        // position is treated as outside any arena.
        PoolElementStructurePiece piece = start.getPieces().stream()
                .filter(PoolElementStructurePiece.class::isInstance)
                .map(PoolElementStructurePiece.class::cast)
                .findFirst()
                .orElse(null);
        return piece == null ? null : new StructureContext(level, start, piece);
    }

    /**
     * Cache of the template's non-air blocks, keyed by packed local position with the block id as
     * value; weak keys drop it with the template, and the wrapper makes access synchronized.
     */
    private static final Map<StructureTemplate, Map<Long, String>> ARENA_ORIGINAL =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * True when the block at a world position lies in an exam arena and still has the same block
     * id as the template at that spot.
     */
    public static boolean isProtectedArenaBlock(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        StructureContext context = structureAt(level, pos);
        if (context == null) {
            return false;
        }
        // The placement transform is inverted to map a world block back to its
        // template-local position.
        Rotation inverseRotation = switch (context.piece.getRotation()) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> context.piece.getRotation();
        };
        // First undoes the rotation around the piece origin, then applies the start's mirror,
        // which is its own inverse; this is the reverse order of StructureContext.local.
        BlockPos localRelative = StructureTemplate.transform(pos.subtract(context.piece.getPosition()),
                Mirror.NONE, inverseRotation, BlockPos.ZERO);
        BlockPos localPos = StructureTemplate.transform(localRelative, CloverPlacedStructures.mirror(context.start),
                Rotation.NONE, BlockPos.ZERO);
        StructureTemplate template = level.getStructureManager().getOrCreate(
                ResourceLocation.parse("ixnetix:entranceexam"));
        // Reads the template's saved NBT once per template: list type 10 is compound tags and 3 is
        // int tags. Each block's palette state is resolved to a block name, and air and structure
        // void are left out.
        Map<Long, String> original = ARENA_ORIGINAL.computeIfAbsent(template, loaded -> {
            CompoundTag saved = loaded.save(new CompoundTag());
            ListTag palette = saved.getList("palette", 10);
            ListTag blocks = saved.getList("blocks", 10);
            HashMap<Long, String> result = new HashMap<>();
            for (int index = 0; index < blocks.size(); index++) {
                CompoundTag block = blocks.getCompound(index);
                ListTag position = block.getList("pos", 3);
                String blockId = palette.getCompound(block.getInt("state")).getString("Name");
                if (!blockId.equals("minecraft:air") && !blockId.equals("minecraft:structure_void")) {
                    result.put(new BlockPos(position.getInt(0), position.getInt(1), position.getInt(2)).asLong(),
                            blockId);
                }
            }
            return result;
        });
        // Positions outside the template give null, which never equals an id, so they are not
        // protected.
        String currentId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
        // Only blocks that still match the original template are protected; placed or
        // replaced blocks are not.
        return currentId.equals(original.get(localPos.asLong()));
    }

    /**
     * Lets structure placement code put an examiner into a newly placed arena without waiting for
     * a player to walk in.
     */
    public static void initializePlaced(ServerLevel level, StructureStart start) {
        PoolElementStructurePiece piece = start.getPieces().stream()
                .filter(PoolElementStructurePiece.class::isInstance)
                .map(PoolElementStructurePiece.class::cast)
                .findFirst()
                .orElse(null);
        if (piece != null) {
            ensureExaminer(new StructureContext(level, start, piece));
        }
    }

    /**
     * Makes sure one examiner stands at its template position facing the arena centre, reusing any
     * examiner already in or next to the structure, and tops up the bird flock around it.
     */
    private static void ensureExaminer(StructureContext context) {
        Vec3 position = context.local(EXAMINER_LOCAL_POSITION);
        Vec3 ironPosition = context.local(CENTER_IRON_LOCAL_POSITION);
        BlockPos blockPos = BlockPos.containing(position);
        // Nothing happens while the examiner's chunk is unloaded, so no entity is added into an
        // unloaded area; the next once-per-second check tries again.
        if (!context.level.hasChunkAt(blockPos)) {
            return;
        }

        // The search box is the structure's bounds widened by 2 blocks, so an examiner standing at
        // the edge is still found instead of duplicated.
        BoundingBox box = context.start.getBoundingBox();
        AABB area = new AABB(box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1.0D, box.maxY() + 1.0D, box.maxZ() + 1.0D).inflate(2.0D);
        EntranceExamMagicKnightEntity knight = context.level.getEntitiesOfClass(
                        EntranceExamMagicKnightEntity.class, area).stream()
                .findFirst()
                .orElse(null);
        boolean created = knight == null;
        if (created) {
            knight = IxnetixModEntities.ENTRANCE_EXAM_MAGIC_KNIGHT.get().create(context.level);
            if (knight == null) {
                return;
            }
        }

        // An existing examiner is also moved back and re-frozen on every call, undoing any
        // displacement.
        float yaw = facingYaw(position, ironPosition);
        knight.moveTo(position.x, position.y, position.z, yaw, 0.0F);
        knight.setYHeadRot(yaw);
        knight.setYBodyRot(yaw);
        knight.setNoAi(true);
        knight.setInvulnerable(true);
        knight.setPersistenceRequired();
        // If a new examiner could not be added to the level, birds are not placed around it.
        if (created && !context.level.addFreshEntity(knight)) {
            return;
        }
        stockExamBirds(context.level, knight, position);
    }

    /**
     * Places a flock of 5-10 anti-birds around the examiner. The flock size is rolled
     * once and stored on the examiner; placement resumes on later calls until complete.
     */
    static void stockExamBirds(ServerLevel level, EntranceExamMagicKnightEntity knight, Vec3 center) {
        // The flock size and the number already placed are stored on the examiner, so they survive
        // with the entity and later calls continue where the last one stopped.
        CompoundTag data = knight.getPersistentData();
        String goalKey = "ixnetix_exam_flock_size";
        String placedKey = "ixnetix_exam_birds_placed";
        // The size is rolled once, from 5 to 10.
        if (!data.contains(goalKey)) {
            data.putInt(goalKey, 5 + level.random.nextInt(6));
        }

        int goal = data.getInt(goalKey);
        int placed = data.getInt(placedKey);
        // Birds are placed in order, and the placed count is saved after each one, so the loop
        // resumes at the first missing slot.
        for (int i = placed; i < goal; i++) {
            boolean spawned = false;
            for (int attempt = 0; attempt < 8 && !spawned; attempt++) {
                // Slot i gets a random angle in its own sector of the circle, spreading the flock
                // evenly; the radius is 3 to 7 blocks and the height 1 to 3 blocks above the
                // examiner.
                double angle = (i + level.random.nextDouble()) * 2.0D * Math.PI / goal;
                double radius = 3.0D + level.random.nextDouble() * 4.0D;
                Vec3 pos = center.add(Math.cos(angle) * radius,
                        1.0D + level.random.nextDouble() * 2.0D,
                        Math.sin(angle) * radius);
                if (!level.hasChunkAt(BlockPos.containing(pos))) {
                    continue;
                }
                AntiBirdEntity bird = IxnetixModEntities.ANTI_BIRD.get().create(level);
                if (bird == null) {
                    return;
                }
                bird.moveTo(pos.x, pos.y, pos.z, (float) Math.toDegrees(angle), 0.0F);
                // A spot is used only if the bird fits without colliding; it is tied to within 18
                // blocks of the examiner and kept from despawning.
                if (level.noCollision(bird)) {
                    bird.restrictTo(BlockPos.containing(center), 18);
                    bird.setPersistenceRequired();
                    spawned = level.addFreshEntity(bird);
                }
            }
            if (!spawned) {
                return; // try again on the next call rather than skipping a number
            }
            // The count is written only after a successful spawn.
            data.putInt(placedKey, i + 1);
        }
    }

    /**
     * Per-candidate progress kept in memory for one exam: the arena and lane, tracked entity
     * UUIDs, stage flags, timers and accumulated scores.
     */
    private static final class CandidateRuntime {
        private final StructureContext context;
        private final int lane;
        private final Set<UUID> targets = new HashSet<>();
        private final Map<UUID, Vec3> targetAnchors = new HashMap<>();
        private int stage;
        private boolean resolving;
        private boolean waitingForArena;
        private long stageEndsAt;
        private long nextStageAt;
        private UUID broomUuid;
        private UUID duelKnightUuid;
        private int expectedInput = -1;
        private int lastPrompt = -1;
        private int lastInputMask;
        private long promptDeadline;
        private long nextPromptAt;
        private int broomReactionTicks;
        private int requiredBroomHits;
        private long broomStartedAt;
        private int broomPart;
        private boolean antiMagic;
        private float broomEase;
        private long broomMeterStartedAt;
        private long nextMeterInputAt;
        private int broomHits;
        private int broomMeterHits;
        private int broomMisses;
        private float powerDamage;
        private int controlHits;
        private int controlPhase;
        private long controlPhaseStartedAt;
        private boolean duelPassed;
        private long duelStartsAt;
        private int lastDuelCountdown;
        private Vec3 duelPlayerPosition;
        private int passedTests;
        private long lastSpellCastAt;

        private CandidateRuntime(StructureContext context, int lane) {
            this.context = context;
            this.lane = lane;
        }

        /**
         * Resets only stage flags, timers and input tracking; scores such as broomHits,
         * powerDamage and controlHits build up across the whole exam.
         */
        private void resetForStage(int stage) {
            this.stage = stage;
            resolving = false;
            waitingForArena = false;
            stageEndsAt = 0L;
            nextStageAt = 0L;
            expectedInput = -1;
            lastInputMask = 0;
            promptDeadline = 0L;
            nextPromptAt = 0L;
            lastSpellCastAt = 0L;
        }

        /**
         * All timers use the arena level's game time, so they stay consistent with the level the
         * candidate is tested in.
         */
        private long now() {
            return context.level.getGameTime();
        }

        private Vec3 localPosition(double x, double y, double z) {
            return context.local(new Vec3(x, y, z));
        }

        /**
         * Looks the entity up in the arena level only; null for a null UUID or an entity not
         * loaded there.
         */
        private Entity entity(UUID uuid) {
            return uuid == null ? null : context.level.getEntity(uuid);
        }
    }

    /**
     * Identifies one placed exam arena by its level, its structure start and the pool piece that
     * defines its origin and rotation.
     */
    private record StructureContext(ServerLevel level, StructureStart start,
                                    PoolElementStructurePiece piece) {
        /**
         * Converts template-local coordinates to world coordinates: mirror, then rotation about
         * the template origin, then translation to the piece position.
         */
        private Vec3 local(Vec3 template) {
            return StructureTemplate.transform(
                    template,
                    CloverPlacedStructures.mirror(start),
                    piece.getRotation(),
                    BlockPos.ZERO).add(Vec3.atLowerCornerOf(piece.getPosition()));
        }

        /**
         * Two contexts are the same arena when they share the level object and the piece origin;
         * the structure start itself is not compared.
         */
        private boolean sameStructure(StructureContext other) {
            return other != null
                    && level == other.level
                    && piece.getPosition().equals(other.piece.getPosition());
        }

        /**
         * Value-based key made of the dimension id and a copied origin, so contexts built on
         * different ticks map to the same queue.
         */
        private ArenaKey arenaKey() {
            return new ArenaKey(level.dimension().location(), piece.getPosition().immutable());
        }
    }

    /**
     * Record equality lets separately built keys for one arena find the same ArenaRuntime entry.
     */
    private record ArenaKey(ResourceLocation dimension, BlockPos origin) {}

    /**
     * The active field holds the candidate currently using the shared arena centre, or null; the
     * queue holds candidates waiting for control or duel in arrival order.
     */
    private static final class ArenaRuntime {
        private UUID active;
        private final Deque<UUID> queue = new ArrayDeque<>();
    }

    /**
     * Keeps the arena for the fireworks, the score and the eligibility mask that handleSquadChoice
     * checks the pick against.
     */
    private record PendingSquadChoice(StructureContext context, int score, int eligibleMask) {}
}
