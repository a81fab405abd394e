/*
 * Works out how much mana a non-player mob can hold by checking sources in a fixed order. maxMana
 * first takes a soul chain maximum when it is zero or more. Failing that, it takes a bandit
 * mana-sense profile when one exists. Only after both does it pick a per-type fallback by pattern
 * matching on the mob's class. A value written by setMaxMana into the mob's persistent data
 * replaces that fallback but never the first two sources.
 */
package net.ixnetix.magic;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.CloverYamiEntity;
import net.ixnetix.entity.FinralRoulacaseEntity;
import net.ixnetix.entity.FinralRoyalKnightEntity;
import net.ixnetix.entity.FinralSpadeRaidEntity;
import net.ixnetix.entity.FuegoleonElfReincarnationEntity;
import net.ixnetix.entity.FuegoleonFinalArcEntity;
import net.ixnetix.entity.FuegoleonVermillionEntity;
import net.ixnetix.entity.GaucheAdlaiEntity;
import net.ixnetix.entity.JackSpadeRaidEntity;
import net.ixnetix.entity.JackTheRipperEntity;
import net.ixnetix.entity.JesterGarandrosEntity;
import net.ixnetix.entity.LangrisSpadeRaidEntity;
import net.ixnetix.entity.LangrisVaudeEntity;
import net.ixnetix.entity.LemielSilvamillionEntity;
import net.ixnetix.entity.LeopoldFinalArcEntity;
import net.ixnetix.entity.LeopoldHeartKingdomEntity;
import net.ixnetix.entity.LeopoldVermillionEntity;
import net.ixnetix.entity.LichtEntity;
import net.ixnetix.entity.LiebeEntity;
import net.ixnetix.entity.LotusWhomaltEntity;
import net.ixnetix.entity.LuckElfReincarnationEntity;
import net.ixnetix.entity.LuckSpadeRaidEntity;
import net.ixnetix.entity.LuckVoltiaEntity;
import net.ixnetix.entity.MagnaRoyalKnightEntity;
import net.ixnetix.entity.MagnaSpadeRaidEntity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.entity.MarsEntity;
import net.ixnetix.entity.MereoleonaEntity;
import net.ixnetix.entity.MereoleonaFinalArcEntity;
import net.ixnetix.entity.MereoleonaSpadeRaidEntity;
import net.ixnetix.entity.NachtFaustEntity;
import net.ixnetix.entity.NachtFinalArcEntity;
import net.ixnetix.entity.NoelleElfReincarnationEntity;
import net.ixnetix.entity.NoelleFinalArcEntity;
import net.ixnetix.entity.NoelleHeartKingdomEntity;
import net.ixnetix.entity.NoelleSilvaEntity;
import net.ixnetix.entity.NoelleSpadeRaidEntity;
import net.ixnetix.entity.NozelFinalArcEntity;
import net.ixnetix.entity.NozelSilvaEntity;
import net.ixnetix.entity.PatryEntity;
import net.ixnetix.entity.RadesSpiritoEntity;
import net.ixnetix.entity.RhyaEntity;
import net.ixnetix.entity.SallyEntity;
import net.ixnetix.entity.SecreSwallowtailEntity;
import net.ixnetix.entity.ValtosEntity;
import net.ixnetix.entity.VanessaEnotecaEntity;
import net.ixnetix.entity.WitchQueenEntity;
import net.ixnetix.entity.YamiDarkTriadEntity;
import net.ixnetix.entity.YamiFinalArcEntity;
import net.ixnetix.entity.YunoDarkTriadEntity;
import net.ixnetix.entity.YunoElfReincarnationEntity;
import net.ixnetix.entity.YunoFinalArcEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.entity.YunoRoyalKnightEntity;
import net.ixnetix.entity.YunoSpadeRaidEntity;
import net.ixnetix.entity.ZoraIdealeEntity;
import net.ixnetix.entity.ZoraSpadeRaidEntity;
import net.ixnetix.network.CloverBanditServerHandler;
import net.ixnetix.network.CloverSoulChainHandler;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;

public final class CloverMobManaData {
	/**
	 * Used for any mob whose type matches none of the listed cases and that has no stored
	 * override.
	 */
	public static final int DEFAULT_MAX_MANA = 25;
	/**
	 * Persistent-data key read by maxMana and written by setMaxMana; as entity persistent data it
	 * is saved along with the mob.
	 */
	private static final String MAX_MANA_KEY = "ixnetix_mob_max_mana";

	private CloverMobManaData() {
	}

