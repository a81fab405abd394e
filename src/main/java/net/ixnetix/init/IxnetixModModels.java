/*
 * Hands each custom model's geometry to the game on the client. Because of @EventBusSubscriber,
 * NeoForge registers the class with the mod event bus on the client distribution only, so
 * registerLayerDefinitions runs while entity renderers are being set up and never on a dedicated
 * server. Each call pairs a ModelLayerLocation key from a model class with that class's
 * createBodyLayer factory. Renderers later bake a model by passing the same key to their baking
 * context, which only works if the key was registered here first.
 */
package net.ixnetix.init;

import net.ixnetix.client.model.ModelBroom;
import net.ixnetix.client.model.ModelCanis;
import net.ixnetix.client.model.ModelElfEarsModel;
import net.ixnetix.client.model.ModelFelisDevilUnion;
import net.ixnetix.client.model.ModelLilith;
import net.ixnetix.client.model.ModelLilithNaamahFusion;
import net.ixnetix.client.model.ModelMars;
import net.ixnetix.client.model.ModelNaamah;
import net.ixnetix.client.model.ModelRouge;
import net.ixnetix.client.model.ModelUndine;
import net.ixnetix.client.model.Modelantibird;
import net.ixnetix.client.model.Modelasta;
import net.ixnetix.client.model.Modelastaberserkform;
import net.ixnetix.client.model.Modelblackform;
import net.ixnetix.client.model.Modelcorpse_four_jimmy;
import net.ixnetix.client.model.Modelcorpse_one_carl;
import net.ixnetix.client.model.Modelcorpse_three_david;
import net.ixnetix.client.model.Modelcorpse_two_alfred;
import net.ixnetix.client.model.Modelcorpse_zero_mikael;
import net.ixnetix.client.model.Modelcrazycycloneentity;
import net.ixnetix.client.model.Modeldemonarm;
import net.ixnetix.client.model.Modeldevilunionasta;
import net.ixnetix.client.model.Modeldrouot;
import net.ixnetix.client.model.Modelfana;
import net.ixnetix.client.model.Modelfinral;
import net.ixnetix.client.model.Modelfuegoleon;
import net.ixnetix.client.model.Modelgadjah;
import net.ixnetix.client.model.Modelgauche;
import net.ixnetix.client.model.Modeljester_garandros;
import net.ixnetix.client.model.Modeljuliusgrimoire;
import net.ixnetix.client.model.Modelladros;
import net.ixnetix.client.model.Modellangris;
import net.ixnetix.client.model.Modelleopold_vermillion;
import net.ixnetix.client.model.Modellicht;
import net.ixnetix.client.model.Modelliebe;
import net.ixnetix.client.model.Modellotus_whomalt;
import net.ixnetix.client.model.Modelluck_voltia;
import net.ixnetix.client.model.Modellumiere;
import net.ixnetix.client.model.Modelmagnaentity;
import net.ixnetix.client.model.Modelmereoleona_vermillion;
import net.ixnetix.client.model.Modelnacht_faust;
import net.ixnetix.client.model.Modelnoelle_silva;
import net.ixnetix.client.model.Modelnozel;
import net.ixnetix.client.model.Modelpatry;
import net.ixnetix.client.model.Modelrades_spirito;
import net.ixnetix.client.model.Modelrhya;
import net.ixnetix.client.model.Modelsally;
import net.ixnetix.client.model.Modelsecre_swallowtail;
import net.ixnetix.client.model.Modelsekke;
import net.ixnetix.client.model.Modelslash;
import net.ixnetix.client.model.Modelslasharmor;
import net.ixnetix.client.model.Modelspinningjack;
import net.ixnetix.client.model.Modelspiritdive;
import net.ixnetix.client.model.Modelvalkyriedress;
import net.ixnetix.client.model.Modelvaltos;
import net.ixnetix.client.model.Modelvanessaentity;
import net.ixnetix.client.model.Modelvanessahat;
import net.ixnetix.client.model.Modelvetto;
import net.ixnetix.client.model.Modelwhale;
import net.ixnetix.client.model.Modelwitch_queen;
import net.ixnetix.client.model.Modelyami;
import net.ixnetix.client.model.Modelyamidemon;
import net.ixnetix.client.model.Modelyuno;
import net.ixnetix.client.model.Modelyunogrimoire;
import net.ixnetix.client.model.Modelzora_ideale;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Alle custom models registreren wij centraal.
 */
@EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class IxnetixModModels {
	/**
	 * The method has to be static, because the annotated class is registered as a whole and only
	 * its static handlers are called. The parameter type alone decides which event reaches it, so
	 * changing it to another EntityRenderersEvent subtype would stop every registration below from
	 * happening.
	 */
	@SubscribeEvent
	public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
		// The method reference is not run here. It is stored as a Supplier<LayerDefinition> and
		// called later, when the game builds its model layer roots, including on resource reload,
		// so createBodyLayer must not rely on anything that only exists during this event.
		event.registerLayerDefinition(Modelasta.LAYER_LOCATION, Modelasta::createBodyLayer);
		event.registerLayerDefinition(Modelslash.LAYER_LOCATION, Modelslash::createBodyLayer);
		event.registerLayerDefinition(ModelElfEarsModel.LAYER_LOCATION, ModelElfEarsModel::createBodyLayer);
		event.registerLayerDefinition(Modelnoelle_silva.LAYER_LOCATION, Modelnoelle_silva::createBodyLayer);
		event.registerLayerDefinition(Modelcorpse_four_jimmy.LAYER_LOCATION, Modelcorpse_four_jimmy::createBodyLayer);
		event.registerLayerDefinition(Modelvanessahat.LAYER_LOCATION, Modelvanessahat::createBodyLayer);
		// Key and factory come from the same class on every line, so the registered geometry stays
		// in step with the location its renderer asks for. Pairing one class's LAYER_LOCATION with
		// another class's createBodyLayer would still compile but bake the wrong geometry.
		event.registerLayerDefinition(Modelcrazycycloneentity.LAYER_LOCATION, Modelcrazycycloneentity::createBodyLayer);
		event.registerLayerDefinition(Modelsecre_swallowtail.LAYER_LOCATION, Modelsecre_swallowtail::createBodyLayer);
		event.registerLayerDefinition(ModelRouge.LAYER_LOCATION, ModelRouge::createBodyLayer);
		event.registerLayerDefinition(Modelcorpse_one_carl.LAYER_LOCATION, Modelcorpse_one_carl::createBodyLayer);
		event.registerLayerDefinition(Modelsekke.LAYER_LOCATION, Modelsekke::createBodyLayer);
		event.registerLayerDefinition(Modelyamidemon.LAYER_LOCATION, Modelyamidemon::createBodyLayer);
		event.registerLayerDefinition(Modelliebe.LAYER_LOCATION, Modelliebe::createBodyLayer);
		event.registerLayerDefinition(Modeldrouot.LAYER_LOCATION, Modeldrouot::createBodyLayer);
		event.registerLayerDefinition(Modelfana.LAYER_LOCATION, Modelfana::createBodyLayer);
		event.registerLayerDefinition(Modelslasharmor.LAYER_LOCATION, Modelslasharmor::createBodyLayer);
		// Each line is independent and keyed by its location, so the order of the calls has no
		// effect. A new model class needs one more line here in the same shape.
		event.registerLayerDefinition(Modelvetto.LAYER_LOCATION, Modelvetto::createBodyLayer);
		event.registerLayerDefinition(Modellangris.LAYER_LOCATION, Modellangris::createBodyLayer);
		event.registerLayerDefinition(Modelnacht_faust.LAYER_LOCATION, Modelnacht_faust::createBodyLayer);
		event.registerLayerDefinition(Modelnozel.LAYER_LOCATION, Modelnozel::createBodyLayer);
		event.registerLayerDefinition(Modelcorpse_two_alfred.LAYER_LOCATION, Modelcorpse_two_alfred::createBodyLayer);
		event.registerLayerDefinition(Modellicht.LAYER_LOCATION, Modellicht::createBodyLayer);
		event.registerLayerDefinition(Modellumiere.LAYER_LOCATION, Modellumiere::createBodyLayer);
		event.registerLayerDefinition(Modeldemonarm.LAYER_LOCATION, Modeldemonarm::createBodyLayer);
		event.registerLayerDefinition(Modelyuno.LAYER_LOCATION, Modelyuno::createBodyLayer);
		event.registerLayerDefinition(ModelMars.LAYER_LOCATION, ModelMars::createBodyLayer);
		// If a class's LAYER_LOCATION is missing from this list, any renderer that bakes it fails
		// when models load, with an error that no model exists for that layer.
		event.registerLayerDefinition(ModelFelisDevilUnion.LAYER_LOCATION, ModelFelisDevilUnion::createBodyLayer);
		event.registerLayerDefinition(Modelrhya.LAYER_LOCATION, Modelrhya::createBodyLayer);
		event.registerLayerDefinition(Modelleopold_vermillion.LAYER_LOCATION, Modelleopold_vermillion::createBodyLayer);
		event.registerLayerDefinition(Modelvanessaentity.LAYER_LOCATION, Modelvanessaentity::createBodyLayer);
		event.registerLayerDefinition(ModelBroom.LAYER_LOCATION, ModelBroom::createBodyLayer);
		event.registerLayerDefinition(Modelfinral.LAYER_LOCATION, Modelfinral::createBodyLayer);
		event.registerLayerDefinition(ModelLilith.LAYER_LOCATION, ModelLilith::createBodyLayer);
		event.registerLayerDefinition(Modelmereoleona_vermillion.LAYER_LOCATION, Modelmereoleona_vermillion::createBodyLayer);
		event.registerLayerDefinition(Modelwhale.LAYER_LOCATION, Modelwhale::createBodyLayer);
		event.registerLayerDefinition(Modelfuegoleon.LAYER_LOCATION, Modelfuegoleon::createBodyLayer);
		// Each LAYER_LOCATION must name a different layer. Two classes declaring the same key
		// cannot both be reached through it.
		event.registerLayerDefinition(Modellotus_whomalt.LAYER_LOCATION, Modellotus_whomalt::createBodyLayer);
		event.registerLayerDefinition(Modelantibird.LAYER_LOCATION, Modelantibird::createBodyLayer);
		event.registerLayerDefinition(Modelastaberserkform.LAYER_LOCATION, Modelastaberserkform::createBodyLayer);
		event.registerLayerDefinition(Modelvalkyriedress.LAYER_LOCATION, Modelvalkyriedress::createBodyLayer);
		event.registerLayerDefinition(Modelsally.LAYER_LOCATION, Modelsally::createBodyLayer);
		event.registerLayerDefinition(Modelyunogrimoire.LAYER_LOCATION, Modelyunogrimoire::createBodyLayer);
		event.registerLayerDefinition(Modeljester_garandros.LAYER_LOCATION, Modeljester_garandros::createBodyLayer);
		event.registerLayerDefinition(Modelgauche.LAYER_LOCATION, Modelgauche::createBodyLayer);
		event.registerLayerDefinition(ModelUndine.LAYER_LOCATION, ModelUndine::createBodyLayer);
		event.registerLayerDefinition(Modelrades_spirito.LAYER_LOCATION, Modelrades_spirito::createBodyLayer);
		event.registerLayerDefinition(Modelzora_ideale.LAYER_LOCATION, Modelzora_ideale::createBodyLayer);
		event.registerLayerDefinition(Modelblackform.LAYER_LOCATION, Modelblackform::createBodyLayer);
		// createBodyLayer is referenced as a Supplier, so every model class listed must keep it
		// static, with no parameters, returning a LayerDefinition. Changing that signature breaks
		// compilation here before anything runs.
		event.registerLayerDefinition(Modelgadjah.LAYER_LOCATION, Modelgadjah::createBodyLayer);
		event.registerLayerDefinition(Modelladros.LAYER_LOCATION, Modelladros::createBodyLayer);
		event.registerLayerDefinition(ModelNaamah.LAYER_LOCATION, ModelNaamah::createBodyLayer);
		event.registerLayerDefinition(Modelwitch_queen.LAYER_LOCATION, Modelwitch_queen::createBodyLayer);
		event.registerLayerDefinition(Modelspiritdive.LAYER_LOCATION, Modelspiritdive::createBodyLayer);
		event.registerLayerDefinition(ModelLilithNaamahFusion.LAYER_LOCATION, ModelLilithNaamahFusion::createBodyLayer);
		event.registerLayerDefinition(Modeljuliusgrimoire.LAYER_LOCATION, Modeljuliusgrimoire::createBodyLayer);
		event.registerLayerDefinition(Modelspinningjack.LAYER_LOCATION, Modelspinningjack::createBodyLayer);
		// Since the whole class is client-only, these model classes are only loaded through it on
		// the client. Referencing them from code that also runs on a dedicated server would load
		// client classes there.
		event.registerLayerDefinition(Modelvaltos.LAYER_LOCATION, Modelvaltos::createBodyLayer);
		event.registerLayerDefinition(Modelpatry.LAYER_LOCATION, Modelpatry::createBodyLayer);
		event.registerLayerDefinition(Modelluck_voltia.LAYER_LOCATION, Modelluck_voltia::createBodyLayer);
		event.registerLayerDefinition(Modelmagnaentity.LAYER_LOCATION, Modelmagnaentity::createBodyLayer);
		event.registerLayerDefinition(Modelcorpse_three_david.LAYER_LOCATION, Modelcorpse_three_david::createBodyLayer);
		event.registerLayerDefinition(Modelyami.LAYER_LOCATION, Modelyami::createBodyLayer);
		event.registerLayerDefinition(Modeldevilunionasta.LAYER_LOCATION, Modeldevilunionasta::createBodyLayer);
		event.registerLayerDefinition(ModelCanis.LAYER_LOCATION, ModelCanis::createBodyLayer);
		// The last entry is handled like all the others. Nothing here checks that every model
		// class in the client model package is listed, so a new model is only registered once a
		// line for it is added.
		event.registerLayerDefinition(Modelcorpse_zero_mikael.LAYER_LOCATION, Modelcorpse_zero_mikael::createBodyLayer);
	}
}
