/*
 * Builds each of the mod's entity types through one deferred register and exposes each as a static
 * holder. Each field passes a preconfigured builder to the private register helper, so the builder
 * becomes an EntityType only when the register fills the entity-type registry. Two mod-bus
 * handlers then read those holders. init hands the spawn-placement event to the static init of
 * each listed entity class, and registerAttributes pairs each listed holder's type with the
 * attribute set its class builds. Both handlers call get() on holders, so they depend on
 * registration having finished before their events fire. The fields, the init calls and the put
 * calls keep the same relative order.
 */
package net.ixnetix.init;

import net.ixnetix.entity.AntiBirdEntity;
import net.ixnetix.entity.AntiMagicSwordProjectileEntity;
import net.ixnetix.entity.AstaDarkTriadEntity;
import net.ixnetix.entity.AstaElfReincarnationEntity;
import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.AstaFinalArcEntity;
import net.ixnetix.entity.AstaSpadeRaidEntity;
import net.ixnetix.entity.AstaWitchForestEntity;
import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.BlackSlashEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.ChronoProjectileEntity;
import net.ixnetix.entity.ChronoStasisEntity;
import net.ixnetix.entity.CrazyCycloneEntityEntity;
import net.ixnetix.entity.CrystalMarchEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DemonSlayerEntityEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.DrouotEntity;
import net.ixnetix.entity.DummyEntity;
import net.ixnetix.entity.EntranceExamMagicKnightEntity;
import net.ixnetix.entity.EntranceExamTargetEntity;
import net.ixnetix.entity.ExercitusLeonumWarriorEntity;
import net.ixnetix.entity.FanaEntity;
import net.ixnetix.entity.FinralRoulacaseEntity;
import net.ixnetix.entity.FinralRoyalKnightEntity;
import net.ixnetix.entity.FinralSpadeRaidEntity;
import net.ixnetix.entity.FuegoleonElfReincarnationEntity;
import net.ixnetix.entity.FuegoleonFinalArcEntity;
import net.ixnetix.entity.FuegoleonVermillionEntity;
import net.ixnetix.entity.GadjahEntity;
import net.ixnetix.entity.GaucheAdlaiEntity;
import net.ixnetix.entity.GaucheFinalArcEntity;
import net.ixnetix.entity.GaucheSpadeRaidEntity;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.entity.HarpeEntity;
import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.entity.JackSpadeRaidEntity;
import net.ixnetix.entity.JackTheRipperEntity;
import net.ixnetix.entity.JesterGarandrosEntity;
import net.ixnetix.entity.LadrosEntity;
import net.ixnetix.entity.LaevateinnEntity;
import net.ixnetix.entity.LangrisSpadeRaidEntity;
import net.ixnetix.entity.LangrisVaudeEntity;
import net.ixnetix.entity.LemielSilvamillionEntity;
import net.ixnetix.entity.LeopoldFinalArcEntity;
import net.ixnetix.entity.LeopoldHeartKingdomEntity;
import net.ixnetix.entity.LeopoldVermillionEntity;
import net.ixnetix.entity.LichtElfReincarnationEntity;
import net.ixnetix.entity.LichtEntity;
import net.ixnetix.entity.LiebeEntity;
import net.ixnetix.entity.LightSwordOfJudgementEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.LilithEntity;
import net.ixnetix.entity.LilithNaamahFusionEntity;
import net.ixnetix.entity.LotusWhomaltEntity;
import net.ixnetix.entity.LuckElfReincarnationEntity;
import net.ixnetix.entity.LuckSpadeRaidEntity;
import net.ixnetix.entity.LuckVoltiaEntity;
import net.ixnetix.entity.MagicKnightEntity;
import net.ixnetix.entity.MagnaRoyalKnightEntity;
import net.ixnetix.entity.MagnaSpadeRaidEntity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.entity.MarsEntity;
import net.ixnetix.entity.MereoleonaEntity;
import net.ixnetix.entity.MereoleonaFinalArcEntity;
import net.ixnetix.entity.MereoleonaSpadeRaidEntity;
import net.ixnetix.entity.NaamahEntity;
import net.ixnetix.entity.NachtFaustEntity;
import net.ixnetix.entity.NachtFinalArcEntity;
import net.ixnetix.entity.No0MichaelCaesarEntity;
import net.ixnetix.entity.No1CarlEntity;
import net.ixnetix.entity.No2AlfredEntity;
import net.ixnetix.entity.No3DavidEntity;
import net.ixnetix.entity.No4JimmyEntity;
import net.ixnetix.entity.NoelleElfReincarnationEntity;
import net.ixnetix.entity.NoelleFinalArcEntity;
import net.ixnetix.entity.NoelleHeartKingdomEntity;
import net.ixnetix.entity.NoelleSilvaEntity;
import net.ixnetix.entity.NoelleSpadeRaidEntity;
import net.ixnetix.entity.NozelFinalArcEntity;
import net.ixnetix.entity.NozelSilvaEntity;
import net.ixnetix.entity.OrdinaryCorpseEntity;
import net.ixnetix.entity.PatryEntity;
import net.ixnetix.entity.RadesElfReincarnationEntity;
import net.ixnetix.entity.RadesSpiritoEntity;
import net.ixnetix.entity.RealDoubleEntity;
import net.ixnetix.entity.RhyaEntity;
import net.ixnetix.entity.RougeEntity;
import net.ixnetix.entity.SallyEntity;
import net.ixnetix.entity.SeaDragonsCradleEntity;
import net.ixnetix.entity.SecreSwallowtailEntity;
import net.ixnetix.entity.SekkeBronzazzaEntity;
import net.ixnetix.entity.StickySalamanderEntity;
import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.ixnetix.entity.TalosPuppetEntity;
import net.ixnetix.entity.ThunderclapCrumblingOrbEntity;
import net.ixnetix.entity.ToweringTornadoEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.entity.UndineEntity;
import net.ixnetix.entity.ValtosEntity;
import net.ixnetix.entity.VanessaEnotecaEntity;
import net.ixnetix.entity.VettoEntity;
import net.ixnetix.entity.WanderingMerchantEntity;
import net.ixnetix.entity.WhalePassageEntity;
import net.ixnetix.entity.WindBladesShowerEntity;
import net.ixnetix.entity.WitchQueenEntity;
import net.ixnetix.entity.YamiDarkTriadEntity;
import net.ixnetix.entity.YamiEntity;
import net.ixnetix.entity.YamiFinalArcEntity;
import net.ixnetix.entity.YunoDarkTriadEntity;
import net.ixnetix.entity.YunoElfReincarnationEntity;
import net.ixnetix.entity.YunoFinalArcEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.entity.YunoRoyalKnightEntity;
import net.ixnetix.entity.YunoSpadeRaidEntity;
import net.ixnetix.entity.ZoraIdealeEntity;
import net.ixnetix.entity.ZoraSpadeRaidEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every entity type of the mod, under the ixnetix namespace with the lowercase field name as its
 * path (ixnetix:bandit). Spawn placements and the attributes of every living type are registered
 * here on the mod bus; the exam target's attributes come from CloverEntranceExamTargetAttributes.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public class IxnetixModEntities {
	/**
	 * Static fields are initialized in textual order, and each holder below calls register, which
	 * reads REGISTRY. This declaration must therefore stay above the first holder, or REGISTRY
	 * would still be null when DROUOT is created. Its entries take effect only once the register
	 * is attached to the mod event bus. Adding entries after the registry event has fired is
	 * rejected, so every holder has to exist by then.
	 */
	public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(Registries.ENTITY_TYPE, "ixnetix");

	/**
	 * A 0.6 by 1.8 box has a player's width and height. When the builder sets no eye height, it
	 * defaults to 0.85 of the height: 1.8 gives 1.53. clientTrackingRange 10 means clients within
	 * 10 chunks (160 blocks) are sent this entity, further limited by the server's view distance.
	 * CREATURE counts it against the passive spawn cap.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DrouotEntity>> DROUOT = register("drouot",
			EntityType.Builder.<DrouotEntity>of(DrouotEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * MONSTER counts it against the hostile spawn cap rather than the passive one. fireImmune
	 * stops fire and lava from damaging it and stops it being drawn as burning. Among the 0.6 by
	 * 1.8 types, MEREOLEONA_SPADE_RAID, MEREOLEONA_FINAL_ARC and EXERCITUS_LEONUM_WARRIOR also set
	 * it.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MereoleonaEntity>> MEREOLEONA = register("mereoleona",
			EntityType.Builder.<MereoleonaEntity>of(MereoleonaEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10).fireImmune());
	/**
	 * Natural mob spawning does not pick MISC types, so an entity of this type enters the world
	 * when code adds it directly. Its 1.2 wide, 0.5 tall box is flatter than it is wide, with a
	 * default eye height of about 0.43.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BroomEntityEntity>> BROOM_ENTITY = register("broom_entity",
			EntityType.Builder.<BroomEntityEntity>of(BroomEntityEntity::new, MobCategory.MISC).sized(1.2F, 0.5F).clientTrackingRange(10));
	/**
	 * Several MISC types below share this shape: a 0.5 cube, tracking range 10, and fire immunity.
	 * Among them are DIMENSION_SLASH, DEATH_THRUST, BLACK_BLADE, LIGHTLESS_SLASH, TRAP_SPELL,
	 * WIND_BLADES_SHOWER, LIGHT_SWORD_OF_JUDGEMENT, CHRONO_PROJECTILE, LAEVATEINN and HARPE. Each
	 * of them still gets an attribute set in registerAttributes.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BlackSlashEntity>> BLACK_SLASH = register("black_slash",
			EntityType.Builder.<BlackSlashEntity>of(BlackSlashEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(10).fireImmune());
	/**
	 * This small CREATURE box (0.5 wide, 0.6 tall) uses a tracking range of 8 chunks, or 128
	 * blocks. That is two chunks less than the 10 used by most types in this class.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AntiBirdEntity>> ANTI_BIRD = register("anti_bird",
			EntityType.Builder.<AntiBirdEntity>of(AntiBirdEntity::new, MobCategory.CREATURE).sized(0.5F, 0.6F).clientTrackingRange(8));
	/**
	 * The width of 1.6 and height of 0.75 make a low, wide box. Its default eye height works out
	 * to 0.75 × 0.85 ≈ 0.64. It is MISC, so natural spawning never produces it.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<CrazyCycloneEntityEntity>> CRAZY_CYCLONE_ENTITY = register("crazy_cyclone_entity",
			EntityType.Builder.<CrazyCycloneEntityEntity>of(CrazyCycloneEntityEntity::new, MobCategory.MISC).sized(1.6F, 0.75F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<DimensionSlashEntity>> DIMENSION_SLASH = register("dimension_slash",
			EntityType.Builder.<DimensionSlashEntity>of(DimensionSlashEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(10).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<DeathThrustEntity>> DEATH_THRUST = register("death_thrust",
			EntityType.Builder.<DeathThrustEntity>of(DeathThrustEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(10).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<BlackBladeEntity>> BLACK_BLADE = register("black_blade",
			EntityType.Builder.<BlackBladeEntity>of(BlackBladeEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(10).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<LightlessSlashEntity>> LIGHTLESS_SLASH = register("lightless_slash",
			EntityType.Builder.<LightlessSlashEntity>of(LightlessSlashEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(10).fireImmune());
	/**
	 * A full 1.0 cube, fire immune. BLACK_MOON, THUNDERCLAP_CRUMBLING_ORB, CHRONO_STASIS and
	 * CRYSTAL_MARCH below use the same 1.0 box and flags.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BlackHoleEntity>> BLACK_HOLE = register("black_hole",
			EntityType.Builder.<BlackHoleEntity>of(BlackHoleEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).clientTrackingRange(10).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<BlackMoonEntity>> BLACK_MOON = register("black_moon",
			EntityType.Builder.<BlackMoonEntity>of(BlackMoonEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).clientTrackingRange(10).fireImmune());
	/**
	 * The box is one block wide and two tall, so its default eye height is 1.7. It is MISC and
	 * fire immune like its neighbours.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BlackCocoonEntity>> BLACK_COCOON = register("black_cocoon",
			EntityType.Builder.<BlackCocoonEntity>of(BlackCocoonEntity::new, MobCategory.MISC).sized(1.0F, 2.0F).clientTrackingRange(10).fireImmune());
	/**
	 * A player-sized MONSTER without fire immunity. Most of the hostile types below follow this
	 * pattern with tracking range 10.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<BanditEntity>> BANDIT = register("bandit",
			EntityType.Builder.<BanditEntity>of(BanditEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<TrapSpellEntity>> TRAP_SPELL = register("trap_spell",
			EntityType.Builder.<TrapSpellEntity>of(TrapSpellEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(10).fireImmune());
	/**
	 * Like the box at 1.2 by 0.5, this one is wider than tall: 1.0 by 0.5. It is fire immune and
	 * MISC.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DemonSlayerEntityEntity>> DEMON_SLAYER_ENTITY = register("demon_slayer_entity",
			EntityType.Builder.<DemonSlayerEntityEntity>of(DemonSlayerEntityEntity::new, MobCategory.MISC).sized(1.0F, 0.5F).clientTrackingRange(10).fireImmune());
	/**
	 * A player-sized MONSTER. registerAttributes gives it a set, and init forwards its placement
	 * to MagicKnightEntity.init.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MagicKnightEntity>> MAGIC_KNIGHT = register("magic_knight",
			EntityType.Builder.<MagicKnightEntity>of(MagicKnightEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * ASTA is a CREATURE, so it falls under the passive spawn cap. YAMI just below is a MONSTER
	 * and falls under the hostile cap.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AstaEntity>> ASTA = register("asta",
			EntityType.Builder.<AstaEntity>of(AstaEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * YAMI's spawn placement is registered by YamiEntity.init in the init handler, separately from
	 * the final-arc form's rule.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<YamiEntity>> YAMI = register("yami",
			EntityType.Builder.<YamiEntity>of(YamiEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * The box is 2 blocks wide and 4 tall, with a default eye height of 3.4. Its collision box
	 * therefore spans a 2 by 2 block footprint.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ToweringTornadoEntity>> TOWERING_TORNADO = register("towering_tornado",
			EntityType.Builder.<ToweringTornadoEntity>of(ToweringTornadoEntity::new, MobCategory.MISC).sized(2.0F, 4.0F).clientTrackingRange(10).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<WindBladesShowerEntity>> WIND_BLADES_SHOWER = register("wind_blades_shower",
			EntityType.Builder.<WindBladesShowerEntity>of(WindBladesShowerEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(10).fireImmune());
	/**
	 * Slightly wider than tall at 1.2 by 0.8. It is MISC and fire immune.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SwiftWhiteHawkEntity>> SWIFT_WHITE_HAWK = register("swift_white_hawk",
			EntityType.Builder.<SwiftWhiteHawkEntity>of(SwiftWhiteHawkEntity::new, MobCategory.MISC).sized(1.2F, 0.8F).clientTrackingRange(10).fireImmune());
	/**
	 * The box is 3.0 wide and 1.28 tall, so one entity covers a three-block-wide footprint while
	 * staying little more than a block high.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<HeavenlyWindArkEntity>> HEAVENLY_WIND_ARK = register("heavenly_wind_ark",
			EntityType.Builder.<HeavenlyWindArkEntity>of(HeavenlyWindArkEntity::new, MobCategory.MISC).sized(3.0F, 1.28F).clientTrackingRange(10).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<LightSwordOfJudgementEntity>> LIGHT_SWORD_OF_JUDGEMENT = register("light_sword_of_judgement",
			EntityType.Builder.<LightSwordOfJudgementEntity>of(LightSwordOfJudgementEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(10).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<ThunderclapCrumblingOrbEntity>> THUNDERCLAP_CRUMBLING_ORB = register("thunderclap_crumbling_orb",
			EntityType.Builder.<ThunderclapCrumblingOrbEntity>of(ThunderclapCrumblingOrbEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).clientTrackingRange(10).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<ChronoStasisEntity>> CHRONO_STASIS = register("chrono_stasis",
			EntityType.Builder.<ChronoStasisEntity>of(ChronoStasisEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).clientTrackingRange(10).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<ChronoProjectileEntity>> CHRONO_PROJECTILE = register("chrono_projectile",
			EntityType.Builder.<ChronoProjectileEntity>of(ChronoProjectileEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(10).fireImmune());
	/**
	 * Player-sized MONSTER. Like YAMI and YAMI_FINAL_ARC, it has both a placement call in init and
	 * a put in registerAttributes.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<YamiDarkTriadEntity>> YAMI_DARK_TRIAD = register("yami_dark_triad",
			EntityType.Builder.<YamiDarkTriadEntity>of(YamiDarkTriadEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * YamiFinalArcEntity.init reads this holder through get() when it registers its placement. The
	 * constructor takes (EntityType, Level), which fits the factory shape that
	 * EntityType.Builder.of expects, so YamiFinalArcEntity::new can be passed directly.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<YamiFinalArcEntity>> YAMI_FINAL_ARC = register("yami_final_arc",
			EntityType.Builder.<YamiFinalArcEntity>of(YamiFinalArcEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * MISC although player-sized, so natural spawning does not pick it. registerAttributes still
	 * gives it a set. The init handler forwards no placement for it.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<EntranceExamMagicKnightEntity>> ENTRANCE_EXAM_MAGIC_KNIGHT = register("entrance_exam_magic_knight",
			EntityType.Builder.<EntranceExamMagicKnightEntity>of(EntranceExamMagicKnightEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * Player-sized, MISC and fire immune. Natural spawning skips it even though a placement call
	 * for it is forwarded in init.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ExercitusLeonumWarriorEntity>> EXERCITUS_LEONUM_WARRIOR = register("exercitus_leonum_warrior",
			EntityType.Builder.<ExercitusLeonumWarriorEntity>of(ExercitusLeonumWarriorEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).clientTrackingRange(10).fireImmune());
	/**
	 * The largest box in this class, 6.0 wide and 5.16 tall. Its default eye height is about 4.39,
	 * and its collision spans a six-block-wide footprint.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SeaDragonsCradleEntity>> SEA_DRAGONS_CRADLE = register("sea_dragons_cradle",
			EntityType.Builder.<SeaDragonsCradleEntity>of(SeaDragonsCradleEntity::new, MobCategory.MISC).sized(6.0F, 5.16F).clientTrackingRange(10).fireImmune());
	/**
	 * A CREATURE with a player-sized box. It gets both a placement call and an attribute set.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WanderingMerchantEntity>> WANDERING_MERCHANT = register("wandering_merchant",
			EntityType.Builder.<WanderingMerchantEntity>of(WanderingMerchantEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * MISC with a tracking range of 8 chunks (128 blocks). It has an attribute set but no
	 * placement call in init.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<DummyEntity>> DUMMY = register("dummy",
			EntityType.Builder.<DummyEntity>of(DummyEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).clientTrackingRange(8));
	/**
	 * A CREATURE. It sits under the passive spawn cap, unlike VANESSA_ENOTECA just below, which is
	 * a MONSTER.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<YunoGrinberryallEntity>> YUNO_GRINBERRYALL = register("yuno_grinberryall",
			EntityType.Builder.<YunoGrinberryallEntity>of(YunoGrinberryallEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<VanessaEnotecaEntity>> VANESSA_ENOTECA = register("vanessa_enoteca",
			EntityType.Builder.<VanessaEnotecaEntity>of(VanessaEnotecaEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * A player-sized CREATURE, not MISC. Its category therefore allows it to count toward the
	 * passive cap if its placement rule lets it spawn.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MagnaSwingEntity>> MAGNA_SWING = register("magna_swing",
			EntityType.Builder.<MagnaSwingEntity>of(MagnaSwingEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * This ASTA_* form and the four that follow, plus the YUNO_* forms after them, are all
	 * player-sized CREATURE types with tracking range 10. Each has a placement call and an
	 * attribute put.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AstaWitchForestEntity>> ASTA_WITCH_FOREST = register("asta_witch_forest",
			EntityType.Builder.<AstaWitchForestEntity>of(AstaWitchForestEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<AstaElfReincarnationEntity>> ASTA_ELF_REINCARNATION = register("asta_elf_reincarnation",
			EntityType.Builder.<AstaElfReincarnationEntity>of(AstaElfReincarnationEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<AstaDarkTriadEntity>> ASTA_DARK_TRIAD = register("asta_dark_triad",
			EntityType.Builder.<AstaDarkTriadEntity>of(AstaDarkTriadEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<AstaSpadeRaidEntity>> ASTA_SPADE_RAID = register("asta_spade_raid",
			EntityType.Builder.<AstaSpadeRaidEntity>of(AstaSpadeRaidEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<AstaFinalArcEntity>> ASTA_FINAL_ARC = register("asta_final_arc",
			EntityType.Builder.<AstaFinalArcEntity>of(AstaFinalArcEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * This first YUNO_* form and the others share the same CREATURE settings as the ASTA_* forms
	 * above.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<YunoRoyalKnightEntity>> YUNO_ROYAL_KNIGHT = register("yuno_royal_knight",
			EntityType.Builder.<YunoRoyalKnightEntity>of(YunoRoyalKnightEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<YunoElfReincarnationEntity>> YUNO_ELF_REINCARNATION = register("yuno_elf_reincarnation",
			EntityType.Builder.<YunoElfReincarnationEntity>of(YunoElfReincarnationEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<YunoDarkTriadEntity>> YUNO_DARK_TRIAD = register("yuno_dark_triad",
			EntityType.Builder.<YunoDarkTriadEntity>of(YunoDarkTriadEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<YunoSpadeRaidEntity>> YUNO_SPADE_RAID = register("yuno_spade_raid",
			EntityType.Builder.<YunoSpadeRaidEntity>of(YunoSpadeRaidEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<YunoFinalArcEntity>> YUNO_FINAL_ARC = register("yuno_final_arc",
			EntityType.Builder.<YunoFinalArcEntity>of(YunoFinalArcEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * Fire immune like MEREOLEONA and MEREOLEONA_FINAL_ARC. It is a MONSTER, so it counts against
	 * the hostile cap.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MereoleonaSpadeRaidEntity>> MEREOLEONA_SPADE_RAID = register("mereoleona_spade_raid",
			EntityType.Builder.<MereoleonaSpadeRaidEntity>of(MereoleonaSpadeRaidEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<MereoleonaFinalArcEntity>> MEREOLEONA_FINAL_ARC = register("mereoleona_final_arc",
			EntityType.Builder.<MereoleonaFinalArcEntity>of(MereoleonaFinalArcEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<LiebeEntity>> LIEBE = register("liebe",
			EntityType.Builder.<LiebeEntity>of(LiebeEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * A player-sized CREATURE. registerAttributes gives it a set, but the init handler has no
	 * placement call for it. The same holds for MAGNA_SPADE_RAID below.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MagnaRoyalKnightEntity>> MAGNA_ROYAL_KNIGHT = register("magna_royal_knight",
			EntityType.Builder.<MagnaRoyalKnightEntity>of(MagnaRoyalKnightEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<MagnaSpadeRaidEntity>> MAGNA_SPADE_RAID = register("magna_spade_raid",
			EntityType.Builder.<MagnaSpadeRaidEntity>of(MagnaSpadeRaidEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * A player-sized MONSTER without fire immunity. LAEVATEINN and HARPE below are half-block MISC
	 * boxes that are fire immune.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<MarsEntity>> MARS = register("mars",
			EntityType.Builder.<MarsEntity>of(MarsEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<LaevateinnEntity>> LAEVATEINN = register("laevateinn",
			EntityType.Builder.<LaevateinnEntity>of(LaevateinnEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(10).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<HarpeEntity>> HARPE = register("harpe",
			EntityType.Builder.<HarpeEntity>of(HarpeEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(10).fireImmune());
	/**
	 * Player-sized MISC without fire immunity. It has an attribute set and no placement call in
	 * init.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<TalosPuppetEntity>> TALOS_PUPPET = register("talos_puppet",
			EntityType.Builder.<TalosPuppetEntity>of(TalosPuppetEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<CrystalMarchEntity>> CRYSTAL_MARCH = register("crystal_march",
			EntityType.Builder.<CrystalMarchEntity>of(CrystalMarchEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).clientTrackingRange(10).fireImmune());
	/**
	 * This JACK_* form, the LUCK_* forms and WITCH_QUEEN are player-sized MONSTER types with
	 * tracking range 10.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<JackTheRipperEntity>> JACK_THE_RIPPER = register("jack_the_ripper",
			EntityType.Builder.<JackTheRipperEntity>of(JackTheRipperEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<JackSpadeRaidEntity>> JACK_SPADE_RAID = register("jack_spade_raid",
			EntityType.Builder.<JackSpadeRaidEntity>of(JackSpadeRaidEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<LuckVoltiaEntity>> LUCK_VOLTIA = register("luck_voltia",
			EntityType.Builder.<LuckVoltiaEntity>of(LuckVoltiaEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<LuckElfReincarnationEntity>> LUCK_ELF_REINCARNATION = register("luck_elf_reincarnation",
			EntityType.Builder.<LuckElfReincarnationEntity>of(LuckElfReincarnationEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * LUCK_SPADE_RAID has an attribute set, but init forwards no placement for it. LUCK_VOLTIA and
	 * LUCK_ELF_REINCARNATION do have placement calls.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<LuckSpadeRaidEntity>> LUCK_SPADE_RAID = register("luck_spade_raid",
			EntityType.Builder.<LuckSpadeRaidEntity>of(LuckSpadeRaidEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<WitchQueenEntity>> WITCH_QUEEN = register("witch_queen",
			EntityType.Builder.<WitchQueenEntity>of(WitchQueenEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * The NOELLE_* forms are player-sized CREATURE types, in the passive category like the ASTA_*
	 * and YUNO_* forms.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<NoelleSilvaEntity>> NOELLE_SILVA = register("noelle_silva",
			EntityType.Builder.<NoelleSilvaEntity>of(NoelleSilvaEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<NoelleElfReincarnationEntity>> NOELLE_ELF_REINCARNATION = register("noelle_elf_reincarnation",
			EntityType.Builder.<NoelleElfReincarnationEntity>of(NoelleElfReincarnationEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<NoelleHeartKingdomEntity>> NOELLE_HEART_KINGDOM = register("noelle_heart_kingdom",
			EntityType.Builder.<NoelleHeartKingdomEntity>of(NoelleHeartKingdomEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<NoelleSpadeRaidEntity>> NOELLE_SPADE_RAID = register("noelle_spade_raid",
			EntityType.Builder.<NoelleSpadeRaidEntity>of(NoelleSpadeRaidEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<NoelleFinalArcEntity>> NOELLE_FINAL_ARC = register("noelle_final_arc",
			EntityType.Builder.<NoelleFinalArcEntity>of(NoelleFinalArcEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<PatryEntity>> PATRY = register("patry",
			EntityType.Builder.<PatryEntity>of(PatryEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * The box is 3.0 wide and 2.0 tall, with a default eye height of 1.7. It is MISC and fire
	 * immune.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<WhalePassageEntity>> WHALE_PASSAGE = register("whale_passage",
			EntityType.Builder.<WhalePassageEntity>of(WhalePassageEntity::new, MobCategory.MISC).sized(3.0F, 2.0F).clientTrackingRange(10).fireImmune());
	public static final DeferredHolder<EntityType<?>, EntityType<GadjahEntity>> GADJAH = register("gadjah",
			EntityType.Builder.<GadjahEntity>of(GadjahEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<SekkeBronzazzaEntity>> SEKKE_BRONZAZZA = register("sekke_bronzazza",
			EntityType.Builder.<SekkeBronzazzaEntity>of(SekkeBronzazzaEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * The NOZEL_* forms are MONSTER types, unlike the NOELLE_* forms above, which are CREATURE.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<NozelSilvaEntity>> NOZEL_SILVA = register("nozel_silva",
			EntityType.Builder.<NozelSilvaEntity>of(NozelSilvaEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<NozelFinalArcEntity>> NOZEL_FINAL_ARC = register("nozel_final_arc",
			EntityType.Builder.<NozelFinalArcEntity>of(NozelFinalArcEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * Player-sized MISC. It gets both a placement call and an attribute set.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<RealDoubleEntity>> REAL_DOUBLE = register("real_double",
			EntityType.Builder.<RealDoubleEntity>of(RealDoubleEntity::new, MobCategory.MISC).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<GaucheAdlaiEntity>> GAUCHE_ADLAI = register("gauche_adlai",
			EntityType.Builder.<GaucheAdlaiEntity>of(GaucheAdlaiEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<GaucheSpadeRaidEntity>> GAUCHE_SPADE_RAID = register("gauche_spade_raid",
			EntityType.Builder.<GaucheSpadeRaidEntity>of(GaucheSpadeRaidEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<GaucheFinalArcEntity>> GAUCHE_FINAL_ARC = register("gauche_final_arc",
			EntityType.Builder.<GaucheFinalArcEntity>of(GaucheFinalArcEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * The smallest box here, a 0.3 cube, with a default eye height of about 0.26. It is MISC
	 * without fire immunity.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<RougeEntity>> ROUGE = register("rouge",
			EntityType.Builder.<RougeEntity>of(RougeEntity::new, MobCategory.MISC).sized(0.3F, 0.3F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<VettoEntity>> VETTO = register("vetto",
			EntityType.Builder.<VettoEntity>of(VettoEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<FinralRoulacaseEntity>> FINRAL_ROULACASE = register("finral_roulacase",
			EntityType.Builder.<FinralRoulacaseEntity>of(FinralRoulacaseEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<FinralRoyalKnightEntity>> FINRAL_ROYAL_KNIGHT = register("finral_royal_knight",
			EntityType.Builder.<FinralRoyalKnightEntity>of(FinralRoyalKnightEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<FinralSpadeRaidEntity>> FINRAL_SPADE_RAID = register("finral_spade_raid",
			EntityType.Builder.<FinralSpadeRaidEntity>of(FinralSpadeRaidEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<LangrisVaudeEntity>> LANGRIS_VAUDE = register("langris_vaude",
			EntityType.Builder.<LangrisVaudeEntity>of(LangrisVaudeEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<LangrisSpadeRaidEntity>> LANGRIS_SPADE_RAID = register("langris_spade_raid",
			EntityType.Builder.<LangrisSpadeRaidEntity>of(LangrisSpadeRaidEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * A CREATURE with a box 1.0 wide and 2.5 tall, both larger than the player-sized entries
	 * around it. Its default eye height is 2.125.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<UndineEntity>> UNDINE = register("undine",
			EntityType.Builder.<UndineEntity>of(UndineEntity::new, MobCategory.CREATURE).sized(1.0F, 2.5F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<JesterGarandrosEntity>> JESTER_GARANDROS = register("jester_garandros",
			EntityType.Builder.<JesterGarandrosEntity>of(JesterGarandrosEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<LotusWhomaltEntity>> LOTUS_WHOMALT = register("lotus_whomalt",
			EntityType.Builder.<LotusWhomaltEntity>of(LotusWhomaltEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<LemielSilvamillionEntity>> LEMIEL_SILVAMILLION = register("lemiel_silvamillion",
			EntityType.Builder.<LemielSilvamillionEntity>of(LemielSilvamillionEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<SecreSwallowtailEntity>> SECRE_SWALLOWTAIL = register("secre_swallowtail",
			EntityType.Builder.<SecreSwallowtailEntity>of(SecreSwallowtailEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<ZoraIdealeEntity>> ZORA_IDEALE = register("zora_ideale",
			EntityType.Builder.<ZoraIdealeEntity>of(ZoraIdealeEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<ZoraSpadeRaidEntity>> ZORA_SPADE_RAID = register("zora_spade_raid",
			EntityType.Builder.<ZoraSpadeRaidEntity>of(ZoraSpadeRaidEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<NachtFaustEntity>> NACHT_FAUST = register("nacht_faust",
			EntityType.Builder.<NachtFaustEntity>of(NachtFaustEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<NachtFinalArcEntity>> NACHT_FINAL_ARC = register("nacht_final_arc",
			EntityType.Builder.<NachtFinalArcEntity>of(NachtFinalArcEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<FanaEntity>> FANA = register("fana",
			EntityType.Builder.<FanaEntity>of(FanaEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<RhyaEntity>> RHYA = register("rhya",
			EntityType.Builder.<RhyaEntity>of(RhyaEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<ValtosEntity>> VALTOS = register("valtos",
			EntityType.Builder.<ValtosEntity>of(ValtosEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<RadesSpiritoEntity>> RADES_SPIRITO = register("rades_spirito",
			EntityType.Builder.<RadesSpiritoEntity>of(RadesSpiritoEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * NO_4_JIMMY through ORDINARY_CORPSE use a tracking range of 8 chunks (128 blocks) instead of
	 * the 10 used by the surrounding MONSTER types.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<No4JimmyEntity>> NO_4_JIMMY = register("no_4_jimmy",
			EntityType.Builder.<No4JimmyEntity>of(No4JimmyEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(8));
	public static final DeferredHolder<EntityType<?>, EntityType<No3DavidEntity>> NO_3_DAVID = register("no_3_david",
			EntityType.Builder.<No3DavidEntity>of(No3DavidEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(8));
	public static final DeferredHolder<EntityType<?>, EntityType<No2AlfredEntity>> NO_2_ALFRED = register("no_2_alfred",
			EntityType.Builder.<No2AlfredEntity>of(No2AlfredEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(8));
	public static final DeferredHolder<EntityType<?>, EntityType<No1CarlEntity>> NO_1_CARL = register("no_1_carl",
			EntityType.Builder.<No1CarlEntity>of(No1CarlEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(8));
	public static final DeferredHolder<EntityType<?>, EntityType<No0MichaelCaesarEntity>> NO_0_MICHAEL_CAESAR = register("no_0_michael_caesar",
			EntityType.Builder.<No0MichaelCaesarEntity>of(No0MichaelCaesarEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(8));
	public static final DeferredHolder<EntityType<?>, EntityType<OrdinaryCorpseEntity>> ORDINARY_CORPSE = register("ordinary_corpse",
			EntityType.Builder.<OrdinaryCorpseEntity>of(OrdinaryCorpseEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(8));
	public static final DeferredHolder<EntityType<?>, EntityType<RadesElfReincarnationEntity>> RADES_ELF_REINCARNATION = register("rades_elf_reincarnation",
			EntityType.Builder.<RadesElfReincarnationEntity>of(RadesElfReincarnationEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * A large MISC box, 3.2 wide and 2.65 tall, without fire immunity. Its default eye height is
	 * about 2.25.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<StickySalamanderEntity>> STICKY_SALAMANDER = register("sticky_salamander",
			EntityType.Builder.<StickySalamanderEntity>of(StickySalamanderEntity::new, MobCategory.MISC).sized(3.2F, 2.65F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<SallyEntity>> SALLY = register("sally",
			EntityType.Builder.<SallyEntity>of(SallyEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<FuegoleonVermillionEntity>> FUEGOLEON_VERMILLION = register("fuegoleon_vermillion",
			EntityType.Builder.<FuegoleonVermillionEntity>of(FuegoleonVermillionEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<FuegoleonElfReincarnationEntity>> FUEGOLEON_ELF_REINCARNATION = register("fuegoleon_elf_reincarnation",
			EntityType.Builder.<FuegoleonElfReincarnationEntity>of(FuegoleonElfReincarnationEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<FuegoleonFinalArcEntity>> FUEGOLEON_FINAL_ARC = register("fuegoleon_final_arc",
			EntityType.Builder.<FuegoleonFinalArcEntity>of(FuegoleonFinalArcEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<LeopoldVermillionEntity>> LEOPOLD_VERMILLION = register("leopold_vermillion",
			EntityType.Builder.<LeopoldVermillionEntity>of(LeopoldVermillionEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<LeopoldHeartKingdomEntity>> LEOPOLD_HEART_KINGDOM = register("leopold_heart_kingdom",
			EntityType.Builder.<LeopoldHeartKingdomEntity>of(LeopoldHeartKingdomEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<LeopoldFinalArcEntity>> LEOPOLD_FINAL_ARC = register("leopold_final_arc",
			EntityType.Builder.<LeopoldFinalArcEntity>of(LeopoldFinalArcEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<LadrosEntity>> LADROS = register("ladros",
			EntityType.Builder.<LadrosEntity>of(LadrosEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<LichtEntity>> LICHT = register("licht",
			EntityType.Builder.<LichtEntity>of(LichtEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<LichtElfReincarnationEntity>> LICHT_ELF_REINCARNATION = register("licht_elf_reincarnation",
			EntityType.Builder.<LichtElfReincarnationEntity>of(LichtElfReincarnationEntity::new, MobCategory.MONSTER).sized(0.6F, 1.8F).clientTrackingRange(10));
	/**
	 * LILITH, NAAMAH and their fusion are taller than a player: 2.75, 3.15 and 3.8 blocks. That
	 * gives default eye heights of about 2.34, 2.68 and 3.23.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<LilithEntity>> LILITH = register("lilith",
			EntityType.Builder.<LilithEntity>of(LilithEntity::new, MobCategory.MONSTER).sized(1.05F, 2.75F).clientTrackingRange(10));
	public static final DeferredHolder<EntityType<?>, EntityType<NaamahEntity>> NAAMAH = register("naamah",
			EntityType.Builder.<NaamahEntity>of(NaamahEntity::new, MobCategory.MONSTER).sized(1.05F, 3.15F).clientTrackingRange(10));
	/**
	 * The widest of the three at 1.4. Each of these three types has both a placement call and an
	 * attribute put.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<LilithNaamahFusionEntity>> LILITH_NAAMAH_FUSION = register("lilith_naamah_fusion",
			EntityType.Builder.<LilithNaamahFusionEntity>of(LilithNaamahFusionEntity::new, MobCategory.MONSTER).sized(1.4F, 3.8F).clientTrackingRange(10));
	/**
	 * MISC with a 0.8 by 0.9 box and a tracking range of 8. registerAttributes has no put for it.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<GrimoireEntity>> GRIMOIRE = register("grimoire",
			EntityType.Builder.<GrimoireEntity>of(GrimoireEntity::new, MobCategory.MISC).sized(0.8F, 0.9F).clientTrackingRange(8));
	/**
	 * Tracking range 4 sends it only to clients within 64 blocks. updateInterval 20 spaces
	 * position updates 20 ticks apart, one per second at 20 ticks per second. The builder's
	 * default of 3 ticks would give about 6.7 per second.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<AntiMagicSwordProjectileEntity>> ANTI_MAGIC_SWORD_PROJECTILE = register("anti_magic_sword_projectile",
			EntityType.Builder.<AntiMagicSwordProjectileEntity>of(AntiMagicSwordProjectileEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).clientTrackingRange(4).updateInterval(20));
	/**
	 * A 2.0 by 2.2 MISC box with a tracking range of 8. Neither handler below lists it.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<EntranceExamTargetEntity>> ENTRANCE_EXAM_TARGET = register("entrance_exam_target",
			EntityType.Builder.<EntranceExamTargetEntity>of(EntranceExamTargetEntity::new, MobCategory.MISC).sized(2.0F, 2.2F).clientTrackingRange(8));

	/**
	 * T is inferred from the builder, so each field gets a holder typed to its own entity class,
	 * for example EntityType<DrouotEntity>. Callers can then use get() without a cast.
	 */
	private static <T extends Entity> DeferredHolder<EntityType<?>, EntityType<T>> register(String name, EntityType.Builder<T> builder) {
		// The lambda captures the already configured builder, and build runs only when the
		// register asks for the value during registration, not during class initialization. The
		// same plain name is both the registry path under "ixnetix" and the id string given to
		// build.
		return REGISTRY.register(name, () -> builder.build(name));
	}

	/**
	 * Each type's own placement rule; REPLACE in those rules lets a later registration win.
	 */
	@SubscribeEvent
	public static void init(RegisterSpawnPlacementsEvent event) {
		// The event reaches this handler through the mod-bus subscription on the class, after the
		// entity registry is filled. Each line forwards it to one entity class's static init,
		// which registers that type's rule. A class that registers for a type not yet in the
		// registry would fail at its get() call.
		DrouotEntity.init(event);
		MereoleonaEntity.init(event);
		BroomEntityEntity.init(event);
		BlackSlashEntity.init(event);
		AntiBirdEntity.init(event);
		CrazyCycloneEntityEntity.init(event);
		DimensionSlashEntity.init(event);
		DeathThrustEntity.init(event);
		BlackBladeEntity.init(event);
		LightlessSlashEntity.init(event);
		BlackHoleEntity.init(event);
		BlackMoonEntity.init(event);
		BlackCocoonEntity.init(event);
		BanditEntity.init(event);
		TrapSpellEntity.init(event);
		DemonSlayerEntityEntity.init(event);
		MagicKnightEntity.init(event);
		AstaEntity.init(event);
		// YamiEntity.init registers the plain YAMI type. The two other Yami forms, YAMI_DARK_TRIAD
		// and YAMI_FINAL_ARC, are registered by their own classes further down.
		YamiEntity.init(event);
		ToweringTornadoEntity.init(event);
		WindBladesShowerEntity.init(event);
		SwiftWhiteHawkEntity.init(event);
		HeavenlyWindArkEntity.init(event);
		LightSwordOfJudgementEntity.init(event);
		ThunderclapCrumblingOrbEntity.init(event);
		ChronoStasisEntity.init(event);
		ChronoProjectileEntity.init(event);
		YamiDarkTriadEntity.init(event);
		// Registers YAMI_FINAL_ARC with ON_GROUND placement on the MOTION_BLOCKING_NO_LEAVES
		// heightmap. That heightmap takes the surface under leaves, so a tree canopy is not chosen
		// as ground. The position test is left to CloverCharacterSpawning.check with a
		// CloverYamiEntity instance filter, which YamiFinalArcEntity passes because it extends
		// CloverYamiEntity.
		YamiFinalArcEntity.init(event);
		ExercitusLeonumWarriorEntity.init(event);
		SeaDragonsCradleEntity.init(event);
		WanderingMerchantEntity.init(event);
		YunoGrinberryallEntity.init(event);
		VanessaEnotecaEntity.init(event);
		MagnaSwingEntity.init(event);
		AstaWitchForestEntity.init(event);
		AstaElfReincarnationEntity.init(event);
		AstaDarkTriadEntity.init(event);
		AstaSpadeRaidEntity.init(event);
		// This ASTA_* call and the YUNO_* calls below are forwarded in the same order their
		// holders are declared, so each line can be matched against its field.
		AstaFinalArcEntity.init(event);
		YunoRoyalKnightEntity.init(event);
		YunoElfReincarnationEntity.init(event);
		YunoDarkTriadEntity.init(event);
		YunoSpadeRaidEntity.init(event);
		YunoFinalArcEntity.init(event);
		MereoleonaSpadeRaidEntity.init(event);
		MereoleonaFinalArcEntity.init(event);
		LiebeEntity.init(event);
		MarsEntity.init(event);
		LaevateinnEntity.init(event);
		HarpeEntity.init(event);
		CrystalMarchEntity.init(event);
		JackTheRipperEntity.init(event);
		JackSpadeRaidEntity.init(event);
		LuckVoltiaEntity.init(event);
		LuckElfReincarnationEntity.init(event);
		WitchQueenEntity.init(event);
		NoelleSilvaEntity.init(event);
		NoelleElfReincarnationEntity.init(event);
		NoelleHeartKingdomEntity.init(event);
		NoelleSpadeRaidEntity.init(event);
		NoelleFinalArcEntity.init(event);
		PatryEntity.init(event);
		WhalePassageEntity.init(event);
		GadjahEntity.init(event);
		SekkeBronzazzaEntity.init(event);
		NozelSilvaEntity.init(event);
		NozelFinalArcEntity.init(event);
		RealDoubleEntity.init(event);
		GaucheAdlaiEntity.init(event);
		GaucheSpadeRaidEntity.init(event);
		GaucheFinalArcEntity.init(event);
		// ROUGE gets a placement call even though its MISC category keeps natural spawning from
		// choosing it. Whether the rule ever applies depends on how the type is spawned.
		RougeEntity.init(event);
		VettoEntity.init(event);
		FinralRoulacaseEntity.init(event);
		FinralRoyalKnightEntity.init(event);
		FinralSpadeRaidEntity.init(event);
		LangrisVaudeEntity.init(event);
		LangrisSpadeRaidEntity.init(event);
		UndineEntity.init(event);
		JesterGarandrosEntity.init(event);
		LotusWhomaltEntity.init(event);
		LemielSilvamillionEntity.init(event);
		SecreSwallowtailEntity.init(event);
		ZoraIdealeEntity.init(event);
		ZoraSpadeRaidEntity.init(event);
		NachtFaustEntity.init(event);
		NachtFinalArcEntity.init(event);
		FanaEntity.init(event);
		RhyaEntity.init(event);
		ValtosEntity.init(event);
		RadesSpiritoEntity.init(event);
		// NO_4_JIMMY through NO_0_MICHAEL_CAESAR are forwarded in descending number, following the
		// order of their holder declarations.
		No4JimmyEntity.init(event);
		No3DavidEntity.init(event);
		No2AlfredEntity.init(event);
		No1CarlEntity.init(event);
		No0MichaelCaesarEntity.init(event);
		OrdinaryCorpseEntity.init(event);
		RadesElfReincarnationEntity.init(event);
		StickySalamanderEntity.init(event);
		SallyEntity.init(event);
		FuegoleonVermillionEntity.init(event);
		FuegoleonElfReincarnationEntity.init(event);
		FuegoleonFinalArcEntity.init(event);
		LeopoldVermillionEntity.init(event);
		LeopoldHeartKingdomEntity.init(event);
		LeopoldFinalArcEntity.init(event);
		LadrosEntity.init(event);
		LichtEntity.init(event);
		LichtElfReincarnationEntity.init(event);
		LilithEntity.init(event);
		NaamahEntity.init(event);
		// This is the last placement call. Its class reads LILITH_NAAMAH_FUSION like the others,
		// so the handler relies on all holders being bound by the time the event fires.
		LilithNaamahFusionEntity.init(event);
	}

	/**
	 * A living type without attributes cannot be created, so every living type is listed.
	 */
	@SubscribeEvent
	public static void registerAttributes(EntityAttributeCreationEvent event) {
		// event.put accepts only an EntityType of a LivingEntity subtype, so the compiler confirms
		// that each type listed here is living. That includes the half-block MISC ones such as
		// BLACK_SLASH. build() turns each class's builder into the finished AttributeSupplier that
		// new instances read their base values from.
		event.put(DROUOT.get(), DrouotEntity.createAttributes().build());
		event.put(MEREOLEONA.get(), MereoleonaEntity.createAttributes().build());
		event.put(BROOM_ENTITY.get(), BroomEntityEntity.createAttributes().build());
		// BLACK_SLASH and the similar MISC types that follow get full attribute sets here. This
		// matches their being living entities rather than plain entities.
		event.put(BLACK_SLASH.get(), BlackSlashEntity.createAttributes().build());
		event.put(ANTI_BIRD.get(), AntiBirdEntity.createAttributes().build());
		event.put(CRAZY_CYCLONE_ENTITY.get(), CrazyCycloneEntityEntity.createAttributes().build());
		event.put(DIMENSION_SLASH.get(), DimensionSlashEntity.createAttributes().build());
		event.put(DEATH_THRUST.get(), DeathThrustEntity.createAttributes().build());
		event.put(BLACK_BLADE.get(), BlackBladeEntity.createAttributes().build());
		event.put(LIGHTLESS_SLASH.get(), LightlessSlashEntity.createAttributes().build());
		event.put(BLACK_HOLE.get(), BlackHoleEntity.createAttributes().build());
		event.put(BLACK_MOON.get(), BlackMoonEntity.createAttributes().build());
		event.put(BLACK_COCOON.get(), BlackCocoonEntity.createAttributes().build());
		event.put(BANDIT.get(), BanditEntity.createAttributes().build());
		event.put(TRAP_SPELL.get(), TrapSpellEntity.createAttributes().build());
		event.put(DEMON_SLAYER_ENTITY.get(), DemonSlayerEntityEntity.createAttributes().build());
		event.put(MAGIC_KNIGHT.get(), MagicKnightEntity.createAttributes().build());
		event.put(ASTA.get(), AstaEntity.createAttributes().build());
		// Each line calls the class's createAttributes afresh, so the builder a class returns is
		// used once and then discarded after build.
		event.put(YAMI.get(), YamiEntity.createAttributes().build());
		event.put(TOWERING_TORNADO.get(), ToweringTornadoEntity.createAttributes().build());
		event.put(WIND_BLADES_SHOWER.get(), WindBladesShowerEntity.createAttributes().build());
		event.put(SWIFT_WHITE_HAWK.get(), SwiftWhiteHawkEntity.createAttributes().build());
		event.put(HEAVENLY_WIND_ARK.get(), HeavenlyWindArkEntity.createAttributes().build());
		event.put(LIGHT_SWORD_OF_JUDGEMENT.get(), LightSwordOfJudgementEntity.createAttributes().build());
		event.put(THUNDERCLAP_CRUMBLING_ORB.get(), ThunderclapCrumblingOrbEntity.createAttributes().build());
		event.put(CHRONO_STASIS.get(), ChronoStasisEntity.createAttributes().build());
		event.put(CHRONO_PROJECTILE.get(), ChronoProjectileEntity.createAttributes().build());
		event.put(YAMI_DARK_TRIAD.get(), YamiDarkTriadEntity.createAttributes().build());
		// YamiFinalArcEntity.createAttributes starts from Mob.createMobAttributes, whose follow
		// range is 16, and adds 42 over it. The builder keeps one entry per attribute, so the
		// later add wins. A MAX_HEALTH of 500 makes a new instance start with 500 health, which is
		// 250 hearts at two points per heart.
		event.put(YAMI_FINAL_ARC.get(), YamiFinalArcEntity.createAttributes().build());
		// ENTRANCE_EXAM_MAGIC_KNIGHT has a set here although the init handler forwards no
		// placement for it. Attributes are needed for any living instance, however it is created.
		event.put(ENTRANCE_EXAM_MAGIC_KNIGHT.get(), EntranceExamMagicKnightEntity.createAttributes().build());
		event.put(EXERCITUS_LEONUM_WARRIOR.get(), ExercitusLeonumWarriorEntity.createAttributes().build());
		event.put(SEA_DRAGONS_CRADLE.get(), SeaDragonsCradleEntity.createAttributes().build());
		event.put(WANDERING_MERCHANT.get(), WanderingMerchantEntity.createAttributes().build());
		// DUMMY is MISC with no placement call, yet as a living type it still needs this set
		// before an instance can be built.
		event.put(DUMMY.get(), DummyEntity.createAttributes().build());
		event.put(YUNO_GRINBERRYALL.get(), YunoGrinberryallEntity.createAttributes().build());
		event.put(VANESSA_ENOTECA.get(), VanessaEnotecaEntity.createAttributes().build());
		event.put(MAGNA_SWING.get(), MagnaSwingEntity.createAttributes().build());
		event.put(ASTA_WITCH_FOREST.get(), AstaWitchForestEntity.createAttributes().build());
		event.put(ASTA_ELF_REINCARNATION.get(), AstaElfReincarnationEntity.createAttributes().build());
		event.put(ASTA_DARK_TRIAD.get(), AstaDarkTriadEntity.createAttributes().build());
		event.put(ASTA_SPADE_RAID.get(), AstaSpadeRaidEntity.createAttributes().build());
		event.put(ASTA_FINAL_ARC.get(), AstaFinalArcEntity.createAttributes().build());
		event.put(YUNO_ROYAL_KNIGHT.get(), YunoRoyalKnightEntity.createAttributes().build());
		event.put(YUNO_ELF_REINCARNATION.get(), YunoElfReincarnationEntity.createAttributes().build());
		event.put(YUNO_DARK_TRIAD.get(), YunoDarkTriadEntity.createAttributes().build());
		event.put(YUNO_SPADE_RAID.get(), YunoSpadeRaidEntity.createAttributes().build());
		event.put(YUNO_FINAL_ARC.get(), YunoFinalArcEntity.createAttributes().build());
		event.put(MEREOLEONA_SPADE_RAID.get(), MereoleonaSpadeRaidEntity.createAttributes().build());
		event.put(MEREOLEONA_FINAL_ARC.get(), MereoleonaFinalArcEntity.createAttributes().build());
		event.put(LIEBE.get(), LiebeEntity.createAttributes().build());
		event.put(MAGNA_ROYAL_KNIGHT.get(), MagnaRoyalKnightEntity.createAttributes().build());
		event.put(MAGNA_SPADE_RAID.get(), MagnaSpadeRaidEntity.createAttributes().build());
		event.put(MARS.get(), MarsEntity.createAttributes().build());
		event.put(LAEVATEINN.get(), LaevateinnEntity.createAttributes().build());
		event.put(HARPE.get(), HarpeEntity.createAttributes().build());
		// TALOS_PUPPET's set is registered here, while the init handler has no call for it.
		event.put(TALOS_PUPPET.get(), TalosPuppetEntity.createAttributes().build());
		event.put(CRYSTAL_MARCH.get(), CrystalMarchEntity.createAttributes().build());
		event.put(JACK_THE_RIPPER.get(), JackTheRipperEntity.createAttributes().build());
		event.put(JACK_SPADE_RAID.get(), JackSpadeRaidEntity.createAttributes().build());
		event.put(LUCK_VOLTIA.get(), LuckVoltiaEntity.createAttributes().build());
		event.put(LUCK_ELF_REINCARNATION.get(), LuckElfReincarnationEntity.createAttributes().build());
		event.put(LUCK_SPADE_RAID.get(), LuckSpadeRaidEntity.createAttributes().build());
		event.put(WITCH_QUEEN.get(), WitchQueenEntity.createAttributes().build());
		event.put(NOELLE_SILVA.get(), NoelleSilvaEntity.createAttributes().build());
		event.put(NOELLE_ELF_REINCARNATION.get(), NoelleElfReincarnationEntity.createAttributes().build());
		event.put(NOELLE_HEART_KINGDOM.get(), NoelleHeartKingdomEntity.createAttributes().build());
		event.put(NOELLE_SPADE_RAID.get(), NoelleSpadeRaidEntity.createAttributes().build());
		event.put(NOELLE_FINAL_ARC.get(), NoelleFinalArcEntity.createAttributes().build());
		event.put(PATRY.get(), PatryEntity.createAttributes().build());
		// WHALE_PASSAGE is fire immune and MISC, but put still requires it to be living, so its
		// class must supply attributes like the mobs around it.
		event.put(WHALE_PASSAGE.get(), WhalePassageEntity.createAttributes().build());
		event.put(GADJAH.get(), GadjahEntity.createAttributes().build());
		event.put(SEKKE_BRONZAZZA.get(), SekkeBronzazzaEntity.createAttributes().build());
		event.put(NOZEL_SILVA.get(), NozelSilvaEntity.createAttributes().build());
		event.put(NOZEL_FINAL_ARC.get(), NozelFinalArcEntity.createAttributes().build());
		event.put(REAL_DOUBLE.get(), RealDoubleEntity.createAttributes().build());
		event.put(GAUCHE_ADLAI.get(), GaucheAdlaiEntity.createAttributes().build());
		event.put(GAUCHE_SPADE_RAID.get(), GaucheSpadeRaidEntity.createAttributes().build());
		event.put(GAUCHE_FINAL_ARC.get(), GaucheFinalArcEntity.createAttributes().build());
		event.put(ROUGE.get(), RougeEntity.createAttributes().build());
		event.put(VETTO.get(), VettoEntity.createAttributes().build());
		event.put(FINRAL_ROULACASE.get(), FinralRoulacaseEntity.createAttributes().build());
		event.put(FINRAL_ROYAL_KNIGHT.get(), FinralRoyalKnightEntity.createAttributes().build());
		event.put(FINRAL_SPADE_RAID.get(), FinralSpadeRaidEntity.createAttributes().build());
		event.put(LANGRIS_VAUDE.get(), LangrisVaudeEntity.createAttributes().build());
		event.put(LANGRIS_SPADE_RAID.get(), LangrisSpadeRaidEntity.createAttributes().build());
		event.put(UNDINE.get(), UndineEntity.createAttributes().build());
		event.put(JESTER_GARANDROS.get(), JesterGarandrosEntity.createAttributes().build());
		event.put(LOTUS_WHOMALT.get(), LotusWhomaltEntity.createAttributes().build());
		event.put(LEMIEL_SILVAMILLION.get(), LemielSilvamillionEntity.createAttributes().build());
		event.put(SECRE_SWALLOWTAIL.get(), SecreSwallowtailEntity.createAttributes().build());
		event.put(ZORA_IDEALE.get(), ZoraIdealeEntity.createAttributes().build());
		event.put(ZORA_SPADE_RAID.get(), ZoraSpadeRaidEntity.createAttributes().build());
		event.put(NACHT_FAUST.get(), NachtFaustEntity.createAttributes().build());
		event.put(NACHT_FINAL_ARC.get(), NachtFinalArcEntity.createAttributes().build());
		event.put(FANA.get(), FanaEntity.createAttributes().build());
		event.put(RHYA.get(), RhyaEntity.createAttributes().build());
		event.put(VALTOS.get(), ValtosEntity.createAttributes().build());
		event.put(RADES_SPIRITO.get(), RadesSpiritoEntity.createAttributes().build());
		// The NO_* sets are registered in the same descending order as their holders and placement
		// calls.
		event.put(NO_4_JIMMY.get(), No4JimmyEntity.createAttributes().build());
		event.put(NO_3_DAVID.get(), No3DavidEntity.createAttributes().build());
		event.put(NO_2_ALFRED.get(), No2AlfredEntity.createAttributes().build());
		event.put(NO_1_CARL.get(), No1CarlEntity.createAttributes().build());
		event.put(NO_0_MICHAEL_CAESAR.get(), No0MichaelCaesarEntity.createAttributes().build());
		event.put(ORDINARY_CORPSE.get(), OrdinaryCorpseEntity.createAttributes().build());
		event.put(RADES_ELF_REINCARNATION.get(), RadesElfReincarnationEntity.createAttributes().build());
		event.put(STICKY_SALAMANDER.get(), StickySalamanderEntity.createAttributes().build());
		event.put(SALLY.get(), SallyEntity.createAttributes().build());
		event.put(FUEGOLEON_VERMILLION.get(), FuegoleonVermillionEntity.createAttributes().build());
		event.put(FUEGOLEON_ELF_REINCARNATION.get(), FuegoleonElfReincarnationEntity.createAttributes().build());
		event.put(FUEGOLEON_FINAL_ARC.get(), FuegoleonFinalArcEntity.createAttributes().build());
		event.put(LEOPOLD_VERMILLION.get(), LeopoldVermillionEntity.createAttributes().build());
		event.put(LEOPOLD_HEART_KINGDOM.get(), LeopoldHeartKingdomEntity.createAttributes().build());
		event.put(LEOPOLD_FINAL_ARC.get(), LeopoldFinalArcEntity.createAttributes().build());
		event.put(LADROS.get(), LadrosEntity.createAttributes().build());
		event.put(LICHT.get(), LichtEntity.createAttributes().build());
		event.put(LICHT_ELF_REINCARNATION.get(), LichtElfReincarnationEntity.createAttributes().build());
		// LILITH, NAAMAH and LILITH_NAAMAH_FUSION each receive their own set, built from their own
		// classes' createAttributes.
		event.put(LILITH.get(), LilithEntity.createAttributes().build());
		event.put(NAAMAH.get(), NaamahEntity.createAttributes().build());
		// This is the final put. Any holder declared above without a put here gets no attribute
		// set from this handler.
		event.put(LILITH_NAAMAH_FUSION.get(), LilithNaamahFusionEntity.createAttributes().build());
	}
}
