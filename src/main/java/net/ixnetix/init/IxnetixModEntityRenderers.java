/*
 * Ties each of the mod's entity types to the renderer class that draws it on the client. The class
 * holds no state. When the mod event bus fires the renderer-registration event, the single static
 * handler runs once. It passes each entity type from IxnetixModEntities, paired with a constructor
 * reference to its renderer, to the event. The game keeps these pairs and calls each constructor
 * later, when it builds its entity renderers, so no renderer object is made while this method
 * runs.
 */
package net.ixnetix.init;

import net.ixnetix.client.renderer.AntiBirdRenderer;
import net.ixnetix.client.renderer.AstaDarkTriadRenderer;
import net.ixnetix.client.renderer.AstaElfReincarnationRenderer;
import net.ixnetix.client.renderer.AstaFinalArcRenderer;
import net.ixnetix.client.renderer.AstaRenderer;
import net.ixnetix.client.renderer.AstaSpadeRaidRenderer;
import net.ixnetix.client.renderer.AstaWitchForestRenderer;
import net.ixnetix.client.renderer.BanditRenderer;
import net.ixnetix.client.renderer.BlackBladeRenderer;
import net.ixnetix.client.renderer.BlackCocoonRenderer;
import net.ixnetix.client.renderer.BlackHoleRenderer;
import net.ixnetix.client.renderer.BlackMoonRenderer;
import net.ixnetix.client.renderer.BlackSlashRenderer;
import net.ixnetix.client.renderer.BroomEntityRenderer;
import net.ixnetix.client.renderer.ChronoProjectileRenderer;
import net.ixnetix.client.renderer.ChronoStasisRenderer;
import net.ixnetix.client.renderer.CrazyCycloneEntityRenderer;
import net.ixnetix.client.renderer.CrystalMarchRenderer;
import net.ixnetix.client.renderer.DeathThrustRenderer;
import net.ixnetix.client.renderer.DemonSlayerFlightRenderer;
import net.ixnetix.client.renderer.DimensionSlashRenderer;
import net.ixnetix.client.renderer.DrouotRenderer;
import net.ixnetix.client.renderer.DummyRenderer;
import net.ixnetix.client.renderer.EntranceExamMagicKnightRenderer;
import net.ixnetix.client.renderer.ExercitusLeonumWarriorRenderer;
import net.ixnetix.client.renderer.FanaRenderer;
import net.ixnetix.client.renderer.FinralRoulacaseRenderer;
import net.ixnetix.client.renderer.FinralRoyalKnightRenderer;
import net.ixnetix.client.renderer.FinralSpadeRaidRenderer;
import net.ixnetix.client.renderer.FuegoleonElfReincarnationRenderer;
import net.ixnetix.client.renderer.FuegoleonFinalArcRenderer;
import net.ixnetix.client.renderer.FuegoleonVermillionRenderer;
import net.ixnetix.client.renderer.GadjahRenderer;
import net.ixnetix.client.renderer.GaucheAdlaiRenderer;
import net.ixnetix.client.renderer.GaucheFinalArcRenderer;
import net.ixnetix.client.renderer.GaucheSpadeRaidRenderer;
import net.ixnetix.client.renderer.HarpeRenderer;
import net.ixnetix.client.renderer.CloverHeavenlyWindArkRenderer;
import net.ixnetix.client.renderer.JackSpadeRaidRenderer;
import net.ixnetix.client.renderer.JackTheRipperRenderer;
import net.ixnetix.client.renderer.JesterGarandrosRenderer;
import net.ixnetix.client.renderer.LadrosRenderer;
import net.ixnetix.client.renderer.LaevateinnRenderer;
import net.ixnetix.client.renderer.LangrisSpadeRaidRenderer;
import net.ixnetix.client.renderer.LangrisVaudeRenderer;
import net.ixnetix.client.renderer.LemielSilvamillionRenderer;
import net.ixnetix.client.renderer.LeopoldFinalArcRenderer;
import net.ixnetix.client.renderer.LeopoldHeartKingdomRenderer;
import net.ixnetix.client.renderer.LeopoldVermillionRenderer;
import net.ixnetix.client.renderer.LichtElfReincarnationRenderer;
import net.ixnetix.client.renderer.LichtRenderer;
import net.ixnetix.client.renderer.LiebeRenderer;
import net.ixnetix.client.renderer.CloverLightSwordOfJudgementRenderer;
import net.ixnetix.client.renderer.LightlessSlashRenderer;
import net.ixnetix.client.renderer.LilithNaamahFusionRenderer;
import net.ixnetix.client.renderer.LilithRenderer;
import net.ixnetix.client.renderer.LotusWhomaltRenderer;
import net.ixnetix.client.renderer.LuckElfReincarnationRenderer;
import net.ixnetix.client.renderer.LuckSpadeRaidRenderer;
import net.ixnetix.client.renderer.LuckVoltiaRenderer;
import net.ixnetix.client.renderer.MagicKnightRenderer;
import net.ixnetix.client.renderer.MagnaRoyalKnightRenderer;
import net.ixnetix.client.renderer.MagnaSpadeRaidRenderer;
import net.ixnetix.client.renderer.MagnaSwingRenderer;
import net.ixnetix.client.renderer.MarsRenderer;
import net.ixnetix.client.renderer.MereoleonaFinalArcRenderer;
import net.ixnetix.client.renderer.MereoleonaRenderer;
import net.ixnetix.client.renderer.MereoleonaSpadeRaidRenderer;
import net.ixnetix.client.renderer.NaamahRenderer;
import net.ixnetix.client.renderer.NachtFaustRenderer;
import net.ixnetix.client.renderer.NachtFinalArcRenderer;
import net.ixnetix.client.renderer.No0MichaelCaesarRenderer;
import net.ixnetix.client.renderer.No1CarlRenderer;
import net.ixnetix.client.renderer.No2AlfredRenderer;
import net.ixnetix.client.renderer.No3DavidRenderer;
import net.ixnetix.client.renderer.No4JimmyRenderer;
import net.ixnetix.client.renderer.NoelleElfReincarnationRenderer;
import net.ixnetix.client.renderer.NoelleFinalArcRenderer;
import net.ixnetix.client.renderer.NoelleHeartKingdomRenderer;
import net.ixnetix.client.renderer.NoelleSilvaRenderer;
import net.ixnetix.client.renderer.NoelleSpadeRaidRenderer;
import net.ixnetix.client.renderer.NozelFinalArcRenderer;
import net.ixnetix.client.renderer.NozelSilvaRenderer;
import net.ixnetix.client.renderer.OrdinaryCorpseRenderer;
import net.ixnetix.client.renderer.PatryRenderer;
import net.ixnetix.client.renderer.RadesElfReincarnationRenderer;
import net.ixnetix.client.renderer.RadesSpiritoRenderer;
import net.ixnetix.client.renderer.RealDoubleRenderer;
import net.ixnetix.client.renderer.RhyaRenderer;
import net.ixnetix.client.renderer.RougeRenderer;
import net.ixnetix.client.renderer.SallyRenderer;
import net.ixnetix.client.renderer.SeaDragonsCradleRenderer;
import net.ixnetix.client.renderer.SecreSwallowtailRenderer;
import net.ixnetix.client.renderer.SekkeBronzazzaRenderer;
import net.ixnetix.client.renderer.StickySalamanderRenderer;
import net.ixnetix.client.renderer.CloverSwiftWhiteHawkRenderer;
import net.ixnetix.client.renderer.TalosPuppetRenderer;
import net.ixnetix.client.renderer.ThunderclapCrumblingOrbRenderer;
import net.ixnetix.client.renderer.CloverToweringTornadoRenderer;
import net.ixnetix.client.renderer.TrapSpellRenderer;
import net.ixnetix.client.renderer.UndineRenderer;
import net.ixnetix.client.renderer.ValtosRenderer;
import net.ixnetix.client.renderer.VanessaEnotecaRenderer;
import net.ixnetix.client.renderer.VettoRenderer;
import net.ixnetix.client.renderer.WanderingMerchantRenderer;
import net.ixnetix.client.renderer.WhalePassageRenderer;
import net.ixnetix.client.renderer.CloverWindBladesShowerRenderer;
import net.ixnetix.client.renderer.WitchQueenRenderer;
import net.ixnetix.client.renderer.YamiDarkTriadRenderer;
import net.ixnetix.client.renderer.YamiFinalArcRenderer;
import net.ixnetix.client.renderer.YamiRenderer;
import net.ixnetix.client.renderer.YunoDarkTriadRenderer;
import net.ixnetix.client.renderer.YunoElfReincarnationRenderer;
import net.ixnetix.client.renderer.YunoFinalArcRenderer;
import net.ixnetix.client.renderer.YunoGrinberryallRenderer;
import net.ixnetix.client.renderer.YunoRoyalKnightRenderer;
import net.ixnetix.client.renderer.YunoSpadeRaidRenderer;
import net.ixnetix.client.renderer.ZoraIdealeRenderer;
import net.ixnetix.client.renderer.ZoraSpadeRaidRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Dist.CLIENT limits this subscriber to the physical client, so a dedicated server never loads
 * this class or the renderer classes it imports. Bus.MOD is needed because the
 * renderer-registration event is posted on the mod event bus, not the game bus. Since the
 * annotation is on the class, the bus finds the handler through the class itself, which is why the
 * method below must be static.
 */
@EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class IxnetixModEntityRenderers {
	/**
	 * The bus picks this method by its parameter type, so it runs only for
	 * EntityRenderersEvent.RegisterRenderers. It makes one registerEntityRenderer call per entity
	 * type and returns nothing. Each call is keyed by its own entity type, so the order of the
	 * lines has no effect on which renderer draws which entity. An entity type added to
	 * IxnetixModEntities that the client must draw needs its own line here.
	 */
	@SubscribeEvent
	public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// Each line follows the same pattern. The .get() resolves the registry entry held in
		// IxnetixModEntities into the actual EntityType, which only works once entity registration
		// has finished, as it has by the time this event fires. The DrouotRenderer::new reference
		// works as the renderer provider: the game calls it later with a renderer context and gets
		// back a new DrouotRenderer.
		event.registerEntityRenderer(IxnetixModEntities.DROUOT.get(), DrouotRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.MEREOLEONA.get(), MereoleonaRenderer::new);
		// The entity type and its renderer need not share a name. The pairing is set only by which
		// constructor reference sits beside which entity type on the same line.
		event.registerEntityRenderer(IxnetixModEntities.BROOM_ENTITY.get(), BroomEntityRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.BLACK_SLASH.get(), BlackSlashRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.ANTI_BIRD.get(), AntiBirdRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.CRAZY_CYCLONE_ENTITY.get(), CrazyCycloneEntityRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.DIMENSION_SLASH.get(), DimensionSlashRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.DEATH_THRUST.get(), DeathThrustRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.BLACK_BLADE.get(), BlackBladeRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LIGHTLESS_SLASH.get(), LightlessSlashRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.BLACK_HOLE.get(), BlackHoleRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.BLACK_MOON.get(), BlackMoonRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.BLACK_COCOON.get(), BlackCocoonRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.BANDIT.get(), BanditRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.TRAP_SPELL.get(), TrapSpellRenderer::new);
		// The entity constant DEMON_SLAYER_ENTITY is paired here with DemonSlayerFlightRenderer.
		// Renaming either side means updating this line, since nothing else links the two names.
		event.registerEntityRenderer(IxnetixModEntities.DEMON_SLAYER_ENTITY.get(), DemonSlayerFlightRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.MAGIC_KNIGHT.get(), MagicKnightRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.ASTA.get(), AstaRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.YAMI.get(), YamiRenderer::new);
		// This line and the next four register entity constants with no Clover prefix against
		// renderer classes that do carry one. When looking for the renderer of TOWERING_TORNADO,
		// WIND_BLADES_SHOWER, SWIFT_WHITE_HAWK, HEAVENLY_WIND_ARK or LIGHT_SWORD_OF_JUDGEMENT,
		// search under the Clover-prefixed name.
		event.registerEntityRenderer(IxnetixModEntities.TOWERING_TORNADO.get(), CloverToweringTornadoRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.WIND_BLADES_SHOWER.get(), CloverWindBladesShowerRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.SWIFT_WHITE_HAWK.get(), CloverSwiftWhiteHawkRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.HEAVENLY_WIND_ARK.get(), CloverHeavenlyWindArkRenderer::new);
		// This call is split over two lines only for width. The second line is the provider
		// argument for the same call, not a separate registration.
		event.registerEntityRenderer(IxnetixModEntities.LIGHT_SWORD_OF_JUDGEMENT.get(),
				CloverLightSwordOfJudgementRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.THUNDERCLAP_CRUMBLING_ORB.get(),
				ThunderclapCrumblingOrbRenderer::new);
		// The two CHRONO entries are separate entity types, each with its own renderer class, so
		// changing how one is drawn does not affect the other.
		event.registerEntityRenderer(IxnetixModEntities.CHRONO_STASIS.get(), ChronoStasisRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.CHRONO_PROJECTILE.get(), ChronoProjectileRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.YAMI_DARK_TRIAD.get(), YamiDarkTriadRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.YAMI_FINAL_ARC.get(), YamiFinalArcRenderer::new);
		// This call is wrapped like the earlier long ones. The constructor reference on the next
		// line belongs to ENTRANCE_EXAM_MAGIC_KNIGHT.
		event.registerEntityRenderer(IxnetixModEntities.ENTRANCE_EXAM_MAGIC_KNIGHT.get(),
				EntranceExamMagicKnightRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.EXERCITUS_LEONUM_WARRIOR.get(),
				ExercitusLeonumWarriorRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.SEA_DRAGONS_CRADLE.get(), SeaDragonsCradleRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.WANDERING_MERCHANT.get(), WanderingMerchantRenderer::new);
		// DUMMY gets a renderer like every other type here. The game draws each entity through the
		// renderer registered for its type, so DUMMY still needs this line to be drawn.
		event.registerEntityRenderer(IxnetixModEntities.DUMMY.get(), DummyRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.YUNO_GRINBERRYALL.get(), YunoGrinberryallRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.VANESSA_ENOTECA.get(), VanessaEnotecaRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.MAGNA_SWING.get(), MagnaSwingRenderer::new);
		// From here on, several variants of one base name, such as the ASTA_ entries, are each
		// separate entity types with separate renderer classes. A change to one variant's look
		// goes into its own renderer and leaves the rest alone.
		event.registerEntityRenderer(IxnetixModEntities.ASTA_WITCH_FOREST.get(), AstaWitchForestRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.ASTA_ELF_REINCARNATION.get(),
				AstaElfReincarnationRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.ASTA_DARK_TRIAD.get(), AstaDarkTriadRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.ASTA_SPADE_RAID.get(), AstaSpadeRaidRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.ASTA_FINAL_ARC.get(), AstaFinalArcRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.YUNO_ROYAL_KNIGHT.get(), YunoRoyalKnightRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.YUNO_ELF_REINCARNATION.get(),
				YunoElfReincarnationRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.YUNO_DARK_TRIAD.get(), YunoDarkTriadRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.YUNO_SPADE_RAID.get(), YunoSpadeRaidRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.YUNO_FINAL_ARC.get(), YunoFinalArcRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.MEREOLEONA_SPADE_RAID.get(),
				MereoleonaSpadeRaidRenderer::new);
		// MEREOLEONA_FINAL_ARC, MEREOLEONA_SPADE_RAID above and MEREOLEONA near the top of the
		// method are three separate registrations. Because the related entries are spread through
		// the method, check the whole list when adding or removing a variant.
		event.registerEntityRenderer(IxnetixModEntities.MEREOLEONA_FINAL_ARC.get(), MereoleonaFinalArcRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LIEBE.get(), LiebeRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.MAGNA_ROYAL_KNIGHT.get(), MagnaRoyalKnightRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.MAGNA_SPADE_RAID.get(), MagnaSpadeRaidRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.MARS.get(), MarsRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LAEVATEINN.get(), LaevateinnRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.HARPE.get(), HarpeRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.TALOS_PUPPET.get(), TalosPuppetRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.CRYSTAL_MARCH.get(), CrystalMarchRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.JACK_THE_RIPPER.get(), JackTheRipperRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.JACK_SPADE_RAID.get(), JackSpadeRaidRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LUCK_VOLTIA.get(), LuckVoltiaRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LUCK_ELF_REINCARNATION.get(),
				LuckElfReincarnationRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LUCK_SPADE_RAID.get(), LuckSpadeRaidRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.WITCH_QUEEN.get(), WitchQueenRenderer::new);
		// The NOELLE_ entries in this block are five separate types with five separate renderer
		// classes. Each needs its own line, and they are not registered as a group.
		event.registerEntityRenderer(IxnetixModEntities.NOELLE_SILVA.get(), NoelleSilvaRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.NOELLE_ELF_REINCARNATION.get(),
				NoelleElfReincarnationRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.NOELLE_HEART_KINGDOM.get(), NoelleHeartKingdomRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.NOELLE_SPADE_RAID.get(), NoelleSpadeRaidRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.NOELLE_FINAL_ARC.get(), NoelleFinalArcRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.PATRY.get(), PatryRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.WHALE_PASSAGE.get(), WhalePassageRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.GADJAH.get(), GadjahRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.SEKKE_BRONZAZZA.get(), SekkeBronzazzaRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.NOZEL_SILVA.get(), NozelSilvaRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.NOZEL_FINAL_ARC.get(), NozelFinalArcRenderer::new);
		// REAL_DOUBLE uses its own RealDoubleRenderer, just like the named entities around it.
		// Every type on this list has a renderer class of its own, and no two lines share one.
		event.registerEntityRenderer(IxnetixModEntities.REAL_DOUBLE.get(), RealDoubleRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.GAUCHE_ADLAI.get(), GaucheAdlaiRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.GAUCHE_SPADE_RAID.get(), GaucheSpadeRaidRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.GAUCHE_FINAL_ARC.get(), GaucheFinalArcRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.ROUGE.get(), RougeRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.VETTO.get(), VettoRenderer::new);
		// The FINRAL_ entries follow the same one-type, one-renderer rule. Deleting any one of
		// these lines leaves that type without the provider the game looks up when it draws it.
		event.registerEntityRenderer(IxnetixModEntities.FINRAL_ROULACASE.get(), FinralRoulacaseRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.FINRAL_ROYAL_KNIGHT.get(), FinralRoyalKnightRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.FINRAL_SPADE_RAID.get(), FinralSpadeRaidRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LANGRIS_VAUDE.get(), LangrisVaudeRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LANGRIS_SPADE_RAID.get(), LangrisSpadeRaidRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.UNDINE.get(), UndineRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.JESTER_GARANDROS.get(), JesterGarandrosRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LOTUS_WHOMALT.get(), LotusWhomaltRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LEMIEL_SILVAMILLION.get(), LemielSilvamillionRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.SECRE_SWALLOWTAIL.get(), SecreSwallowtailRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.ZORA_IDEALE.get(), ZoraIdealeRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.ZORA_SPADE_RAID.get(), ZoraSpadeRaidRenderer::new);
		// NACHT_FAUST and NACHT_FINAL_ARC are registered next to each other but remain separate
		// types whose renderers do not depend on each other.
		event.registerEntityRenderer(IxnetixModEntities.NACHT_FAUST.get(), NachtFaustRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.NACHT_FINAL_ARC.get(), NachtFinalArcRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.FANA.get(), FanaRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.RHYA.get(), RhyaRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.VALTOS.get(), ValtosRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.RADES_SPIRITO.get(), RadesSpiritoRenderer::new);
		// The NO_ entries are listed from 4 down to 0. Since each call stands on its own, this
		// order is only how the list is laid out and does not change behaviour.
		event.registerEntityRenderer(IxnetixModEntities.NO_4_JIMMY.get(), No4JimmyRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.NO_3_DAVID.get(), No3DavidRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.NO_2_ALFRED.get(), No2AlfredRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.NO_1_CARL.get(), No1CarlRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.NO_0_MICHAEL_CAESAR.get(), No0MichaelCaesarRenderer::new);
		// ORDINARY_CORPSE is registered the same way as every other entry here, with its own
		// renderer class.
		event.registerEntityRenderer(IxnetixModEntities.ORDINARY_CORPSE.get(), OrdinaryCorpseRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.RADES_ELF_REINCARNATION.get(),
				RadesElfReincarnationRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.STICKY_SALAMANDER.get(), StickySalamanderRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.SALLY.get(), SallyRenderer::new);
		// The FUEGOLEON_ and LEOPOLD_ groups that follow each register a base type plus variant
		// types, each with a matching renderer class of the same stem.
		event.registerEntityRenderer(IxnetixModEntities.FUEGOLEON_VERMILLION.get(), FuegoleonVermillionRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.FUEGOLEON_ELF_REINCARNATION.get(),
				FuegoleonElfReincarnationRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.FUEGOLEON_FINAL_ARC.get(), FuegoleonFinalArcRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LEOPOLD_VERMILLION.get(), LeopoldVermillionRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LEOPOLD_HEART_KINGDOM.get(),
				LeopoldHeartKingdomRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LEOPOLD_FINAL_ARC.get(), LeopoldFinalArcRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LADROS.get(), LadrosRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LICHT.get(), LichtRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.LICHT_ELF_REINCARNATION.get(),
				LichtElfReincarnationRenderer::new);
		// LILITH, NAAMAH and LILITH_NAAMAH_FUSION are three separate entity types with three
		// renderers. The fusion type does not reuse either of the other two renderers, so its look
		// is changed only in LilithNaamahFusionRenderer.
		event.registerEntityRenderer(IxnetixModEntities.LILITH.get(), LilithRenderer::new);
		event.registerEntityRenderer(IxnetixModEntities.NAAMAH.get(), NaamahRenderer::new);
		// This last call ends the registrations. Any new entity type added to IxnetixModEntities
		// that the client must draw needs its own line like this inside the method.
		event.registerEntityRenderer(IxnetixModEntities.LILITH_NAAMAH_FUSION.get(),
				LilithNaamahFusionRenderer::new);
	}
}