	/**
	 * Returns at the first source that applies. A negative soul chain result means no chain
	 * applies, so a result of 0 from it is returned as a real maximum of zero.
	 */
	public static int maxMana(Mob mob) {
		int soul = CloverSoulChainHandler.maximum(mob);
		if (soul >= 0)
			return soul;
		// Read now but only consulted after the switch: when MAX_MANA_KEY is present, its value
		// wins over the fallback and is clamped to zero, so a stored -3 gives 0.
		CompoundTag data = mob.getPersistentData();
		// The bandit value is returned as is, without the zero clamp and ignoring any stored
		// override.
		CloverBanditServerHandler.ManaSenseProfile bandit = CloverBanditServerHandler.manaSenseProfile(mob);
		if (bandit != null)
			return bandit.maxMana();
		// Cases are tried top to bottom and the first match wins, so a listed type never reaches
		// default. Java rejects a case that an earlier one fully covers, so any subclass pattern
		// must stay above its parent's.
		int fallback = switch (mob) {
			case LeopoldFinalArcEntity ignored -> 17000;
			case LeopoldHeartKingdomEntity ignored -> 9000;
			case LeopoldVermillionEntity ignored -> 4000;
			case FuegoleonFinalArcEntity ignored -> 18000;
			case FuegoleonElfReincarnationEntity ignored -> 15000;
			// Because of the guard, a Vermillion mob without captain spells does not match here;
			// matching goes on through the later cases, down to default.
			case FuegoleonVermillionEntity captain when captain.usesCaptainSpells() -> 12000;
			case VanessaEnotecaEntity ignored -> 3200;
			case RhyaEntity ignored -> 10000;
			case SecreSwallowtailEntity ignored -> 2800;
			case NachtFinalArcEntity ignored -> 20000;
			case NachtFaustEntity ignored -> 11000;
			case ZoraSpadeRaidEntity ignored -> 2000;
			case ZoraIdealeEntity ignored -> 1000;
			case SallyEntity ignored -> 1800;
			case ValtosEntity ignored -> 1800;
			case RadesSpiritoEntity ignored -> 1800;
			case LotusWhomaltEntity ignored -> 3000;
			case LichtEntity ignored -> 19000;
			case LemielSilvamillionEntity ignored -> 19000;
			case JesterGarandrosEntity ignored -> 21000;
			case LangrisSpadeRaidEntity ignored -> 12000;
			case LangrisVaudeEntity ignored -> 7500;
			case FinralSpadeRaidEntity ignored -> 9000;
			case FinralRoyalKnightEntity ignored -> 6500;
			case FinralRoulacaseEntity ignored -> 4000;
			// Taken from the entity itself rather than a constant; a negative result still becomes
			// 0 through the final clamp.
			case GaucheAdlaiEntity gauche -> gauche.maxMana();
			case NozelFinalArcEntity ignored -> 20000;
			case NozelSilvaEntity ignored -> 12000;
			// These mobs carry no mana at all
			case AstaEntity ignored -> 0;
			case LiebeEntity ignored -> 0;
			case YunoFinalArcEntity ignored -> 32000;
			case YunoSpadeRaidEntity ignored -> 24000;
			case YunoDarkTriadEntity ignored -> 18000;
			case YunoElfReincarnationEntity ignored -> 14000;
			case YunoRoyalKnightEntity ignored -> 10000;
			case YunoGrinberryallEntity ignored -> 6000;
			case MereoleonaFinalArcEntity ignored -> 24000;
			case MereoleonaSpadeRaidEntity ignored -> 18000;
			case MereoleonaEntity ignored -> 12000;
			case YamiFinalArcEntity ignored -> 22000;
			case YamiDarkTriadEntity ignored -> 16000;
			case CloverYamiEntity ignored -> 10000;
			case MagnaSpadeRaidEntity ignored -> 1800;
			case MagnaRoyalKnightEntity ignored -> 750;
			case MagnaSwingEntity ignored -> 600;
			case JackSpadeRaidEntity ignored -> 8000;
			case JackTheRipperEntity ignored -> 4000;
			case MarsEntity ignored -> 3500;
			case LuckSpadeRaidEntity ignored -> 7000;
			case LuckElfReincarnationEntity ignored -> 4500;
			case LuckVoltiaEntity ignored -> 2500;
			case PatryEntity ignored -> 10000;
			case WitchQueenEntity ignored -> 16000;
			case NoelleFinalArcEntity ignored -> 22000;
			case NoelleSpadeRaidEntity ignored -> 14000;
			case NoelleHeartKingdomEntity ignored -> 9000;
			case NoelleElfReincarnationEntity ignored -> 6000;
			case NoelleSilvaEntity ignored -> 4000;
			default -> DEFAULT_MAX_MANA;
		};
		// A stored value overrides the per-entity fallback
		return data.contains(MAX_MANA_KEY) ? Math.max(0, data.getInt(MAX_MANA_KEY)) : Math.max(0, fallback);
	}

	/**
	 * Stores the cap clamped to zero, so setMaxMana(mob, -5) writes 0. It only changes what
	 * maxMana returns when neither the soul chain nor the bandit profile supplies a value.
	 */
	public static void setMaxMana(Mob mob, int maxMana) {
		mob.getPersistentData().putInt(MAX_MANA_KEY, Math.max(0, maxMana));
	}
}
