/*
 * Runs two-mage combo spells on the server. A player's combo key arrives as the empty Press
 * payload, and mob mages are polled every eighth tick. Both paths go through find, which maps a
 * mage's magic role to a Spell, picks a target and scores nearby matching partners. A mob partner
 * starts the spell at once. A player partner gets a timed entry in invites that only their own
 * next press can accept. Every eighth server tick each player's best pair is cached in hints and
 * shown as a key hint. start charges mana, writes each mage's cooldown into persistent data, then
 * hands off to the spell's own handler.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.AstaWitchForestEntity;
import net.ixnetix.entity.CloverYamiEntity;
import net.ixnetix.entity.GaucheAdlaiEntity;
import net.ixnetix.entity.LemielSilvamillionEntity;
import net.ixnetix.entity.LichtEntity;
import net.ixnetix.entity.LuckVoltiaEntity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.entity.NachtFaustEntity;
import net.ixnetix.entity.NoelleElfReincarnationEntity;
import net.ixnetix.entity.SecreSwallowtailEntity;
import net.ixnetix.entity.ZoraSpadeRaidEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.ritual.LiebePowerLock;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-authoritative combo calling for paired directed-spell mages. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverComboSpells
{
    /**
     * first and second are magic type ids, mana is the base cost, cooldown is in ticks and range
     * is in blocks. readyKey names the persistent-data long that holds the game time when the
     * spell may be cast again.
     */
    record Spell(String name, int first, int second, int mana, int cooldown,
        int range, String readyKey)
    {
        /**
         * The order of the two roles does not matter, so a Lightning caller with a Fire partner
         * matches CANNON just as Fire with Lightning does.
         */
        boolean matches(int caller, int partner)
        {
            return this.first == caller && this.second == partner
                || this.first == partner && this.second == caller;
        }
    }

    /**
     * These magic type ids are resolved once, during class initialisation, and every Spell below
     * is built from them.
     */
    private static final int FIRE = CloverMagicData.findMagicType("fire_magna");
    private static final int LIGHTNING = CloverMagicData.findMagicType("lightning");
    private static final int DARK = CloverMagicData.findMagicType("dark");
    private static final int SHADOW = CloverMagicData.findMagicType("shadow");

    static final Spell CANNON = new Spell("Flame-Lightning Explosive Cannon", FIRE,
        LIGHTNING, 55, 400, 8, "ixnetix_flame_lightning_ready");
    /**
     * It reuses CANNON's readyKey, so casting either cannon puts both on the same cooldown. Its
     * range is 16, double the plain cannon's 8.
     */
    static final Spell BLACK_CANNON = new Spell("Black Flame Black Lightning Explosive Cannon",
        FIRE, LIGHTNING, 55, 400, 16, CANNON.readyKey);
    static final Spell PLAYGROUND = new Spell("Kids' Playground", DARK, SHADOW, 80, 600, 12,
        "ixnetix_playground_ready");
    /**
     * Doppelganger has the same Dark and Shadow roles as PLAYGROUND, and spellFor never returns
     * it. find only switches to it on crouch or on mob conditions.
     */
    static final Spell DOPPELGANGER = new Spell("Doppelganger", DARK, SHADOW, 55, 360, 16,
        "ixnetix_doppelganger_ready");
    static final Spell SEALED_COUNTER = new Spell("Sealed Counter",
        CloverMagicData.findMagicType("ash"), CloverMagicData.findMagicType("sealing"), 65, 480,
        12, "ixnetix_sealed_counter_ready");
    static final Spell MIRRORS_METEORITE = new Spell("Mirrors Meteorite",
        CloverMagicData.findMagicType("anti_magic"), CloverMagicData.findMagicType("mirror"), 80, 560,
        18, "ixnetix_mirrors_meteorite_ready");
    /**
     * Mirrors Slash pairs the same two roles as Mirrors Meteorite, with a lower cost and a longer
     * range of 28.
     */
    static final Spell MIRRORS_SLASH = new Spell("Mirrors Slash", MIRRORS_METEORITE.first,
        MIRRORS_METEORITE.second, 55, 360, 28, "ixnetix_mirrors_slash_ready");
    /**
     * Pairs water_noelle with the mirror side of Mirrors Meteorite, so a mirror mage can join
     * either spell.
     */
    static final Spell METEOR_DRAGON = new Spell("Mirrors Meteor Dragon",
        CloverMagicData.findMagicType("water_noelle"), MIRRORS_METEORITE.second, 85, 560, 32,
        "ixnetix_mirrors_dragon_ready");
    static final Spell PROTECTING_LIGHT = new Spell("Demon-Dweller Sword: Protecting Light",
        CloverMagicData.findMagicType("sword"), CloverMagicData.findMagicType("light_lemiel"), 80, 900, 24,
        "ixnetix_protecting_light_ready");

    /**
     * These two spells get a separate readiness and mana path for their first role in ready and
     * start.
     */
    private static boolean mirrors(Spell spell)
    {
        return spell == MIRRORS_METEORITE || spell == MIRRORS_SLASH;
    }

    /**
     * For PROTECTING_LIGHT the target is the caller itself. For SEALED_COUNTER it is an ally to
     * protect rather than an enemy.
     */
    record Pair(LivingEntity caller, LivingEntity partner, LivingEntity target, Spell spell) {}
    /**
     * until is a game time in the caller's level. invite sets it 40 ticks ahead, and tick ends the
     * invitation once it passes.
     */
    private record Invite(Pair pair, long until) {}

    /**
     * Scanned one entry at a time by pending. Callers with an open invitation are skipped by
     * press, considerCombo and tick, and find skips partners who have one.
     */
    private static final List<Invite> invites = new ArrayList<>();
    /**
     * Holds, per player UUID, the pair last shown as a hint. press uses it so the player only
     * triggers what was advertised.
     */
    private static final Map<UUID, Pair> hints = new HashMap<>();

    /**
     * Carries no data, so the unit codec always decodes to the same empty payload.
     */
    public record Press() implements CustomPacketPayload
    {
        public static final Type<Press> TYPE = new Type<>(
            ResourceLocation.parse("ixnetix:call_join_combo"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Press> CODEC =
            StreamCodec.unit(new Press());

        @Override public Type<Press> type() { return TYPE; }

        public static void handle(Press packet, IPayloadContext ctx)
        {
            // The work is queued onto the server thread. A sender that is not a ServerPlayer is
            // ignored.
            ctx.enqueueWork(() -> { if (ctx.player() instanceof ServerPlayer player) press(player); });
        }
    }

    /**
     * The specific entity classes are tested first and each gives a fixed role. A player uses
     * their active magic type, and any other entity gets -1, which only matches a Spell if some
     * role id equals it.
     */
    static int role(LivingEntity mage)
    {
        if (mage instanceof AstaEntity) return MIRRORS_METEORITE.first;
        if (mage instanceof GaucheAdlaiEntity) return MIRRORS_METEORITE.second;
        if (mage instanceof NoelleElfReincarnationEntity) return METEOR_DRAGON.first;
        if (mage instanceof ZoraSpadeRaidEntity) return SEALED_COUNTER.first;
        if (mage instanceof SecreSwallowtailEntity) return SEALED_COUNTER.second;
        if (mage instanceof LichtEntity) return PROTECTING_LIGHT.first;
        if (mage instanceof LemielSilvamillionEntity) return PROTECTING_LIGHT.second;
        if (mage instanceof MagnaSwingEntity) return FIRE;
        if (mage instanceof LuckVoltiaEntity) return LIGHTNING;
        if (mage instanceof NachtFaustEntity) return SHADOW;
        if (mage instanceof CloverYamiEntity) return DARK;
        return mage instanceof ServerPlayer player
            ? CloverMagicServerHandler.getActiveMagicType(player) : -1;
    }

    /**
     * Maps a role to its default spell, in this order. A role that belongs to none of these spells
     * yields null.
     */
    private static Spell spellFor(int role)
    {
        if (role == PROTECTING_LIGHT.first || role == PROTECTING_LIGHT.second) return PROTECTING_LIGHT;
        if (role == METEOR_DRAGON.first) return METEOR_DRAGON;
        if (role == MIRRORS_METEORITE.first || role == MIRRORS_METEORITE.second) return MIRRORS_METEORITE;
        if (role == SEALED_COUNTER.first || role == SEALED_COUNTER.second) return SEALED_COUNTER;
        if (role == FIRE || role == LIGHTNING) return CANNON;
        return role == DARK || role == SHADOW ? PLAYGROUND : null;
    }

    /**
     * Creative or infinite-challenge players cast without paying, unless a soul chain is active,
     * in which case they pay as usual.
     */
    private static boolean free(ServerPlayer p)
    {
        return (p.isCreative() || CloverChallengeRules.infinite(p))
            && !CloverSoulChainHandler.active(p);
    }

    /**
     * A mage must be alive and present, not restrained or captured. A mob must have AI and not be
     * riding. A player must not be frozen or under the Liebe power lock.
     */
    static boolean available(LivingEntity p)
    {
        return p.isAlive() && !p.isRemoved() && !p.isSpectator()
            && !CloverRestraintGate.blocked(p) && !CloverDarkGardenHandler.captured(p)
            && (!(p instanceof Mob mob) || (!mob.isNoAi() && !p.isPassenger()))
            && (!(p instanceof ServerPlayer player)
                || (!CloverBlackHoleServerHandler.isFrozen(player) && !LiebePowerLock.active(player)));
    }

    /**
     * Each spell adds its own gates before the shared check at the end. Players are measured
     * against a progression-scaled cost. Mobs compare their living mana, read against their max,
     * with the raw spell.mana, for example 55 for CANNON. An entity that is neither a player nor a
     * mob fails the shared check.
     */
    private static boolean ready(LivingEntity p, Spell spell)
    {
        if (spell == PROTECTING_LIGHT && role(p) == spell.first
            && !p.isHolding(IxnetixModItems.DEMON_DWELLER_LICHT.get()))
            return false;
        if (spell == METEOR_DRAGON && !CloverMirrorsMeteorite.prepared(p, spell)) return false;
        if (spell == BLACK_CANNON && !CloverSharedCast.cannonReady(p)) return false;
        // The first role of a mirrors spell returns here. It checks current mana instead of
        // natural mana and skips the Doppelganger casting test. The second role falls through to
        // the shared check.
        if (mirrors(spell))
        {
            if (!CloverMirrorsMeteorite.prepared(p, spell)) return false;
            if (role(p) == spell.first)
                return available(p) && p.level().getGameTime()
                    >= p.getPersistentData().getLong(spell.readyKey)
                    && (!(p instanceof ServerPlayer player) || (free(player)
                        || CloverMagicServerHandler.getCurrentMana(player)
                            >= CloverProgressionData.spellManaCost(player, spell.mana)));
        }
        if (spell == SEALED_COUNTER && CloverSealedCounter.committed(p)) return false;
        if (spell == PLAYGROUND && p instanceof ServerPlayer player
            && !free(player) && !CloverProgressionData.manaSkillUnlocked(player, 5))
            return false;
        // The shared check: the mage is available, not mid-Doppelganger, its cooldown time has
        // passed, and it can pay the cost or is free.
        return available(p) && !CloverDoppelganger.casting(p)
            && p.level().getGameTime() >= p.getPersistentData().getLong(spell.readyKey)
            && (p instanceof ServerPlayer player1
                ? free(player1) || CloverNaturalMana.total(player1)
                    >= CloverProgressionData.spellManaCost(player1, spell.mana)
                : p instanceof Mob mob && CloverLivingMana.current(mob,
                    CloverMobManaData.maxMana(mob)) >= spell.mana);
    }

    /**
     * Rejects self, dead or removed entities, spectators, armor stands, allies and socially
     * blocked pairs. A player victim also needs to be out of creative. If the attacker is a
     * player, PvP must be on and canHarmPlayer must allow the hit.
     */
    static boolean enemy(LivingEntity p, LivingEntity victim)
    {
        return victim != p && victim.isAlive() && !victim.isRemoved()
            && !victim.isSpectator() && !(victim instanceof ArmorStand) && !p.isAlliedTo(victim)
            && !CloverSocialServer.blocked(p, victim)
            && (!(victim instanceof ServerPlayer other) || (!other.isCreative()
                && (!(p instanceof ServerPlayer player) || (player.server.isPvpAllowed()
                    && player.canHarmPlayer(other)))));
    }

    /**
     * Both mages must be in the target's level and within 6 blocks of each other (36 squared).
     * Both must be within the spell's range of the target, for example 8 × 8 = 64 for CANNON, and
     * have line of sight to it. After that, each spell type has its own partner and target rules.
     */
    static boolean valid(Pair pair)
    {
        LivingEntity caller = pair.caller, partner = pair.partner, target = pair.target;
        if (caller.level() != partner.level() || caller.level() != target.level()
            || !pair.spell.matches(role(caller), role(partner)) || !available(caller)
            || !available(partner) || caller.distanceToSqr(partner) > 36
            || caller.distanceToSqr(target) > pair.spell.range * pair.spell.range
            || partner.distanceToSqr(target) > pair.spell.range * pair.spell.range
            || !caller.hasLineOfSight(target) || !partner.hasLineOfSight(target))
            return false;
        // The target is the caller, so this also requires the caller to see the partner.
        if (pair.spell == PROTECTING_LIGHT)
            return caller.hasLineOfSight(partner) && CloverProtectingLight.partners(caller, partner);
        if (pair.spell == SEALED_COUNTER)
            return CloverSealedCounter.allies(pair) && !CloverSealedCounter.guarded(target);
        return partners(caller, partner, target)
            && enemy(caller, target) && enemy(partner, target);
    }

    /**
     * Two players must share a party. If both mages have teams, those teams must be allied.
     * Otherwise each side must be willing, and a non-mob is always willing.
     */
    static boolean partners(LivingEntity a, LivingEntity b, LivingEntity target)
    {
        if (a instanceof ServerPlayer first && b instanceof ServerPlayer second)
            return CloverSocialServer.sameParty(first, second);
        if (a.getTeam() != null && b.getTeam() != null && !a.isAlliedTo(b)) return false;
        return willing(a, b, target) && willing(b, a, target);
    }

    /**
     * A mob refuses if it is targeting the partner, or if the partner hurt it within the last 100
     * ticks. It agrees if it already targets the same enemy. An idle mob also agrees with a player
     * partner when the target is a vanilla-namespace Enemy or a mob that is targeting that player.
     */
    private static boolean willing(LivingEntity actor, LivingEntity partner, LivingEntity target)
    {
        if (!(actor instanceof Mob mob)) return true;
        if (mob.getTarget() == partner
            || mob.getLastHurtByMob() == partner
                && mob.tickCount - mob.getLastHurtByMobTimestamp() < 100) return false;
        return mob.getTarget() == target || (mob.getTarget() == null
            && partner instanceof ServerPlayer && ((target instanceof Enemy
                && target.getType().builtInRegistryHolder().key().location()
                    .getNamespace().equals("minecraft"))
                || (target instanceof Mob hostile && hostile.getTarget() == partner)));
    }

    /**
     * Returns the first invitation in which p is either side, or null.
     */
    private static Invite pending(LivingEntity p)
    {
        for (Invite invite : invites)
            if (invite.pair.caller == p || invite.pair.partner == p) return invite;
        return null;
    }

    /**
     * Chooses the spell variant before the search. With ANTI_MAGIC, the cannon tries BLACK_CANNON
     * first and falls back to CANNON if no pair is found. A crouching Dark/Shadow player asks for
     * Doppelganger. A mob already in a Playground gives up, and one more than 7 blocks (49
     * squared) from its target, or not ready for Playground, switches to Doppelganger.
     */
    private static Pair find(LivingEntity p)
    {
        int magic = role(p);
        Spell spell = spellFor(magic);
        if (spell == CANNON && p.hasEffect(IxnetixModMobEffects.ANTI_MAGIC))
        {
            Pair empowered = find(p, magic, BLACK_CANNON);
            if (empowered != null) return empowered;
        }
        if (spell == PLAYGROUND)
        {
            if (p instanceof ServerPlayer player && player.isShiftKeyDown())
                spell = DOPPELGANGER;
            if (p instanceof Mob mob)
            {
                if (CloverKidsPlayground.participating(mob)) return null;
                if (mob.getTarget() != null && (mob.distanceToSqr(mob.getTarget()) > 49
                        || !ready(mob, PLAYGROUND)))
                    spell = DOPPELGANGER;
            }
        }
        // A crouching mirror mage asks for the Meteor Dragon. An anti_magic mage holding
        // Demon-Dweller, or an Asta that is not the Witch Forest one, only tries Slash. Otherwise
        // the order is Meteorite, then Slash, then the Dragon for the mirror side.
        if (spell == MIRRORS_METEORITE)
        {
            if (magic == METEOR_DRAGON.second && p.isShiftKeyDown())
                return find(p, magic, METEOR_DRAGON);
            boolean dweller = p.getMainHandItem().is(IxnetixModItems.DEMON_DWELLER.get());
            if (magic == spell.first && (dweller || p instanceof AstaEntity
                && !(p instanceof AstaWitchForestEntity)))
                return find(p, magic, MIRRORS_SLASH);
            Pair meteorite = find(p, magic, spell);
            if (meteorite != null) return meteorite;
            Pair slash = find(p, magic, MIRRORS_SLASH);
            return slash == null && magic == METEOR_DRAGON.second
                ? find(p, magic, METEOR_DRAGON) : slash;
        }
        return find(p, magic, spell);
    }

    /**
     * The target comes first. Protecting Light uses the caller, a player uses the entity they look
     * at within range, a Sealed Counter mob uses its threatened ally, and any other mob uses its
     * current target. Only the first two may skip the enemy test.
     */
    private static Pair find(LivingEntity p, int magic, Spell spell)
    {
        if (spell == null || !ready(p, spell)) return null;
        LivingEntity t = spell == PROTECTING_LIGHT ? p : p instanceof ServerPlayer player
            ? CloverManaZoneProjectilePlacement.findLookedAtTarget(player, spell.range)
            : spell == SEALED_COUNTER
                ? CloverSealedCounter.threatenedAlly((Mob) p) : ((Mob) p).getTarget();
        if (t == null || (spell != PROTECTING_LIGHT && spell != SEALED_COUNTER && !enemy(p, t)))
            return null;
        Pair best = null;
        double score = Double.MAX_VALUE;
        // The bounding box inflated by 6 is a coarse pre-filter. The 36 squared-distance test
        // below trims its corners to a true 6-block radius.
        for (LivingEntity b : p.level().getEntitiesOfClass(LivingEntity.class,
            p.getBoundingBox().inflate(6), e -> spell.matches(magic, role(e)))
        )
        {
            if (b == p || b.distanceToSqr(p) > 36 || pending(b) != null) continue;
            Pair pair = new Pair(p, b, t, spell);
            if (!valid(pair) || !ready(b, spell)) continue;
            // The score is the squared distance plus 64 if the partner is not engaged with the
            // target. A partner 3 blocks away who is fighting the target scores 9 and beats one 2
            // blocks away who is not, at 4 + 64 = 68. Because the comparison is strict, a tie
            // keeps the first candidate found.
            double rank = p.distanceToSqr(b)
                + (b.getLastHurtMob() != t && (!(b instanceof Mob mob) || mob.getTarget() != t)
                    && (!(b instanceof ServerPlayer player1)
                        || CloverManaZoneProjectilePlacement.findLookedAtTarget(player1, spell.range)
                            != t) ? 64 : 0);
            if (rank < score)
            {
                score = rank;
                best = pair;
            }
        }
        return best;
    }

    /**
     * Builds "[<combo key>] action". The key name is filled in from the client's own binding.
     */
    private static Component key(String action)
    {
        return Component.literal("[").append(Component.keybind("key.ixnetix.combo"))
            .append("] " + action);
    }

    /**
     * The first press decides the outcome. An invited partner either accepts or cancels. A caller
     * pressing again while waiting does nothing. Without an invitation, a pair is looked up and
     * started or offered; if none is found, a help line for the player's role is shown.
     */
    public static void press(ServerPlayer p)
    {
        long now = p.level().getGameTime();
        Invite invitation = pending(p);
        if (invitation != null)
        {
            Pair pair = invitation.pair;
            if (p != pair.partner) return;
            // The invitation is removed before the checks, so a failed accept cancels it instead
            // of leaving it open.
            invites.remove(invitation);
            if (now < invitation.until && valid(pair) && ready(p, pair.spell)
                && ready(pair.caller, pair.spell)) start(pair, now);
            else message(pair, "Combo cancelled");
            return;
        }
        // A press without crouching is offered to CloverKidsPlayground first. If that consumes it,
        // no new combo is searched.
        if (!p.isShiftKeyDown() && CloverKidsPlayground.press(p)) return;
        Pair pair = find(p);
        Pair shown = hints.get(p.getUUID());
        // The press is refused when the cached hint names the same spell but a different pair, so
        // the player does not join someone other than the partner they were shown.
        if (pair != null && (shown == null || shown.spell != pair.spell || shown.equals(pair)))
        {
            if (pair.partner instanceof Mob) start(pair, now);
            else invite(pair, now);
            return;
        }
        if (spellFor(role(p)) == PROTECTING_LIGHT)
        {
            p.displayClientMessage(Component.literal("Protecting Light needs a nearby Sword Magic "
                + "and Light (Lemiel) pair. Hold Licht's Demon-Dweller on the Sword side."), true);
            return;
        }
        // A water_noelle mage always gets the Dragon help. A mirror mage gets it only while
        // crouching, since && binds before ||.
        if (role(p) == METEOR_DRAGON.first || role(p) == METEOR_DRAGON.second && p.isShiftKeyDown())
        {
            p.displayClientMessage(Component.literal("Mirrors Meteor Dragon needs Valkyrie Dress active, "
                + "Sea Dragon's Roar and a Mirrors Brigade partner. Aim at the same enemy."), true);
            return;
        }
        if (spellFor(role(p)) == MIRRORS_METEORITE)
        {
            p.displayClientMessage(Component.literal("Aim beside your Mirrors Brigade "
                + "partner. Demon-Dweller calls Mirrors Slash. Demon-Slayer calls "
                + "Mirrors Meteorite with Black Meteorite learned."), true);
            return;
        }
        if (spellFor(role(p)) == SEALED_COUNTER)
        {
            p.displayClientMessage(Component.literal("Sealed Counter: aim at an ally beside "
                + "your Ash or Sealing partner."), true);
            return;
        }
        p.displayClientMessage(Component.literal(spellFor(role(p)) == PLAYGROUND
            ? "Aim at an enemy beside your Dark or Shadow partner. Combo: Kids' Playground "
            + "(Mana Zone). Crouch + combo: Doppelganger."
            : "Aim at a nearby enemy beside your Fire (Magna) or Lightning partner."), true);
    }

    /**
     * Removing both hints means the next hint refresh recomputes them. The caller stays out of
     * that refresh while the invitation is pending.
     */
    private static void invite(Pair pair, long now)
    {
        invites.add(new Invite(pair, now + 40));
        hints.remove(pair.caller.getUUID());
        hints.remove(pair.partner.getUUID());
        if (pair.caller instanceof ServerPlayer p)
            p.displayClientMessage(Component.literal("Called " + pair.partner.getName().getString()),
                true);
        prompt(pair);
    }

    /**
     * The partner must be a ServerPlayer. The particles are sent only to that player, over the
     * target's centre. Only the plain CANNON uses electric sparks, so BLACK_CANNON shows
     * reverse-portal particles.
     */
    private static void prompt(Pair pair)
    {
        ServerPlayer player = (ServerPlayer) pair.partner;
        player.displayClientMessage(key("Join " + pair.caller.getName().getString()
            + " • " + pair.spell.name), true);
        Vec3 at = pair.target.getBoundingBox().getCenter();
        player.serverLevel().sendParticles(player, pair.spell == CANNON
                ? ParticleTypes.ELECTRIC_SPARK
                : ParticleTypes.REVERSE_PORTAL,
            true, at.x, at.y, at.z, 7, .25, .5, .25, .025);
    }

    /**
     * Sends text to whichever participants are players and still present, on the action bar.
     */
    private static void message(Pair pair, String text)
    {
        for (LivingEntity p : List.of(pair.caller, pair.partner))
            if (p instanceof ServerPlayer player && !p.isRemoved())
                player.displayClientMessage(Component.literal(text), true);
    }

    /**
     * The Doppelganger and mirror spells check their launch conditions before anything is charged.
     * For the mirror spells, CloverMirrorsMeteorite.start is the only launch call made, and this
     * method returns after charging.
     */
    private static void start(Pair pair, long now)
    {
        if (pair.spell == DOPPELGANGER && CloverDoppelganger.landings(pair) == null)
        {
            message(pair, "Doppelganger needs two clear openings behind the target");
            return;
        }
        if ((mirrors(pair.spell) || pair.spell == METEOR_DRAGON)
            && !CloverMirrorsMeteorite.start(pair, now))
        {
            message(pair, pair.spell.name + " needs at least two clear mirror approaches");
            return;
        }
        for (LivingEntity mage : List.of(pair.caller, pair.partner))
        {
            // Example: a mob caster of CANNON gets now + 400. A player's cooldown is scaled by
            // progression first.
            int cooldown = pair.spell.cooldown;
            if (mage instanceof ServerPlayer player)
            {
                // This matches ready's split. The first role of a mirrors spell spends current
                // mana, and every other player spends through the spell-mana path.
                if (mirrors(pair.spell) && role(player) == pair.spell.first)
                    CloverMagicServerHandler.trySpendMana(player,
                        CloverProgressionData.spellManaCost(player, pair.spell.mana),
                        pair.spell.name);
                else
                    CloverMagicServerHandler.trySpendSpellMana(player,
                        CloverProgressionData.spellManaCost(player, pair.spell.mana),
                        pair.spell.name);
                cooldown = CloverProgressionData.spellCooldownTicks(player, cooldown);
            }
            else
            {
                Mob mob = (Mob) mage;
                // Mobs pay the raw cost, except the first role of a mirrors spell, which pays
                // nothing here.
                if (!mirrors(pair.spell) || role(mob) != pair.spell.first)
                    CloverLivingMana.set(mob, CloverLivingMana.current(mob,
                        CloverMobManaData.maxMana(mob)) - pair.spell.mana);
                // Sealed Counter and Protecting Light target an ally or the caller, so the mob's
                // attack target is left alone for them.
                if (pair.spell != SEALED_COUNTER && pair.spell != PROTECTING_LIGHT)
                    mob.setTarget(pair.target);
                mob.getNavigation().stop();
                if (mob instanceof LuckVoltiaEntity luck) luck.animate(1, 22);
            }
            mage.getPersistentData().putLong(pair.spell.readyKey, now + cooldown);
            hints.remove(mage.getUUID());
        }
        message(pair, pair.spell.name);
        if (mirrors(pair.spell) || pair.spell == METEOR_DRAGON) return;
        if (pair.spell == PROTECTING_LIGHT) CloverProtectingLight.cast(pair);
        else if (pair.spell == SEALED_COUNTER) CloverSealedCounter.start(pair, now);
        else if (pair.spell == PLAYGROUND) CloverKidsPlayground.start(pair, now);
        else if (pair.spell == DOPPELGANGER) CloverDoppelganger.start(pair, now);
        else CloverFlameLightningCannon.start(pair, now);
    }

    /**
     * Each mob checks every eighth of its own ticks, which spreads the work across ticks. Only
     * Sealed Counter may search without a current target. A player partner is invited only if
     * engaged with the target, or for the two support spells.
     */
    @SubscribeEvent
    public static void considerCombo(EntityTickEvent.Post event)
    {
        if (!(event.getEntity() instanceof Mob mage) || !(mage.level() instanceof ServerLevel)
            || mage.tickCount % 8 != 0 || pending(mage) != null) return;
        Spell spell = spellFor(role(mage));
        if (spell == null || mage.getTarget() == null && spell != SEALED_COUNTER) return;
        Pair pair = find(mage);
        if (pair == null) return;
        long now = mage.level().getGameTime();
        if (pair.partner instanceof Mob)
        {
            start(pair, now);
        }
        else if (pair.partner instanceof ServerPlayer player && (pair.spell == PROTECTING_LIGHT
            || pair.spell == SEALED_COUNTER || player.getLastHurtMob() == pair.target
            || CloverManaZoneProjectilePlacement.findLookedAtTarget(player, pair.spell.range)
                == pair.target) && now >= mage.getPersistentData()
            .getLong("ixnetix_cannon_invite_ready"))
        {
            invite(pair, now);
            // The mob may not send another invitation for 120 ticks, whichever spell it calls.
            mage.getPersistentData().putLong("ixnetix_cannon_invite_ready", now + 120);
        }
    }

    /**
     * This runs every tick. Invitations expire when the caller's level time reaches until or the
     * pair stops being valid, and live ones are re-prompted every 8 ticks. Every 8 ticks, hints
     * involving removed entities are dropped, each free player's hint is recomputed, and a
     * vanished hint clears the action bar.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event)
    {
        MinecraftServer server = event.getServer();
        invites.removeIf(i -> {
            if (i.pair.caller.level().getGameTime() < i.until && valid(i.pair))
            {
                if (server.getTickCount() % 8 == 0) prompt(i.pair);
                return false;
            }
            message(i.pair, "Combo invitation ended");
            return true;
        });
        if (server.getTickCount() % 8 != 0) return;
        hints.values().removeIf(h -> h.caller.isRemoved() || h.partner.isRemoved()
            || h.target.isRemoved());
        for (ServerPlayer p : server.getPlayerList().getPlayers())
        {
            if (pending(p) != null) continue;
            Pair pair = find(p);
            if (pair != null)
            {
                hints.put(p.getUUID(), pair);
                p.displayClientMessage(key(pair.spell.name + " with "
                    + pair.partner.getName().getString()), true);
            }
            else if (hints.remove(p.getUUID()) != null)
                p.displayClientMessage(Component.empty(), true);
        }
    }

    /**
     * The lists are static, so they are cleared here to keep entries from one server run out of
     * the next in the same process.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { invites.clear(); hints.clear(); }
}
