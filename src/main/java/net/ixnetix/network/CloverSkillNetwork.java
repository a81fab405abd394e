/*
 * Registers the mod's network payloads with NeoForge when the mod event bus posts
 * RegisterPayloadHandlersEvent. Each call binds a payload's TYPE id to its stream codec and to the
 * static handle method that runs when that payload arrives. The calls go through two
 * PayloadRegistrar instances, each built with its own version string, so every payload carries the
 * version of the registrar that registered it. Each call also fixes a direction: playToClient for
 * payloads the server sends, playToServer for payloads a client sends, and playBidirectional for
 * the one type that may travel either way. The class keeps no state of its own; after the event
 * the bindings live in NeoForge's registry.
 */
package net.ixnetix.network;

import net.ixnetix.dungeon.DungeonGateEntryPayload;
import net.ixnetix.dungeon.DungeonMapPayload;
import net.ixnetix.merchant.CloverMerchantPayload;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Subscribes the class to the mod event bus for the mod id ixnetix. RegisterPayloadHandlersEvent
 * is posted on the mod bus, not the game bus. If bus were changed to GAME, registerPayloads would
 * never be called and neither side would know any of the payloads here. The modid must match the
 * mod's declared id, because the annotation is only picked up for the mod with that id.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverSkillNetwork {
    /**
     * The constructor is private because the class holds only a static event listener.
     * Annotation-based subscription on the mod bus calls static methods, so no instance is ever
     * created or needed.
     */
    private CloverSkillNetwork() { }

    /**
     * Together with the class-level annotation, this marks the static method as a listener. The
     * method's single parameter type alone decides which event it receives, so changing that
     * parameter would silently attach it to a different event.
     */
    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The string passed to registrar becomes the version of every payload registered through
        // it. Client and server compare these versions per payload while negotiating a connection.
        // optional() is never called on either registrar, so a peer that lacks one of these
        // payloads, or carries a different version string for it, cannot join. Changing this value
        // on only one side locks the other side out.
        var registrar = event.registrar("ixnetix_awakening33");
        // playBidirectional uses one codec and one handler for both directions.
        // CloverMagicChancesPayload.handle therefore runs on the client when the server sends the
        // payload, and on the server when a client sends it; the handler can tell which from
        // context.flow(). The lambda only forwards its two arguments, so it behaves exactly like a
        // method reference to handle.
        registrar.playBidirectional(CloverMagicChancesPayload.TYPE, CloverMagicChancesPayload.CODEC, (payload, context) -> CloverMagicChancesPayload.handle(payload, context));
        // This payload is client-bound: its handler runs only on the client, after the codec has
        // decoded the bytes the server wrote. It passes a field named STREAM_CODEC, while its
        // neighbour passes one named CODEC, because the name is whatever each payload class
        // declares.
        registrar.playToClient(CloverOriginRollStartPayload.TYPE, CloverOriginRollStartPayload.STREAM_CODEC, (payload, context) -> CloverOriginRollStartPayload.handle(payload, context));

        // A second registrar with its own version string carries every registration from here to
        // the end of the method. Bumping this string requires matching builds for all of those
        // payloads, but leaves the two payloads registered above untouched. The reverse holds for
        // the first string.
        var copyRegistrar = event.registrar("ixnetix_copy_magic1");
        // View is a nested type of CloverKidsPlayground and carries its own TYPE, CODEC and
        // handle. Whether a field is called CODEC or STREAM_CODEC makes no difference here.
        // playToClient takes a StreamCodec in that position, so every codec passed in this method
        // is a stream codec over RegistryFriendlyByteBuf or one of its supertypes.
        copyRegistrar.playToClient(CloverKidsPlayground.View.TYPE, CloverKidsPlayground.View.CODEC,          (payload, context) -> CloverKidsPlayground.View.handle(payload, context));
        // Same nested View shape, this time for CloverDoppelganger. Each TYPE id may be registered
        // only once in the whole event. Registering an id a second time, even through the other
        // registrar, makes registration fail.
        copyRegistrar.playToClient(CloverDoppelganger.View.TYPE, CloverDoppelganger.View.CODEC,              (payload, context) -> CloverDoppelganger.View.handle(payload, context));
        // Plain top-level types start here. They have no import, so they resolve to this same
        // package, net.ixnetix.network. The same holds for every other unqualified payload name in
        // this method except the three types imported at the top from the dungeon and merchant
        // packages.
        copyRegistrar.playToClient(CloverSharedParticles.TYPE, CloverSharedParticles.CODEC,                    (payload, context) -> CloverSharedParticles.handle(payload, context));
        copyRegistrar.playToClient(CloverSharedInkState.TYPE, CloverSharedInkState.CODEC,                      (payload, context) -> CloverSharedInkState.handle(payload, context));
        // For a client-bound type, the server encodes the payload with its codec and the client
        // decodes it with that same codec before calling handle. Because one codec serves both
        // ends, its writer and reader must handle the same fields in the same order, or every
        // later field is misread.
        copyRegistrar.playToClient(CloverSharingPulse.TYPE, CloverSharingPulse.CODEC,                          (payload, context) -> CloverSharingPulse.handle(payload, context));
        copyRegistrar.playToClient(CloverSealedCounterView.TYPE, CloverSealedCounterView.CODEC,                (payload, context) -> CloverSealedCounterView.handle(payload, context));
        // First server-bound registration: a client sends Press, and
        // CloverComboSpells.Press.handle runs on the server. There, context.player() is the
        // server-side player of the connection that sent it. The values arrive exactly as the
        // client encoded them; nothing in this method filters them or limits how often they
        // arrive.
        copyRegistrar.playToServer(CloverComboSpells.Press.TYPE, CloverComboSpells.Press.CODEC,                (payload, context) -> CloverComboSpells.Press.handle(payload, context));
        copyRegistrar.playToClient(CloverCannonVisual.TYPE, CloverCannonVisual.CODEC,                          (payload, context) -> CloverCannonVisual.handle(payload, context));
        copyRegistrar.playToClient(CloverDancingDollPayload.TYPE, CloverDancingDollPayload.CODEC,              (payload, context) -> CloverDancingDollPayload.handle(payload, context));
        // CloverFateTargetsPayload travels from server to client, while its nested Action travels
        // the other way. They are separate types with separate ids, so each needs its own
        // registration and its own direction, even though both live under one outer class.
        copyRegistrar.playToClient(CloverFateTargetsPayload.TYPE, CloverFateTargetsPayload.CODEC,              (payload, context) -> CloverFateTargetsPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverFateTargetsPayload.Action.TYPE, CloverFateTargetsPayload.Action.CODEC,(payload, context) -> CloverFateTargetsPayload.Action.handle(payload, context));
        // From here on, client-bound and server-bound lines are mixed with no grouping. The order
        // of the calls has no effect on routing, because each incoming packet is matched to its
        // binding by the id in its TYPE, not by where it was registered.
        copyRegistrar.playToClient(CloverThreadWebPayload.TYPE, CloverThreadWebPayload.CODEC,                  (payload, context) -> CloverThreadWebPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSalamanderClawPayload.TYPE, CloverSalamanderClawPayload.CODEC,        (payload, context) -> CloverSalamanderClawPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSalamanderPayload.TYPE, CloverSalamanderPayload.CODEC,                (payload, context) -> CloverSalamanderPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverMirrorPayload.TYPE, CloverMirrorPayload.CODEC,                        (payload, context) -> CloverMirrorPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverReflectRayPayload.TYPE, CloverReflectRayPayload.CODEC,                (payload, context) -> CloverReflectRayPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverRegaliaPayload.TYPE, CloverRegaliaPayload.CODEC,                      (payload, context) -> CloverRegaliaPayload.handle(payload, context));
        // The outer CloverRegaliaPayload is client-bound. Its two nested types, Pickup and Choose,
        // are both server-bound, and each has its own id, codec and handle. All three must stay
        // registered for the round trip between server and client to work.
        copyRegistrar.playToServer(CloverRegaliaPayload.Pickup.TYPE, CloverRegaliaPayload.Pickup.CODEC,        (payload, context) -> CloverRegaliaPayload.Pickup.handle(payload, context));
        copyRegistrar.playToServer(CloverRegaliaPayload.Choose.TYPE, CloverRegaliaPayload.Choose.CODEC,        (payload, context) -> CloverRegaliaPayload.Choose.handle(payload, context));
        copyRegistrar.playToClient(CloverVoodooKingdomPayload.TYPE, CloverVoodooKingdomPayload.CODEC,          (payload, context) -> CloverVoodooKingdomPayload.handle(payload, context));
        // Preview is nested in CloverFortressCharge and is client-bound. Nesting a payload inside
        // another class does not change how it is registered; it only changes how its names are
        // written here.
        copyRegistrar.playToClient(CloverFortressCharge.Preview.TYPE, CloverFortressCharge.Preview.CODEC,      (payload, context) -> CloverFortressCharge.Preview.handle(payload, context));
        copyRegistrar.playToClient(CloverArtilleryPayload.TYPE, CloverArtilleryPayload.CODEC,                    (payload, context) -> CloverArtilleryPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverEclipsePayload.TYPE, CloverEclipsePayload.CODEC,                        (payload, context) -> CloverEclipsePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverShangrilaPayload.TYPE, CloverShangrilaPayload.CODEC,                    (payload, context) -> CloverShangrilaPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSmokeGardenPayload.TYPE, CloverSmokeGardenPayload.CODEC,                  (payload, context) -> CloverSmokeGardenPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSmokeBindingPayload.TYPE, CloverSmokeBindingPayload.CODEC,                  (payload, context) -> CloverSmokeBindingPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSmokePrisonPayload.TYPE, CloverSmokePrisonPayload.CODEC,                  (payload, context) -> CloverSmokePrisonPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSmokeVeilPayload.TYPE, CloverSmokeVeilPayload.CODEC,                        (payload, context) -> CloverSmokeVeilPayload.handle(payload, context));
        // Client-bound handlers like these run only on the receiving client. A type registered
        // with playToClient is never delivered to the server, so server-side logic for it would
        // need a separate server-bound type.
        copyRegistrar.playToClient(CloverStingersPayload.TYPE, CloverStingersPayload.CODEC,                          (payload, context) -> CloverStingersPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverCopyLibraryPayload.TYPE, CloverCopyLibraryPayload.CODEC,                      (payload, context) -> CloverCopyLibraryPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverHydraPayload.TYPE, CloverHydraPayload.CODEC,                                  (payload, context) -> CloverHydraPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverChimeraPayload.TYPE, CloverChimeraPayload.CODEC,                                  (payload, context) -> CloverChimeraPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverIgnisColumnaPayload.TYPE, CloverIgnisColumnaPayload.CODEC,                                  (payload, context) -> CloverIgnisColumnaPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverAviorPayload.TYPE, CloverAviorPayload.CODEC,                                                  (payload, context) -> CloverAviorPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverInverseReleasePayload.TYPE, CloverInverseReleasePayload.CODEC,                                  (payload, context) -> CloverInverseReleasePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverEternalPrisonPayload.TYPE, CloverEternalPrisonPayload.CODEC,                                  (payload, context) -> CloverEternalPrisonPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverClosedSorrowPayload.TYPE, CloverClosedSorrowPayload.CODEC,                                  (payload, context) -> CloverClosedSorrowPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverFaintOmenPayload.TYPE, CloverFaintOmenPayload.CODEC,                                  (payload, context) -> CloverFaintOmenPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverElsdociaWavePayload.TYPE, CloverElsdociaWavePayload.CODEC,                                  (payload, context) -> CloverElsdociaWavePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverTravellingArrowPayload.TYPE, CloverTravellingArrowPayload.CODEC,                                  (payload, context) -> CloverTravellingArrowPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverLightSwordBindingPayload.TYPE, CloverLightSwordBindingPayload.CODEC,                                  (payload, context) -> CloverLightSwordBindingPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverOriginFlashBladePayload.TYPE, CloverOriginFlashBladePayload.CODEC,                                  (payload, context) -> CloverOriginFlashBladePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverGiantLightSwordPayload.TYPE, CloverGiantLightSwordPayload.CODEC,                                  (payload, context) -> CloverGiantLightSwordPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverDemonBeastPayload.TYPE, CloverDemonBeastPayload.CODEC,                                  (payload, context) -> CloverDemonBeastPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverCloakPayload.TYPE, CloverCloakPayload.CODEC,                                  (payload, context) -> CloverCloakPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSilverStarPayload.TYPE, CloverSilverStarPayload.CODEC,                                  (payload, context) -> CloverSilverStarPayload.handle(payload, context));
        // CloverGuardianPayload exposes its codec as STREAM_CODEC, while its neighbours use CODEC.
        // If that field is renamed in the payload class, the reference here must be renamed with
        // it.
        copyRegistrar.playToClient(CloverGuardianPayload.TYPE, CloverGuardianPayload.STREAM_CODEC,                                  (payload, context) -> CloverGuardianPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSilverRainPayload.TYPE, CloverSilverRainPayload.CODEC,                                  (payload, context) -> CloverSilverRainPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverLeviathanOfferPayload.TYPE, CloverLeviathanOfferPayload.CODEC,                                  (payload, context) -> CloverLeviathanOfferPayload.handle(payload, context));
        // DungeonMapPayload comes from the imported dungeon package but goes through the same
        // registrar as the Clover payloads. It therefore shares that registrar's version string
        // with them.
        copyRegistrar.playToClient(DungeonMapPayload.TYPE, DungeonMapPayload.CODEC,                                  (payload, context) -> DungeonMapPayload.handle(payload, context));
        // Server-bound: CloverWizardEmperorAction.handle runs on the server once for each of these
        // payloads a client sends. The context it receives belongs to that sender's connection.
        copyRegistrar.playToServer(CloverWizardEmperorAction.TYPE, CloverWizardEmperorAction.CODEC,                                  (payload, context) -> CloverWizardEmperorAction.handle(payload, context));
        // DungeonGateEntryPayload and its nested Action form a client-bound type and a
        // server-bound type under one outer class. This is the same split used by the fate-target
        // payloads.
        copyRegistrar.playToClient(DungeonGateEntryPayload.TYPE, DungeonGateEntryPayload.CODEC,                                  (payload, context) -> DungeonGateEntryPayload.handle(payload, context));
        copyRegistrar.playToServer(DungeonGateEntryPayload.Action.TYPE, DungeonGateEntryPayload.Action.CODEC,                                  (payload, context) -> DungeonGateEntryPayload.Action.handle(payload, context));
        copyRegistrar.playToClient(CloverNemeanStatePayload.TYPE, CloverNemeanStatePayload.STREAM_CODEC,                                  (payload, context) -> CloverNemeanStatePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverStasisPosePayload.TYPE, CloverStasisPosePayload.STREAM_CODEC,                                  (payload, context) -> CloverStasisPosePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverPoweredFlightPayload.TYPE, CloverPoweredFlightPayload.STREAM_CODEC,                                  (payload, context) -> CloverPoweredFlightPayload.handle(payload, context));
        // For the merchant pair, the nested Action is registered before the outer type. The order
        // of these two calls has no effect. Both take their STREAM_CODEC fields from the imported
        // CloverMerchantPayload.
        copyRegistrar.playToServer(CloverMerchantPayload.Action.TYPE, CloverMerchantPayload.Action.STREAM_CODEC,                                  (payload, context) -> CloverMerchantPayload.Action.handle(payload, context));
        copyRegistrar.playToClient(CloverMerchantPayload.TYPE, CloverMerchantPayload.STREAM_CODEC,                                  (payload, context) -> CloverMerchantPayload.handle(payload, context));
        // Social pair: Action goes from client to server, and the outer CloverSocialPayload goes
        // from server to client. They are registered in the same order as the merchant pair.
        copyRegistrar.playToServer(CloverSocialPayload.Action.TYPE, CloverSocialPayload.Action.STREAM_CODEC,                                  (payload, context) -> CloverSocialPayload.Action.handle(payload, context));
        copyRegistrar.playToClient(CloverSocialPayload.TYPE, CloverSocialPayload.STREAM_CODEC,                                  (payload, context) -> CloverSocialPayload.handle(payload, context));
        // The call is split over two lines only for width. Punch, nested in CloverRegaliaHammer,
        // is server-bound, so its handler runs on the server.
        copyRegistrar.playToServer(CloverRegaliaHammer.Punch.TYPE, CloverRegaliaHammer.Punch.CODEC,
                                   (payload, context) -> CloverRegaliaHammer.Punch.handle(payload, context));
        // Both scroll payloads here are server-bound, and each takes its codec from a field named
        // STREAM_CODEC.
        copyRegistrar.playToServer(CloverLaevateinnScrollPayload.TYPE, CloverLaevateinnScrollPayload.STREAM_CODEC,
                                   (payload, context) -> CloverLaevateinnScrollPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverFinralTeleportScrollPayload.TYPE, CloverFinralTeleportScrollPayload.STREAM_CODEC,
                                   (payload, context) -> CloverFinralTeleportScrollPayload.handle(payload, context));
        // CloverFinralLocationsPayload is client-bound and its nested Action is server-bound. The
        // separate CloverFinralGatePayload that follows is client-bound only.
        copyRegistrar.playToClient(CloverFinralLocationsPayload.TYPE, CloverFinralLocationsPayload.STREAM_CODEC,
                                   (payload, context) -> CloverFinralLocationsPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverFinralLocationsPayload.Action.TYPE, CloverFinralLocationsPayload.Action.STREAM_CODEC,
                                   (payload, context) -> CloverFinralLocationsPayload.Action.handle(payload, context));
        copyRegistrar.playToClient(CloverFinralGatePayload.TYPE, CloverFinralGatePayload.STREAM_CODEC,
                                   (payload, context) -> CloverFinralGatePayload.handle(payload, context));
        // Server-bound, so SixSurfaceDirectionPayload.handle runs on the server and receives
        // whatever values the client encoded.
        copyRegistrar.playToServer(SixSurfaceDirectionPayload.TYPE, SixSurfaceDirectionPayload.STREAM_CODEC,
                                   (payload, context) -> SixSurfaceDirectionPayload.handle(payload, context));
        // DungeonGravityPayload, DungeonTimerPayload and DungeonTrapVisualPayload have no import.
        // Unlike DungeonMapPayload and DungeonGateEntryPayload, they therefore live in
        // net.ixnetix.network. Moving them to the dungeon package would require imports to be
        // added here.
        copyRegistrar.playToClient(DungeonGravityPayload.TYPE, DungeonGravityPayload.STREAM_CODEC,
                                   (payload, context) -> DungeonGravityPayload.handle(payload, context));
        copyRegistrar.playToClient(DungeonTimerPayload.TYPE, DungeonTimerPayload.STREAM_CODEC,
                                   (payload, context) -> DungeonTimerPayload.handle(payload, context));
        copyRegistrar.playToClient(DungeonTrapVisualPayload.TYPE, DungeonTrapVisualPayload.STREAM_CODEC,
                                   (payload, context) -> DungeonTrapVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverTrapRevealPayload.TYPE, CloverTrapRevealPayload.STREAM_CODEC,
                                   (payload, context) -> CloverTrapRevealPayload.handle(payload, context));
        // Exploration uses the outer-plus-nested-Action split again: the outer type is
        // client-bound and its Action is server-bound.
        copyRegistrar.playToClient(CloverExplorationPayload.TYPE, CloverExplorationPayload.STREAM_CODEC,
                                   (payload, context) -> CloverExplorationPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverExplorationPayload.Action.TYPE, CloverExplorationPayload.Action.STREAM_CODEC,
                                   (payload, context) -> CloverExplorationPayload.Action.handle(payload, context));
        copyRegistrar.playToClient(CloverKingdomPayload.TYPE, CloverKingdomPayload.STREAM_CODEC,
                                   (payload, context) -> CloverKingdomPayload.handle(payload, context));
        // A run of mostly server-bound registrations begins here. It is broken once by
        // CloverDevilArmState, which is client-bound.
        copyRegistrar.playToServer(CloverBondPowerPayload.TYPE, CloverBondPowerPayload.STREAM_CODEC,
                                   (payload, context) -> CloverBondPowerPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverCloakReplyPayload.TYPE, CloverCloakReplyPayload.STREAM_CODEC,
                                   (payload, context) -> CloverCloakReplyPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverDevilArmState.TYPE, CloverDevilArmState.STREAM_CODEC,
                                   (payload, context) -> CloverDevilArmState.handle(payload, context));
        copyRegistrar.playToServer(CloverLiebeBondAction.TYPE, CloverLiebeBondAction.STREAM_CODEC,
                                   (payload, context) -> CloverLiebeBondAction.handle(payload, context));
        copyRegistrar.playToServer(CloverUndineAppearancePayload.TYPE, CloverUndineAppearancePayload.STREAM_CODEC,
                                   (payload, context) -> CloverUndineAppearancePayload.handle(payload, context));
        // CloverTwinCompanionPayload is server-bound and passes a field named CODEC rather than
        // STREAM_CODEC. Only the field's type matters to the registrar.
        copyRegistrar.playToServer(CloverTwinCompanionPayload.TYPE, CloverTwinCompanionPayload.CODEC,
                                   (payload, context) -> CloverTwinCompanionPayload.handle(payload, context));
        // Client-bound registrations resume here and run through CloverConjunctionPayload.
        copyRegistrar.playToClient(CloverBondStatusPayload.TYPE, CloverBondStatusPayload.STREAM_CODEC,
                                   (payload, context) -> CloverBondStatusPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverHushedDancePayload.TYPE, CloverHushedDancePayload.STREAM_CODEC,
                                   (payload, context) -> CloverHushedDancePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverNeverlandPayload.TYPE, CloverNeverlandPayload.STREAM_CODEC,
                                   (payload, context) -> CloverNeverlandPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverFlagellumPayload.TYPE, CloverFlagellumPayload.STREAM_CODEC,
                                   (payload, context) -> CloverFlagellumPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverHastaPayload.TYPE, CloverHastaPayload.STREAM_CODEC,
                                   (payload, context) -> CloverHastaPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverScutumPayload.TYPE, CloverScutumPayload.STREAM_CODEC,
                                   (payload, context) -> CloverScutumPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverConjunctionPayload.TYPE, CloverConjunctionPayload.STREAM_CODEC,
                                   (payload, context) -> CloverConjunctionPayload.handle(payload, context));
        // Valkyrie splits like Regalia: the outer type is client-bound and the nested Thrust type
        // is server-bound.
        copyRegistrar.playToClient(CloverValkyriePayload.TYPE, CloverValkyriePayload.STREAM_CODEC,
                                   (payload, context) -> CloverValkyriePayload.handle(payload, context));
        copyRegistrar.playToServer(CloverValkyriePayload.Thrust.TYPE, CloverValkyriePayload.Thrust.STREAM_CODEC,
                                   (payload, context) -> CloverValkyriePayload.Thrust.handle(payload, context));
        // A long client-bound run follows. Each handler runs on the client when the server sends
        // that type, and a client cannot send any of them back.
        copyRegistrar.playToClient(CloverSeaNestPayload.TYPE, CloverSeaNestPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSeaNestPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverGrandSlamPayload.TYPE, CloverGrandSlamPayload.STREAM_CODEC,
                                   (payload, context) -> CloverGrandSlamPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverBaseRunPayload.TYPE, CloverBaseRunPayload.STREAM_CODEC,
                                   (payload, context) -> CloverBaseRunPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverFlameRopePayload.TYPE, CloverFlameRopePayload.STREAM_CODEC,
                                   (payload, context) -> CloverFlameRopePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSoulChainPayload.TYPE, CloverSoulChainPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSoulChainPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverExplodingFireballPayload.TYPE, CloverExplodingFireballPayload.STREAM_CODEC,
                                   (payload, context) -> CloverExplodingFireballPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverGravityPayload.TYPE, CloverGravityPayload.STREAM_CODEC,
                                   (payload, context) -> CloverGravityPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverFangsPayload.TYPE, CloverFangsPayload.STREAM_CODEC,
                                   (payload, context) -> CloverFangsPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverMagicBulletPayload.TYPE, CloverMagicBulletPayload.STREAM_CODEC,
                                   (payload, context) -> CloverMagicBulletPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverBonePayload.TYPE, CloverBonePayload.STREAM_CODEC,
                                   (payload, context) -> CloverBonePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSeaDragonPayload.TYPE, CloverSeaDragonPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSeaDragonPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSylphBreathPayload.TYPE, CloverSylphBreathPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSylphBreathPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverLiableTempestPayload.TYPE, CloverLiableTempestPayload.STREAM_CODEC,
                                   (payload, context) -> CloverLiableTempestPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSpiritStormPayload.TYPE, CloverSpiritStormPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSpiritStormPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverDevilStatePayload.TYPE, CloverDevilStatePayload.STREAM_CODEC,
                                   (payload, context) -> CloverDevilStatePayload.handle(payload, context));
        // These four pass fields named CODEC. Like every other codec here, they must be stream
        // codecs, because the parameter type of playToClient requires it.
        copyRegistrar.playToClient(CloverDemonFirePayload.TYPE, CloverDemonFirePayload.CODEC,
                                   (payload, context) -> CloverDemonFirePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverDemonIcePayload.TYPE, CloverDemonIcePayload.CODEC,
                                   (payload, context) -> CloverDemonIcePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverFusionPayload.TYPE, CloverFusionPayload.CODEC,
                                   (payload, context) -> CloverFusionPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverTwinUnionAppearancePayload.TYPE, CloverTwinUnionAppearancePayload.CODEC,
                                   (payload, context) -> CloverTwinUnionAppearancePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverMonumentStatePayload.TYPE, CloverMonumentStatePayload.STREAM_CODEC,
                                   (payload, context) -> CloverMonumentStatePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSightStatePayload.TYPE, CloverSightStatePayload.STREAM_CODEC,
                                   (payload, context) -> CloverSightStatePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverHuntStatePayload.TYPE, CloverHuntStatePayload.STREAM_CODEC,
                                   (payload, context) -> CloverHuntStatePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverGardenStatePayload.TYPE, CloverGardenStatePayload.STREAM_CODEC,
                                   (payload, context) -> CloverGardenStatePayload.handle(payload, context));
        // Unlike the nested Action pairs, corridor traffic uses two top-level types.
        // CloverCorridorCoordinatesPayload is server-bound and CloverCorridorStatePayload is
        // client-bound.
        copyRegistrar.playToServer(CloverCorridorCoordinatesPayload.TYPE, CloverCorridorCoordinatesPayload.STREAM_CODEC,
                                   (payload, context) -> CloverCorridorCoordinatesPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverCorridorStatePayload.TYPE, CloverCorridorStatePayload.STREAM_CODEC,
                                   (payload, context) -> CloverCorridorStatePayload.handle(payload, context));
        // Shadow input and shadow state follow the same two-type split: input goes from client to
        // server, and state goes from server to client.
        copyRegistrar.playToServer(CloverShadowInputPayload.TYPE, CloverShadowInputPayload.STREAM_CODEC,
                                   (payload, context) -> CloverShadowInputPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverShadowStatePayload.TYPE, CloverShadowStatePayload.STREAM_CODEC,
                                   (payload, context) -> CloverShadowStatePayload.handle(payload, context));
        // The Nacht form payload is server-bound and its Sync counterpart is client-bound. Here
        // too they are two separate top-level types rather than a nested pair.
        copyRegistrar.playToServer(CloverNachtFormPayload.TYPE, CloverNachtFormPayload.STREAM_CODEC,
                                   (payload, context) -> CloverNachtFormPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverNachtFormSyncPayload.TYPE, CloverNachtFormSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverNachtFormSyncPayload.handle(payload, context));
        // From CloverCombatActionPayload onward, a long server-bound block runs to
        // CloverGrimoireGlowPayload, interrupted once by the client-bound
        // CloverPuppetStatusPayload. Each of these handlers runs on the server with a context tied
        // to the sending player.
        copyRegistrar.playToServer(CloverCombatActionPayload.TYPE, CloverCombatActionPayload.STREAM_CODEC,
                                   (payload, context) -> CloverCombatActionPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverPressureInput.TYPE, CloverPressureInput.STREAM_CODEC,
                                   (payload, context) -> CloverPressureInput.handle(payload, context));
        copyRegistrar.playToServer(CloverSkillUsePayload.TYPE, CloverSkillUsePayload.STREAM_CODEC,
                                   (payload, context) -> CloverSkillUsePayload.handle(payload, context));
        copyRegistrar.playToServer(CloverMagicSelectPayload.TYPE, CloverMagicSelectPayload.STREAM_CODEC,
                                   (payload, context) -> CloverMagicSelectPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverSpellSelectionPayload.TYPE, CloverSpellSelectionPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSpellSelectionPayload.handle(payload, context));
        // Puppet status is client-bound, while puppet control, registered next, is server-bound.
        copyRegistrar.playToClient(CloverPuppetStatusPayload.TYPE, CloverPuppetStatusPayload.STREAM_CODEC,
                                   (payload, context) -> CloverPuppetStatusPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverPuppetControlPayload.TYPE, CloverPuppetControlPayload.STREAM_CODEC,
                                   (payload, context) -> CloverPuppetControlPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverSpellUsePayload.TYPE, CloverSpellUsePayload.STREAM_CODEC,
                                   (payload, context) -> CloverSpellUsePayload.handle(payload, context));
        copyRegistrar.playToServer(CloverAntiMagicSwordUsePayload.TYPE, CloverAntiMagicSwordUsePayload.STREAM_CODEC,
                                   (payload, context) -> CloverAntiMagicSwordUsePayload.handle(payload, context));
        copyRegistrar.playToServer(CloverUnionSwordSelectPayload.TYPE, CloverUnionSwordSelectPayload.STREAM_CODEC,
                                   (payload, context) -> CloverUnionSwordSelectPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverMagicConstructAttackPayload.TYPE, CloverMagicConstructAttackPayload.STREAM_CODEC,
                                   (payload, context) -> CloverMagicConstructAttackPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverTransformationUsePayload.TYPE, CloverTransformationUsePayload.STREAM_CODEC,
                                   (payload, context) -> CloverTransformationUsePayload.handle(payload, context));
        // CloverDemonSlasherFilterPayload is server-bound. The client-bound
        // CloverDemonSlasherFilterOpenPayload is registered much further down in the same
        // registrar.
        copyRegistrar.playToServer(CloverDemonSlasherFilterPayload.TYPE, CloverDemonSlasherFilterPayload.STREAM_CODEC,
                                   (payload, context) -> CloverDemonSlasherFilterPayload.handle(payload, context));
        // The origin-roll confirm and reroll payloads are server-bound and use this second
        // registrar. CloverOriginRollStartPayload is client-bound and sits in the first registrar,
        // so these related names follow two different version strings.
        copyRegistrar.playToServer(CloverOriginRollConfirmPayload.TYPE, CloverOriginRollConfirmPayload.STREAM_CODEC,
                                   (payload, context) -> CloverOriginRollConfirmPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverOriginRollRerollPayload.TYPE, CloverOriginRollRerollPayload.STREAM_CODEC,
                                   (payload, context) -> CloverOriginRollRerollPayload.handle(payload, context));
        // Server-bound grimoire payloads. Client-bound types that share their prefixes, such as
        // CloverGrimoireMagicChoiceOpenPayload, CloverGrimoireSlotSyncPayload and
        // CloverGrimoireHeldSyncPayload, are registered in the client-bound block later in this
        // method.
        copyRegistrar.playToServer(CloverGrimoireMagicChoicePayload.TYPE, CloverGrimoireMagicChoicePayload.STREAM_CODEC,
                                   (payload, context) -> CloverGrimoireMagicChoicePayload.handle(payload, context));
        copyRegistrar.playToServer(CloverGrimoireSlotUsePayload.TYPE, CloverGrimoireSlotUsePayload.STREAM_CODEC,
                                   (payload, context) -> CloverGrimoireSlotUsePayload.handle(payload, context));
        copyRegistrar.playToServer(CloverGrimoireHeldStatePayload.TYPE, CloverGrimoireHeldStatePayload.STREAM_CODEC,
                                   (payload, context) -> CloverGrimoireHeldStatePayload.handle(payload, context));
        copyRegistrar.playToServer(CloverGrimoireGlowPayload.TYPE, CloverGrimoireGlowPayload.STREAM_CODEC,
                                   (payload, context) -> CloverGrimoireGlowPayload.handle(payload, context));
        // A short client-bound group runs through CloverLiebeLockPayload, after which server-bound
        // registrations resume.
        copyRegistrar.playToClient(CloverZettenTimingPayload.TYPE, CloverZettenTimingPayload.STREAM_CODEC,
                                   (payload, context) -> CloverZettenTimingPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverBasementKeyGlowPayload.TYPE, CloverBasementKeyGlowPayload.STREAM_CODEC,
                                   (payload, context) -> CloverBasementKeyGlowPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverRitualScenePayload.TYPE, CloverRitualScenePayload.STREAM_CODEC,
                                   (payload, context) -> CloverRitualScenePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverLiebeLockPayload.TYPE, CloverLiebeLockPayload.STREAM_CODEC,
                                   (payload, context) -> CloverLiebeLockPayload.handle(payload, context));
        // Server-bound registrations continue from here to the reinforcement action, with
        // CloverQuestTrackingPayload as the only client-bound exception.
        copyRegistrar.playToServer(CloverProgressionUpgradePayload.TYPE, CloverProgressionUpgradePayload.STREAM_CODEC,
                                   (payload, context) -> CloverProgressionUpgradePayload.handle(payload, context));
        copyRegistrar.playToServer(CloverMissionActionPayload.TYPE, CloverMissionActionPayload.STREAM_CODEC,
                                   (payload, context) -> CloverMissionActionPayload.handle(payload, context));
        // CloverCopyResponse and CloverPactResponse are server-bound, and each supplies a field
        // named CODEC.
        copyRegistrar.playToServer(CloverCopyResponse.TYPE, CloverCopyResponse.CODEC,
                                   (payload, context) -> CloverCopyResponse.handle(payload, context));
        copyRegistrar.playToServer(CloverPactResponse.TYPE, CloverPactResponse.CODEC,
                                   (payload, context) -> CloverPactResponse.handle(payload, context));
        // Quest action is server-bound, and quest tracking, registered next, is client-bound.
        copyRegistrar.playToServer(CloverQuestActionPayload.TYPE, CloverQuestActionPayload.STREAM_CODEC,
                                   (payload, context) -> CloverQuestActionPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverQuestTrackingPayload.TYPE, CloverQuestTrackingPayload.STREAM_CODEC,
                                   (payload, context) -> CloverQuestTrackingPayload.handle(payload, context));
        // Server-bound black market, squad, cosmetic armor, ring, armor visibility and challenge
        // payloads. For most of them, a Sync type with the same prefix is registered client-bound
        // further down.
        copyRegistrar.playToServer(CloverBlackMarketBidPayload.TYPE, CloverBlackMarketBidPayload.STREAM_CODEC,
                                   (payload, context) -> CloverBlackMarketBidPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverSquadActionPayload.TYPE, CloverSquadActionPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSquadActionPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverCosmeticArmorCyclePayload.TYPE, CloverCosmeticArmorCyclePayload.STREAM_CODEC,
                                   (payload, context) -> CloverCosmeticArmorCyclePayload.handle(payload, context));
        copyRegistrar.playToServer(CloverRingEquipPayload.TYPE, CloverRingEquipPayload.STREAM_CODEC,
                                   (payload, context) -> CloverRingEquipPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverArmorVisibilityPayload.TYPE, CloverArmorVisibilityPayload.STREAM_CODEC,
                                   (payload, context) -> CloverArmorVisibilityPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverChallengeApplyPayload.TYPE, CloverChallengeApplyPayload.STREAM_CODEC,
                                   (payload, context) -> CloverChallengeApplyPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverBroomInputPayload.TYPE, CloverBroomInputPayload.STREAM_CODEC,
                                   (payload, context) -> CloverBroomInputPayload.handle(payload, context));
        // The entrance exam squad choice is server-bound. The client-bound entrance exam UI and
        // squad payloads are the last two registrations in this method.
        copyRegistrar.playToServer(CloverEntranceExamSquadChoicePayload.TYPE,
                                   CloverEntranceExamSquadChoicePayload.STREAM_CODEC,
                                   (payload, context) -> CloverEntranceExamSquadChoicePayload.handle(payload, context));
        // The three mana zone payloads sent by the client are all server-bound.
        // CloverManaZoneSyncPayload and CloverManaZoneOpenPayload go the other way and are
        // registered later.
        copyRegistrar.playToServer(CloverManaZoneInputPayload.TYPE, CloverManaZoneInputPayload.STREAM_CODEC,
                                   (payload, context) -> CloverManaZoneInputPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverManaZoneConfigPayload.TYPE, CloverManaZoneConfigPayload.STREAM_CODEC,
                                   (payload, context) -> CloverManaZoneConfigPayload.handle(payload, context));
        copyRegistrar.playToServer(CloverManaZoneLockPayload.TYPE, CloverManaZoneLockPayload.STREAM_CODEC,
                                   (payload, context) -> CloverManaZoneLockPayload.handle(payload, context));
        // Trade action is server-bound. The client-bound trade request, sync and close payloads
        // are registered near the end.
        copyRegistrar.playToServer(CloverTradeActionPayload.TYPE, CloverTradeActionPayload.STREAM_CODEC,
                                   (payload, context) -> CloverTradeActionPayload.handle(payload, context));
        // Last server-bound registration in this method; every call from the next one to the end
        // is playToClient.
        copyRegistrar.playToServer(CloverReinforcementActionPayload.TYPE, CloverReinforcementActionPayload.STREAM_CODEC,
                                   (payload, context) -> CloverReinforcementActionPayload.handle(payload, context));
        // Start of the final client-bound block. Each handler here runs on the client when the
        // server sends that type, and context.player() is the local player.
        copyRegistrar.playToClient(CloverSkillCooldownSyncPayload.TYPE, CloverSkillCooldownSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSkillCooldownSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverCombatSyncPayload.TYPE, CloverCombatSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverCombatSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverHellfireBeamPayload.TYPE, CloverHellfireBeamPayload.STREAM_CODEC,
                                   (payload, context) -> CloverHellfireBeamPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverHellfireSyncPayload.TYPE, CloverHellfireSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverHellfireSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverTransformationCooldownSyncPayload.TYPE, CloverTransformationCooldownSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverTransformationCooldownSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverMagicStateSyncPayload.TYPE, CloverMagicStateSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverMagicStateSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSpellCooldownSyncPayload.TYPE, CloverSpellCooldownSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSpellCooldownSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSpellCastSyncPayload.TYPE, CloverSpellCastSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSpellCastSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSpellChargeSyncPayload.TYPE, CloverSpellChargeSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSpellChargeSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSpellScreenShakePayload.TYPE, CloverSpellScreenShakePayload.STREAM_CODEC,
                                   (payload, context) -> CloverSpellScreenShakePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverManaSyncPayload.TYPE, CloverManaSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverManaSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverDashSyncPayload.TYPE, CloverDashSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverDashSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverProgressionSyncPayload.TYPE, CloverProgressionSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverProgressionSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverRaceSyncPayload.TYPE, CloverRaceSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverRaceSyncPayload.handle(payload, context));
        // CloverElfPossessionVisualPayload passes a CODEC field inside a block that otherwise
        // mostly uses STREAM_CODEC. For registration, the two field names are interchangeable.
        copyRegistrar.playToClient(CloverElfPossessionVisualPayload.TYPE, CloverElfPossessionVisualPayload.CODEC,
                                   (payload, context) -> CloverElfPossessionVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSquadSyncPayload.TYPE, CloverSquadSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSquadSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverBlackMarketSyncPayload.TYPE, CloverBlackMarketSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverBlackMarketSyncPayload.handle(payload, context));
        // Grimoire payloads sent by the server. Several share prefixes with the server-bound
        // grimoire payloads registered earlier.
        copyRegistrar.playToClient(CloverGrimoireMagicChoiceOpenPayload.TYPE, CloverGrimoireMagicChoiceOpenPayload.STREAM_CODEC,
                                   (payload, context) -> CloverGrimoireMagicChoiceOpenPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverGrimoireSlotSyncPayload.TYPE, CloverGrimoireSlotSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverGrimoireSlotSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverGrimoireTowerMissionPayload.TYPE, CloverGrimoireTowerMissionPayload.STREAM_CODEC,
                                   (payload, context) -> CloverGrimoireTowerMissionPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverGrimoireHeldSyncPayload.TYPE, CloverGrimoireHeldSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverGrimoireHeldSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverGrimoirePullVisualPayload.TYPE, CloverGrimoirePullVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverGrimoirePullVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSwordActivationVisualPayload.TYPE, CloverSwordActivationVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSwordActivationVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverGrimoireCeremonyPayload.TYPE, CloverGrimoireCeremonyPayload.STREAM_CODEC,
                                   (payload, context) -> CloverGrimoireCeremonyPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverAstaSwordVisualSyncPayload.TYPE, CloverAstaSwordVisualSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverAstaSwordVisualSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverUnionSwordRingSyncPayload.TYPE, CloverUnionSwordRingSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverUnionSwordRingSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverInfiniteSlashVisualPayload.TYPE, CloverInfiniteSlashVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverInfiniteSlashVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverEquinoxVisualPayload.TYPE, CloverEquinoxVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverEquinoxVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverIaiSlashVisualPayload.TYPE, CloverIaiSlashVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverIaiSlashVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverBluntSlashVisualPayload.TYPE, CloverBluntSlashVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverBluntSlashVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverBlackHurricaneVisualPayload.TYPE, CloverBlackHurricaneVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverBlackHurricaneVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverFinalSlashStatePayload.TYPE, CloverFinalSlashStatePayload.STREAM_CODEC,
                                   (payload, context) -> CloverFinalSlashStatePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSeveringRushPayload.TYPE, CloverSeveringRushPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSeveringRushPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverSpinningSlashPayload.TYPE, CloverSpinningSlashPayload.STREAM_CODEC,
                                   (payload, context) -> CloverSpinningSlashPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverBlackMeteoriteVisualPayload.TYPE, CloverBlackMeteoriteVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverBlackMeteoriteVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverBullThrustVisualPayload.TYPE, CloverBullThrustVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverBullThrustVisualPayload.handle(payload, context));
        // CloverSoulRecallPayload supplies a field named CODEC rather than STREAM_CODEC.
        copyRegistrar.playToClient(CloverSoulRecallPayload.TYPE, CloverSoulRecallPayload.CODEC,
                                   (payload, context) -> CloverSoulRecallPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverDarkBindingVisualPayload.TYPE, CloverDarkBindingVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverDarkBindingVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverManaSkinSyncPayload.TYPE, CloverManaSkinSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverManaSkinSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverThunderGodBootsSyncPayload.TYPE, CloverThunderGodBootsSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverThunderGodBootsSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverThunderGodGlovesSyncPayload.TYPE, CloverThunderGodGlovesSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverThunderGodGlovesSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverThunderclapOrbImpactPayload.TYPE, CloverThunderclapOrbImpactPayload.STREAM_CODEC,
                                   (payload, context) -> CloverThunderclapOrbImpactPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverStarArtPayload.TYPE, CloverStarArtPayload.STREAM_CODEC,
                                   (payload, context) -> CloverStarArtPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverTemporalBuffPayload.TYPE, CloverTemporalBuffPayload.STREAM_CODEC,
                                   (payload, context) -> CloverTemporalBuffPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverForesightPayload.TYPE, CloverForesightPayload.STREAM_CODEC,
                                   (payload, context) -> CloverForesightPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverLuciusTimePayload.TYPE, CloverLuciusTimePayload.STREAM_CODEC,
                                   (payload, context) -> CloverLuciusTimePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverThunderArrowPayload.TYPE, CloverThunderArrowPayload.STREAM_CODEC,
                                   (payload, context) -> CloverThunderArrowPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverThunderFiendVisualPayload.TYPE, CloverThunderFiendVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverThunderFiendVisualPayload.handle(payload, context));
        // CloverBlackFormAwakeningPayload also supplies a field named CODEC.
        copyRegistrar.playToClient(CloverBlackFormAwakeningPayload.TYPE, CloverBlackFormAwakeningPayload.CODEC,
                                   (payload, context) -> CloverBlackFormAwakeningPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverKeraunosVisualPayload.TYPE, CloverKeraunosVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverKeraunosVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverChronoStasisVisualPayload.TYPE, CloverChronoStasisVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverChronoStasisVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverChronoAnastasisVisualPayload.TYPE, CloverChronoAnastasisVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverChronoAnastasisVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverCalidusPurgatoryVisualPayload.TYPE, CloverCalidusPurgatoryVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverCalidusPurgatoryVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverYultimRegionSyncPayload.TYPE, CloverYultimRegionSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverYultimRegionSyncPayload.handle(payload, context));
        // Mana zone payloads sent by the server. By prefix they match the server-bound mana zone
        // input, config and lock types.
        copyRegistrar.playToClient(CloverManaZoneSyncPayload.TYPE, CloverManaZoneSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverManaZoneSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverManaZoneOpenPayload.TYPE, CloverManaZoneOpenPayload.STREAM_CODEC,
                                   (payload, context) -> CloverManaZoneOpenPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverManaMethodSyncPayload.TYPE, CloverManaMethodSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverManaMethodSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverZettenSyncPayload.TYPE, CloverZettenSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverZettenSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverZettenFlyingSlashVisualPayload.TYPE, CloverZettenFlyingSlashVisualPayload.STREAM_CODEC,
                                   (payload, context) -> CloverZettenFlyingSlashVisualPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverLegStrengthBoostSyncPayload.TYPE, CloverLegStrengthBoostSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverLegStrengthBoostSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverKiSenseSyncPayload.TYPE, CloverKiSenseSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverKiSenseSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverManaSenseSyncPayload.TYPE, CloverManaSenseSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverManaSenseSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverManaPressureSyncPayload.TYPE, CloverManaPressureSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverManaPressureSyncPayload.handle(payload, context));
        // Reinforcement sync and open are client-bound. By name, they are the other direction of
        // the server-bound reinforcement action.
        copyRegistrar.playToClient(CloverReinforcementSyncPayload.TYPE, CloverReinforcementSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverReinforcementSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverReinforcementOpenPayload.TYPE, CloverReinforcementOpenPayload.STREAM_CODEC,
                                   (payload, context) -> CloverReinforcementOpenPayload.handle(payload, context));
        // The Open payloads from here through the demon slasher filter are client-bound, so only
        // the server can send them; each client handle runs when one arrives.
        copyRegistrar.playToClient(CloverAnimatorOpenPayload.TYPE, CloverAnimatorOpenPayload.STREAM_CODEC,
                                   (payload, context) -> CloverAnimatorOpenPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverGaleBowEditorOpenPayload.TYPE, CloverGaleBowEditorOpenPayload.STREAM_CODEC,
                                   (payload, context) -> CloverGaleBowEditorOpenPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverDemonSlasherFilterOpenPayload.TYPE, CloverDemonSlasherFilterOpenPayload.STREAM_CODEC,
                                   (payload, context) -> CloverDemonSlasherFilterOpenPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverStarFestivalPayload.TYPE, CloverStarFestivalPayload.STREAM_CODEC,
                                   (payload, context) -> CloverStarFestivalPayload.handle(payload, context));
        // These two calls are spread over three lines each for width only; both are client-bound.
        copyRegistrar.playToClient(CloverStarFestivalNoticePayload.TYPE,
                                   CloverStarFestivalNoticePayload.STREAM_CODEC,
                                   (payload, context) -> CloverStarFestivalNoticePayload.handle(payload, context));
        copyRegistrar.playToClient(CloverProgressionPopupPayload.TYPE,
                                   CloverProgressionPopupPayload.STREAM_CODEC,
                                   (payload, context) -> CloverProgressionPopupPayload.handle(payload, context));
        // Cosmetic armor, ring and challenge sync payloads are client-bound, the other direction
        // of the server-bound types with the same prefixes.
        copyRegistrar.playToClient(CloverCosmeticArmorSyncPayload.TYPE, CloverCosmeticArmorSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverCosmeticArmorSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverRingSyncPayload.TYPE, CloverRingSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverRingSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverChallengeSyncPayload.TYPE, CloverChallengeSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverChallengeSyncPayload.handle(payload, context));
        // CloverDebugAnimationPlayPayload is registered like any other client-bound type, with no
        // condition around it. It is therefore bound in every build that runs this method.
        copyRegistrar.playToClient(CloverDebugAnimationPlayPayload.TYPE, CloverDebugAnimationPlayPayload.STREAM_CODEC,
                                   (payload, context) -> CloverDebugAnimationPlayPayload.handle(payload, context));
        // Trade request, sync and close go from server to client; only CloverTradeActionPayload
        // travels the other way.
        copyRegistrar.playToClient(CloverTradeRequestPayload.TYPE, CloverTradeRequestPayload.STREAM_CODEC,
                                   (payload, context) -> CloverTradeRequestPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverTradeSyncPayload.TYPE, CloverTradeSyncPayload.STREAM_CODEC,
                                   (payload, context) -> CloverTradeSyncPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverTradeClosePayload.TYPE, CloverTradeClosePayload.STREAM_CODEC,
                                   (payload, context) -> CloverTradeClosePayload.handle(payload, context));
        // The final two registrations are both client-bound entrance exam payloads. Any new
        // payload must be added inside this method, through one of the two registrars, before its
        // type can be sent.
        copyRegistrar.playToClient(CloverEntranceExamUiPayload.TYPE, CloverEntranceExamUiPayload.STREAM_CODEC,
                                   (payload, context) -> CloverEntranceExamUiPayload.handle(payload, context));
        copyRegistrar.playToClient(CloverEntranceExamSquadPayload.TYPE, CloverEntranceExamSquadPayload.STREAM_CODEC,
                                   (payload, context) -> CloverEntranceExamSquadPayload.handle(payload, context));
    }
}
