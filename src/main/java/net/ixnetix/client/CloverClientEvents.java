/*
 * Drives the client side of the mod's input and HUD. Each client tick it turns key and mouse state
 * into network payloads for spell charging, skills, dash, combat mode, anti-magic swords and mount
 * steering, and keeps each press's progress in static fields. Input event handlers intercept
 * vanilla attack, use, scroll and hotbar keys to redirect them to a virtual grimoire slot, combat
 * mode or spell mechanics. Render handlers draw the HUD panels and temporarily swap held items,
 * armor and rotations on players, and each Pre handler is paired with a Post handler that puts
 * back what it changed. All per-press state is reset whenever there is no local player.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.math.Axis;

import java.util.Locale;
import java.util.UUID;

import net.ixnetix.entity.AntiMagicSwordProjectileEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.DemonSlayerEntityEntity;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.entity.SeaDragonsCradleEntity;
import net.ixnetix.entity.StickySalamanderEntity;
import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.ixnetix.init.IxnetixModBlocks;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.IxnetixModKeyMappings;
import net.ixnetix.init.CloverSpiritDiveItems;
import net.ixnetix.item.CloverWandData;
import net.ixnetix.item.EarthScrollItem;
import net.ixnetix.item.ElsdociaItem;
import net.ixnetix.item.FireScrollItem;
import net.ixnetix.item.GrimoireItem;
import net.ixnetix.item.WaterScrollItem;
import net.ixnetix.item.WindScrollItem;
import net.ixnetix.magic.CloverGravityData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverAntiMagicEffectHandler;
import net.ixnetix.network.CloverAntiMagicSwordUsePayload;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverBroomInputPayload;
import net.ixnetix.network.CloverCombatActionPayload;
import net.ixnetix.network.CloverCombatServerHandler;
import net.ixnetix.network.CloverConqueringEon;
import net.ixnetix.network.CloverDancingDoll;
import net.ixnetix.network.CloverDemonSlayerFlightHandler;
import net.ixnetix.network.CloverExplodingFireballHandler;
import net.ixnetix.network.CloverFinralTeleportHandler;
import net.ixnetix.network.CloverFinralTeleportScrollPayload;
import net.ixnetix.network.CloverGrimoireHeldStatePayload;
import net.ixnetix.network.CloverGrimoireSlotUsePayload;
import net.ixnetix.network.CloverHeavenlyWindArkServerHandler;
import net.ixnetix.network.CloverIgnisColumna;
import net.ixnetix.network.CloverKingdom;
import net.ixnetix.network.CloverLaevateinnScrollPayload;
import net.ixnetix.network.CloverLampOfAvior;
import net.ixnetix.network.CloverMagicConstructAttackPayload;
import net.ixnetix.network.CloverMagicConstructTargeting;
import net.ixnetix.network.CloverManaZoneInputPayload;
import net.ixnetix.network.CloverManaZoneLockPayload;
import net.ixnetix.network.CloverNemeanArmor;
import net.ixnetix.network.CloverOrdinaryCorpses;
import net.ixnetix.network.CloverPressureInput;
import net.ixnetix.network.CloverPuppetBloodflow;
import net.ixnetix.network.CloverRegalia;
import net.ixnetix.network.CloverRegaliaHammer;
import net.ixnetix.network.CloverRegaliaPayload;
import net.ixnetix.network.CloverRegaliaWeapons;
import net.ixnetix.network.CloverSeaNestHandler;
import net.ixnetix.network.CloverSilverEagle;
import net.ixnetix.network.CloverSilverShields;
import net.ixnetix.network.CloverSkillUsePayload;
import net.ixnetix.network.CloverSlashArmorHands;
import net.ixnetix.network.CloverSpellUsePayload;
import net.ixnetix.network.CloverSwiftWhiteHawkServerHandler;
import net.ixnetix.network.CloverTitanSpell;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.ixnetix.network.CloverUnionSwordRing;
import net.ixnetix.network.CloverUnionSwordSelectPayload;
import net.ixnetix.network.DashMessage;
import net.ixnetix.network.UseSkillMessage;
import net.ixnetix.race.CloverRaceData;
import net.ixnetix.transformation.CloverHellfireData;
import net.ixnetix.transformation.CloverTransformationData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Subscribes only on the client distribution. Every handler and field is static, so all of this
 * state belongs to the single local player and is shared across every event below.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverClientEvents {
	/**
	 * Tap/hold boundary for the switch keys. A release at 10 held ticks or fewer counts as a tap
	 * that cycles or toggles; holding past 10 ticks opens a wheel screen instead.
	 */
	private static final int SHORT_PRESS_TICKS = 10;
	/**
	 * Upper bound on spell charge ticks sent to the server. It is also the ramp length in the
	 * output formula, where progress is (tick - 1) / 39, so tick 1 gives progress 0 and tick 40
	 * gives 1.
	 */
	private static final int MAX_SPELL_CHARGE_TICKS = 40;
	/**
	 * Anti-magic sword throws count as ready at 20 charge ticks. The bar fills to 60 ticks, and
	 * nothing is drawn before 5 ticks, so a quick click shows no bar.
	 */
	private static final int ANTI_MAGIC_THROW_READY_TICKS = 20;
	private static final int ANTI_MAGIC_THROW_MAX_TICKS = 60;
	private static final int ANTI_MAGIC_THROW_UI_DELAY_TICKS = 5;
	/**
	 * Ticks the skill key must stay held with sneak on skill index 1 before a Mana Zone target
	 * lock is sent instead of an alternate skill use.
	 */
	private static final int MANA_ZONE_LOCK_TICKS = 10;
	/**
	 * Used only by the combat HUD: charge is (hold - 1) / 5, so a hold of 1 tick shows empty and 6
	 * or more shows full.
	 */
	private static final int COMBAT_FULL_CHARGE_TICKS = 6;
	/**
	 * Ticks after a combat attack release during which a new attack press is ignored, so one click
	 * cannot start a second charge right away.
	 */
	private static final int COMBAT_ATTACK_RECOVERY_TICKS = 4;
	/**
	 * Broom look limits in degrees relative to the broom's own yaw and pitch; clampBroomLook pulls
	 * the rider's view back inside them.
	 */
	private static final float BROOM_LOOK_YAW_LIMIT = 72.0F;
	private static final float BROOM_LOOK_PITCH_LIMIT = 58.0F;
	/**
	 * Rider pose limits: head yaw may differ from the mount's body by at most 35 degrees, and the
	 * visual roll is 0.4 times the broom's bank roll, capped at 14 degrees (bank 50 gives 20,
	 * clamped to 14).
	 */
	private static final float BROOM_RIDER_HEAD_YAW_LIMIT = 35.0F;
	private static final float BROOM_RIDER_ROLL_MULTIPLIER = 0.4F;
	private static final float BROOM_RIDER_MAX_ROLL = 14.0F;
	/**
	 * Vanilla hotbar sprites, reused when the hotbar is redrawn without its selection highlight
	 * while the grimoire slot is selected.
	 */
	private static final ResourceLocation HOTBAR_SPRITE = ResourceLocation.withDefaultNamespace("hud/hotbar");
	private static final ResourceLocation HOTBAR_OFFHAND_LEFT_SPRITE = ResourceLocation.withDefaultNamespace("hud/hotbar_offhand_left");
	private static final ResourceLocation HOTBAR_OFFHAND_RIGHT_SPRITE = ResourceLocation.withDefaultNamespace("hud/hotbar_offhand_right");
	private static final ResourceLocation DASH_LOGO_TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/screens/dashlogo_1.png");
	private static final ResourceLocation DASH_COOLDOWN_TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/screens/dashcooldown.png");
	/**
	 * Item tag that any non-anti-magic spell needing a held weapon accepts in the main hand.
	 */
	private static final TagKey<Item> SPELL_WEAPONS = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("ixnetix", "weapons"));
	/**
	 * Maps the settings UI armor order to inventory armor list indices. UI slot 0 is list index 3,
	 * the head slot, and UI slot 3 is index 0, the feet slot.
	 */
	private static final int[] UI_TO_ARMOR_INDEX = new int[]{3, 2, 1, 0};

	/**
	 * The was*Down fields hold last tick's key state, so a press is acted on once when it goes
	 * from up to down and a release once when it goes from down to up.
	 */
	private static boolean wasUseSpellDown;
	private static boolean wasCombatAttackDown;
	/**
	 * Combat attack hold length, reported to the server on release, and the post-release lockout
	 * countdown.
	 */
	private static int combatAttackHoldTicks;
	private static int combatAttackRecoveryTicks;
	private static boolean wasAntiMagicSwordUseDown;
	private static boolean wasSwordRecallClickDown;
	private static boolean wasUnionSwordUseDown;
	private static boolean wasDemonSlasherUseDown;
	/**
	 * Index of the union-ring sword captured by the current right-click press, or -1 while none is
	 * captured; while it is set, right-click is reserved for that sword.
	 */
	private static int unionSwordPressedSlot = -1;
	/**
	 * Hand that started the current anti-magic sword charge: 0 for main hand, 1 for offhand,
	 * matching antiMagicSwordHand.
	 */
	private static int antiMagicSwordUseHand;
	/**
	 * Anti-magic sword charge length in ticks, capped at 60. It stays 0 for a flight summon, so no
	 * throw bar is shown.
	 */
	private static int antiMagicSwordChargeTicks;
	/**
	 * Charge modes fixed at press time: a Demon Slasher slash charge (no sneak), and a Demon
	 * Dweller sharing charge that needs anti-magic unlocked plus creative or a skill node rank.
	 */
	private static boolean slasherSlashCharge;
	/**
	 * Set when the sword or hand changed mid-charge. It stops a new charge from starting until
	 * right-click is released.
	 */
	private static boolean swordChargeBlocked;
	private static boolean sharingCharge;
	/**
	 * Stack that started the charge. It is compared by reference, so swapping in a different
	 * stack, even an equal one, cancels the charge.
	 */
	private static ItemStack swordChargeStack = ItemStack.EMPTY;
	/**
	 * Spell charge handshake. Requested means the press was sent and the server's confirmation is
	 * awaited; armed means confirmSpellCharge accepted it and ticks now accumulate.
	 */
	private static boolean spellChargeRequested;
	private static boolean spellChargeArmed;
	private static boolean wasUseSkillDown;
	/**
	 * True from a sneak-press of skill 6 until a release or cancel payload for mana pressure is
	 * sent.
	 */
	private static boolean pressureHeld;
	/**
	 * Sneak-press state for skill 1: armed on press, counts hold ticks, and marks when the target
	 * lock was sent so the release does not also fire an alternate use.
	 */
	private static boolean manaZoneAlternateHoldArmed;
	private static boolean manaZoneLockRequested;
	private static int manaZoneLockHoldTicks;
	private static boolean wasDashDown;
	/**
	 * Air-walk edge state. The jump key is edge-detected, and the last active flag lets one final
	 * neutral payload go out after air-walking ends.
	 */
	private static boolean wasManaZoneAirWalkJumpDown;
	private static boolean lastManaZoneAirWalkInputActive;
	private static boolean wasGrimoireSlotDown;
	private static boolean wasSwitchSpellDown;
	private static boolean wasSwitchSkillDown;
	private static boolean wasSwitchModeDown;
	private static boolean wasTransformationsDown;
	/**
	 * Whether the current hold of each switch key opened its wheel screen. The release then closes
	 * that screen instead of acting as a tap.
	 */
	private static boolean switchSpellOpenedWheel;
	private static boolean switchSkillOpenedWheel;
	private static boolean switchModeOpenedWheel;
	private static boolean transformationsOpenedWheel;
	/**
	 * Latched true if sneak is held at any point during a switch-spell hold, so a tap cycles
	 * backwards.
	 */
	private static boolean switchSpellReverse;
	/**
	 * Switch-mode hold state: quick magic marks that the sneak-hold already advanced magic once,
	 * and shift held latches any sneak during the hold, which blocks both the wheel and the combat
	 * toggle.
	 */
	private static boolean switchModeQuickMagic;
	private static boolean switchModeShiftHeld;
	/**
	 * Combat mode, flipped locally by a switch-mode tap and overwritten by
	 * setCombatModeFromServer.
	 */
	private static boolean combatMode;
	private static int switchSpellHeldTicks;
	private static int spellChargeTicks;
	/**
	 * Mana and base cost captured when the server confirms a charge. maxAffordableSpellChargeTicks
	 * uses them, so mana drained mid-charge does not shrink the cap.
	 */
	private static int spellChargeStartingMana;
	private static int spellChargeBaseCost;
	/**
	 * Sneak state at the spell press, kept through the charge so the alternate cost and checks
	 * don't change if sneak is let go mid-charge.
	 */
	private static boolean spellChargeAlternateUse;
	private static int switchModeHeldTicks;
	/**
	 * Armor backups by armor list index while a player render is in progress. Null entries were
	 * left untouched; a non-null array also blocks a nested render from hiding again.
	 */
	private static ItemStack[] hiddenArmorForRender;
	/**
	 * Last grimoire-selected state sent to the server. Null forces the next sync to send, as after
	 * a reset.
	 */
	private static Boolean lastSyncedGrimoireSelected;
	/**
	 * Player whose hotbar slot currently holds the fake grimoire for rendering, the slot used, and
	 * the real stack to put back in Post.
	 */
	private static Player grimoireRenderPlayer;
	private static int grimoireRenderSlot = -1;
	private static ItemStack hiddenGrimoireRenderStack = ItemStack.EMPTY;
	/**
	 * Increments with every mount control payload, so each payload carries a distinct ascending
	 * number.
	 */
	private static int broomControlSequence;
	/**
	 * Broom whose camera clamp is tracked, and whether the view is left free after reversing until
	 * it comes back within the yaw limit.
	 */
	private static int broomCameraEntityId = -1;
	private static boolean broomReverseCameraRecovery;
	/**
	 * Set only when applyBroomRiderTilt pushed a pose, so Post pops exactly once and only then.
	 */
	private static boolean broomRiderTiltApplied;
	/**
	 * Player whose body and head yaw were overridden for rendering, plus the original values
	 * restored in Post. Only one player at a time is handled.
	 */
	private static Player broomRiderOrientationPlayer;
	private static float broomRiderBodyYaw;
	private static float broomRiderOldBodyYaw;
	private static float broomRiderHeadYaw;
	private static float broomRiderOldHeadYaw;
	/**
	 * True while a regalia barrier use is held; later ticks resend the hold and finally send
	 * release or cancel.
	 */
	private static boolean regaliaPressed;

	/**
	 * Holds only static event handlers and state, so it is never instantiated.
	 */
	private CloverClientEvents() {
	}

	/**
	 * Per-tick client input pump. It resets everything when there is no player, runs the key
	 * handlers, then resolves the use-spell key through a priority chain of spell-specific
	 * handlers and the generic charge handshake, and finally handles the skill and dash keys. The
	 * was*Down fields are stored at the end of each section for edge detection on the next tick.
	 */
	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		// While possessing a puppet no input here runs at all; only the copy-hold state is
		// cleared.
		if (CloverPuppetBloodflowClient.possessing()) {
			CloverCopyHoldClient.clear();
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// No player means disconnected or loading. Every press and charge state is cleared so
		// nothing carries over into the next world with a key seemingly still held.
		if (minecraft.player == null) {
			CloverCopyHoldClient.clear();
			regaliaPressed = false;
			CloverFortressView.charging = false;
			CloverBarrierForms.selected = CloverRegalia.Form.PROJECTILE;
			resetSwitchKeyState();
			wasUseSpellDown = false;
			wasCombatAttackDown = false;
			combatAttackHoldTicks = 0;
			combatAttackRecoveryTicks = 0;
			combatMode = false;
			CloverCombatClientState.clear();
			wasAntiMagicSwordUseDown = false;
			wasSwordRecallClickDown = false;
			wasUnionSwordUseDown = false;
			wasDemonSlasherUseDown = false;
			unionSwordPressedSlot = -1;
			antiMagicSwordChargeTicks = 0;
			spellChargeRequested = false;
			spellChargeArmed = false;
			spellChargeTicks = 0;
			spellChargeStartingMana = 0;
			spellChargeBaseCost = 0;
			spellChargeAlternateUse = false;
			wasUseSkillDown = false;
			manaZoneAlternateHoldArmed = false;
			manaZoneLockRequested = false;
			manaZoneLockHoldTicks = 0;
			CloverSpellCastClientState.clear();
			CloverKiSenseClientState.clear();
			CloverManaSenseClientState.clear();
			CloverManaPressureClientState.clear();
			CloverReinforcementClientState.clear();
			CloverManaSkinClientState.clear();
			CloverThunderGodBootsClientState.clear();
			CloverThunderGodGlovesClientState.clear();
			CloverManaZoneClientState.clear();
			CloverManaZoneTargetLockClientState.clear();
			CloverManaMethodClientState.clear();
			CloverManaMethodTargetLockClientState.clear();
			CloverZettenClientState.clear();
			CloverZettenTimingOverlay.clear();
			CloverLegStrengthBoostClientState.clear();
			CloverDashClientState.clear();
			CloverGrimoireTowerMissionClientState.clear();
			CloverQuestTrackingClientState.clear();
			CloverRaceClientState.clearReincarnation();
			return;
		}
		disableMenuBlur(minecraft);
		CloverChallengeClientState.tick();
		// The switch and menu keys run before use-spell because they can open a screen, and the
		// later minecraft.screen == null checks then block spell input on that same tick.
		handleSwitchSkillKey(minecraft);
		handleTransformationsKey(minecraft);
		handleSwitchSpellKey(minecraft);
		handleSwitchModeKey(minecraft);
		handleGrimoireSlotKey(minecraft);
		handleCombatInput(minecraft);
		handleAntiMagicSwordRightClick(minecraft);
		syncBroomInput(minecraft);
		syncVirtualGrimoireHeldState(minecraft);
		BlackFormAnimationState.cleanupLocalPlayer(minecraft);
		CloverStarFestivalClientState.tick();
		CloverProgressionPopupState.tick();
		CloverSpellCastClientState.tick();
		CloverKiSenseClientState.tick(minecraft);
		CloverManaSenseClientState.tick(minecraft);
		CloverManaPressureClientState.tick(minecraft);
		CloverManaMethodTargetLockClientState.tick(minecraft);
		CloverManaZoneTargetLockClientState.tick(minecraft);
		// Air-walk input is read and sent before it is applied locally, so the payload and the
		// local motion use the same jump edge.
		ManaZoneAirWalkInput airWalkInput = syncManaZoneAirWalkInput(minecraft);
		applyManaZoneAirWalk(minecraft, airWalkInput);
		boolean useSpellDown = IxnetixModKeyMappings.USE_SPELL.isDown() && minecraft.screen == null;
		// Each effect handler may consume the press. Once one returns true, every later handler
		// and the spell logic below see the key as up.
		if (CloverCopyHoldClient.input(minecraft, useSpellDown)) useSpellDown = false;
		if (CloverFateEffects.input(minecraft, useSpellDown)) useSpellDown = false;
		if (CloverDancingDollEffects.input(minecraft, useSpellDown)) useSpellDown = false;
		if (CloverFinralGateClient.input(minecraft, useSpellDown)) useSpellDown = false;
		if (CloverShadowClientEffects.input(minecraft, useSpellDown)) useSpellDown = false;
		if (CloverSpiritStormEffects.input(minecraft, useSpellDown)) useSpellDown = false;
		if (CloverFangsEffects.input(minecraft, useSpellDown)) useSpellDown = false;
		if (CloverConjunctionEffects.input(minecraft, useSpellDown)) useSpellDown = false;
		if (CloverScutumEffects.input(minecraft, useSpellDown)) useSpellDown = false;
		if (CloverHastaEffects.input(minecraft, useSpellDown)) useSpellDown = false;
		if (CloverFlagellumEffects.input(minecraft, useSpellDown)) useSpellDown = false;
		// Regalia matches a set of barrier spells. Kingdom is barrier spell index 2 specifically.
		boolean regaliaSelected = CloverRegaliaWeapons.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell());
		boolean kingdomSelected = CloverMagicClientState.activeMagicType() == CloverMagicData.findMagicType("barrier") && CloverMagicClientState.selectedSpell() == 2;
		// The fortress view takes over when it is already charging, or on a fresh sneak-press of
		// Kingdom while no wall is visible. && binds tighter than ||, so charging alone is enough.
		if (CloverFortressView.charging || kingdomSelected && !wasUseSpellDown && useSpellDown && isSneakDown(minecraft)
				&& !CloverKingdom.visibleWall(minecraft.player, false)) {
			CloverFortressView.input(minecraft, kingdomSelected, useSpellDown, wasUseSpellDown);
		} else if (!wasUseSpellDown && useSpellDown && minecraft.screen == null
				&& CloverIgnisColumna.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())
				&& CloverIgnisColumnaEffects.active(minecraft.player.getUUID())) {
			// While Ignis Columna's effect is active, a fresh press sends one fixed use payload
			// and skips the charge handshake.
			PacketDistributor.sendToServer(new CloverSpellUsePayload(0, CloverMagicClientState.activeMagicType(),
					CloverMagicClientState.selectedSpell(), 0));
		} else if (regaliaPressed) {
			// Held regalia: cancel if the selection changed, a screen opened or the player died,
			// otherwise release when the key goes up. Either ends the hold.
			int magic = CloverMagicData.findMagicType("barrier");
			boolean canceled = !regaliaSelected || minecraft.screen != null || !minecraft.player.isAlive();
			if (canceled || !useSpellDown) {
				// Sends 3 when canceled and 2 on a normal release, then clears the hold. While
				// still held, it resends 1 on ticks where tickCount is a multiple of 3, such as 3,
				// 6 and 9.
				PacketDistributor.sendToServer(new CloverSpellUsePayload(canceled ? 3 : 2, magic, 1, 0));
				regaliaPressed = false;
			} else if (minecraft.player.tickCount % 3 == 0)
				PacketDistributor.sendToServer(new CloverSpellUsePayload(1, magic, 1, 0));
		} else if (regaliaSelected && !wasUseSpellDown && useSpellDown && isSneakDown(minecraft)) {
			// Sneak-press with a regalia spell selected sends a Choose payload with -1 instead of
			// casting.
			PacketDistributor.sendToServer(new CloverRegaliaPayload.Choose(-1));
		} else if (regaliaSelected && !wasUseSpellDown && useSpellDown && (CloverRegaliaHands.active(minecraft.player)
				|| CloverBarrierForms.selected.reactive(minecraft.player.onGround()))) {
			// With regalia hands already active, the usability check is skipped. Otherwise the
			// spell must pass canUseSelectedSpell, with messages shown, before the hold begins.
			if (CloverRegaliaHands.active(minecraft.player) || canUseSelectedSpell(minecraft, true)) {
				PacketDistributor.sendToServer(new CloverSpellUsePayload(5, CloverMagicData.findMagicType("barrier"), 1, 0));
				regaliaPressed = true;
			}
		} else if (!wasUseSpellDown && useSpellDown) {
			// Generic spell press. Sneak is captured now and stays fixed through the charge.
			spellChargeAlternateUse = isSneakDown(minecraft);
			// Anti-magic weapon spells count as requested even if canUseSelectedSpell would
			// refuse, but sendSpellCharge still runs its own check before anything is sent.
			spellChargeRequested = !CloverSpellCastClientState.active()
					&& (isSelectedAntiMagicWeaponSpell() || canUseSelectedSpell(minecraft, true));
			spellChargeArmed = false;
			spellChargeTicks = 0;
			if (spellChargeRequested) {
				// After the press payload, requested stays true only for chargeable spells. For
				// others the release finds nothing requested or armed and sends nothing, so they
				// fire on press alone.
				sendSpellCharge(0, spellChargeTicks);
				spellChargeRequested = CloverMagicData.supportsSpellCharging(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell());
			}
		} else if (useSpellDown && spellChargeArmed) {
			// Armed charge: grows by one per tick up to what the captured mana affords, and each
			// tick's count is sent with action 1.
			if (canUseSelectedSpell(minecraft, false)) {
				spellChargeTicks = Math.min(maxAffordableSpellChargeTicks(minecraft), spellChargeTicks + 1);
				sendSpellCharge(1, spellChargeTicks);
			} else {
				// If the spell stops being usable mid-charge, the charge is sent with action 3 and
				// every charge field is reset.
				sendSpellCharge(3, spellChargeTicks);
				spellChargeArmed = false;
				spellChargeTicks = 0;
				spellChargeStartingMana = 0;
				spellChargeBaseCost = 0;
				spellChargeAlternateUse = false;
			}
		} else if (wasUseSpellDown && !useSpellDown) {
			// On release, action 2 is sent only with no screen, no cast in progress, and either an
			// armed charge or a still-requested Ordinary Corpses or Sticky Salamander spell.
			// Otherwise action 3 is sent, but only if something was requested or armed.
			if (!spellChargeArmed && (!spellChargeRequested
					|| !CloverOrdinaryCorpses.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())
					&& !StickySalamanderEntity.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell()))
					|| minecraft.screen != null || CloverSpellCastClientState.active()) {
				if (spellChargeArmed || spellChargeRequested) sendSpellCharge(3, spellChargeTicks);
			} else sendSpellCharge(2, spellChargeTicks);
			// Clears all charge state after any release so the next press starts clean.
			spellChargeRequested = false;
			spellChargeArmed = false;
			spellChargeTicks = 0;
			spellChargeStartingMana = 0;
			spellChargeBaseCost = 0;
			spellChargeAlternateUse = false;
		}
		// An active cast overrides any pending or armed charge every tick.
		if (CloverSpellCastClientState.active()) {
			spellChargeRequested = false;
			spellChargeArmed = false;
		}
		// Stored only after every branch above has compared against the previous tick's value.
		wasUseSpellDown = useSpellDown;
		boolean useSkillDown = IxnetixModKeyMappings.USE_SKILL.isDown() && minecraft.screen == null;
		// Skill press routing: sneak on skill 6 with pressure and burst unlocked, magic equipped
		// and anti-magic off starts a pressure hold; sneak on skill 1 arms the Mana Zone hold;
		// anything else uses the skill immediately.
		if (!wasUseSkillDown && useSkillDown) if (isSneakDown(minecraft) && CloverSkillClientState.selectedSkillIndex() == 6
				&& CloverSkillClientState.manaPressureUnlocked() && CloverSkillClientState.pressureBurstUnlocked()
				&& CloverMagicClientState.activeMagicType() >= 0
				&& !CloverMagicClientState.antiMagicActive()) {
			pressureHeld = true;
			PacketDistributor.sendToServer(new CloverPressureInput(0));
		} else if (isSneakDown(minecraft) && CloverSkillClientState.selectedSkillIndex() == 1) {
			manaZoneAlternateHoldArmed = true;
			manaZoneLockRequested = false;
			manaZoneLockHoldTicks = 0;
		} else {
			sendUseSkill();
		}
		// Counts sneak-held ticks on skill 1. At 10 ticks the target lock is sent once, and
		// manaZoneLockRequested stops it repeating.
		if (useSkillDown && manaZoneAlternateHoldArmed && !manaZoneLockRequested && isSneakDown(minecraft)
				&& CloverSkillClientState.selectedSkillIndex() == 1) {
			manaZoneLockHoldTicks++;
			if (manaZoneLockHoldTicks >= MANA_ZONE_LOCK_TICKS) {
				sendManaZoneTargetLock(minecraft);
				manaZoneLockRequested = true;
			}
		}
		// Releasing before the lock was sent becomes an alternate use of skill 1. After a lock,
		// the release sends nothing.
		if (wasUseSkillDown && !useSkillDown && manaZoneAlternateHoldArmed) {
			if (!manaZoneLockRequested) sendUseSkill(true);
			manaZoneAlternateHoldArmed = false;
			manaZoneLockRequested = false;
			manaZoneLockHoldTicks = 0;
		}
		// The pressure hold ends when the key goes up, a screen opens, the player dies or the
		// skill changes. It is a release (1) only if the player is alive, no screen is open and
		// skill 6 is still selected, and a cancel (2) otherwise.
		if (pressureHeld && (!useSkillDown || minecraft.screen != null || !minecraft.player.isAlive()
				|| CloverSkillClientState.selectedSkillIndex() != 6)) {
			boolean release = minecraft.screen == null && minecraft.player.isAlive()
					&& CloverSkillClientState.selectedSkillIndex() == 6;
			PacketDistributor.sendToServer(new CloverPressureInput(release ? 1 : 2));
			pressureHeld = false;
		}
		wasUseSkillDown = useSkillDown;
		// Dash fires once per press, never repeatedly while held.
		boolean dashDown = IxnetixModKeyMappings.DASH.isDown() && minecraft.screen == null;
		if (!wasDashDown && dashDown) {
			sendDash(minecraft);
		}
		wasDashDown = dashDown;
	}

	/**
	 * Combat mode melee charge. A fresh attack press sends action 1, holding counts ticks, and the
	 * release sends action 2 with the hold length and swings locally, then starts a 4-tick
	 * lockout. Example: a 5-tick hold sends 5, and the next press is ignored for 4 ticks.
	 */
	private static void handleCombatInput(Minecraft minecraft) {
		if (minecraft.player == null || minecraft.getConnection() == null) return;
		// Liebe lock and regalia hands take over the attack key, so any hold in progress is
		// dropped without sending a release.
		if (CloverLiebeLock.active() || CloverRegaliaHands.active(minecraft.player)) {
			wasCombatAttackDown = false;
			combatAttackHoldTicks = 0;
			return;
		}
		if (combatAttackRecoveryTicks > 0) combatAttackRecoveryTicks--;
		boolean usableScreen = minecraft.screen == null;
		// The attack only counts in combat mode, with no screen, and after the recovery countdown
		// reaches zero.
		boolean attackDown = combatMode && usableScreen && combatAttackRecoveryTicks <= 0 && minecraft.options.keyAttack.isDown();
		if (attackDown && !wasCombatAttackDown) {
			combatAttackHoldTicks = 1;
			PacketDistributor.sendToServer(new CloverCombatActionPayload(1, 0, 0.0F, 0.0F));
		} else if (attackDown) {
			// The hold is capped at MAX_SPELL_CHARGE_TICKS, 40, so the reported hold never exceeds
			// that.
			combatAttackHoldTicks = Math.min(MAX_SPELL_CHARGE_TICKS, combatAttackHoldTicks + 1);
		} else if (wasCombatAttackDown) {
			PacketDistributor.sendToServer(new CloverCombatActionPayload(2, combatAttackHoldTicks, 0.0F, 0.0F));
			// Clears the vanilla swing first so the explicit swing below starts from a reset
			// animation.
			suppressLocalUseSwing(minecraft.player);
			minecraft.player.swing(CloverLiebeLock.active() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
			combatAttackHoldTicks = 0;
			combatAttackRecoveryTicks = COMBAT_ATTACK_RECOVERY_TICKS;
		}
		// Keeps the first-person arm still while the attack is being charged.
		if (combatMode && attackDown) suppressLocalUseSwing(minecraft.player);
		wasCombatAttackDown = attackDown;
	}

	/**
	 * Right-click state machine for anti-magic swords. A captured union-ring sword takes priority;
	 * otherwise a held sword charges while right-click is down and is thrown on release. Sneak
	 * with the Demon Slayer summons flight instead, and right-clicking with no sword sends a
	 * recall (action 2). A change of stack or hand mid-charge cancels the charge.
	 */
	private static void handleAntiMagicSwordRightClick(Minecraft minecraft) {
		// Right-click is ignored under Liebe lock, during a ritual scene and while a screen is
		// open.
		boolean rightClickDown = !CloverLiebeLock.active() && !CloverRitualScene.active()
				&& minecraft.screen == null && minecraft.options.keyUse.isDown();
		// Aiming at the devil binding altar leaves right-click to the block interaction.
		if (minecraft.hitResult instanceof BlockHitResult hit && minecraft.level != null
				&& minecraft.level.getBlockState(hit.getBlockPos()).is(IxnetixModBlocks.DEVIL_BINDING_ALTAR.get()))
			rightClickDown = false;
		// Aiming at a thrown Liebe sword (index 0 or more) also leaves right-click alone.
		if (minecraft.hitResult instanceof EntityHitResult hit
				&& hit.getEntity() instanceof AntiMagicSwordProjectileEntity sword
				&& sword.liebeSwordIndex() >= 0) rightClickDown = false;
		boolean justPressed = rightClickDown && !wasSwordRecallClickDown;
		// Only a fresh press can capture a union sword, and only when none is already captured.
		if (justPressed && unionSwordPressedSlot < 0) captureUnionSwordPress(minecraft);
		if (!rightClickDown) {
			unionSwordPressedSlot = -1;
			wasUnionSwordUseDown = false;
		}
		// While a union sword is captured, any running anti-magic charge is canceled with action
		// 3, and all down flags are set so nothing else starts until right-click is released.
		if (rightClickDown && unionSwordPressedSlot >= 0) {
			if (wasAntiMagicSwordUseDown)
				PacketDistributor.sendToServer(new CloverAntiMagicSwordUsePayload(3, antiMagicSwordUseHand));
			wasAntiMagicSwordUseDown = false;
			wasSwordRecallClickDown = true;
			wasUnionSwordUseDown = true;
			antiMagicSwordChargeTicks = 0;
			suppressLocalUseSwing(minecraft.player);
			return;
		}
		int currentHand = antiMagicSwordHand(minecraft.player);
		// Releasing right-click lifts the block set by a mid-charge swap.
		if (!rightClickDown) swordChargeBlocked = false;
		boolean down = rightClickDown && currentHand >= 0 && !swordChargeBlocked;
		ItemStack currentSword = currentHand == 1
				? minecraft.player.getOffhandItem() : minecraft.player.getMainHandItem();
		// Swapping the sword stack or hand during a charge cancels it, and keeps it blocked for
		// the rest of the press.
		if (wasAntiMagicSwordUseDown && (currentSword != swordChargeStack
				|| currentHand != antiMagicSwordUseHand)) {
			PacketDistributor.sendToServer(new CloverAntiMagicSwordUsePayload(3, antiMagicSwordUseHand));
			swordChargeBlocked = rightClickDown;
			down = false;
		}
		// Demon Slasher charging needs anti-magic unlocked.
		if (currentSword.is(IxnetixModItems.DEMON_SLASHER.get())
				&& !CloverMagicClientState.isUnlocked(CloverMagicData.findMagicType("anti_magic"))) {
			down = false;
		}
		// No charge can start or continue while the item is on cooldown; a running charge then
		// goes through the release branch and sends action 1.
		if (!currentSword.isEmpty() && minecraft.player.getCooldowns().isOnCooldown(currentSword.getItem()))
			down = false;
		// Sneak with the Demon Slayer summons flight; its charge stays at 0 so no throw bar
		// appears.
		boolean summonFlight = CloverMagicClientState.isUnlocked(CloverMagicData.findMagicType("anti_magic"))
				&& down && isSneakDown(minecraft)
				&& currentSword.is(IxnetixModItems.DEMON_SLAYER.get());
		// Cancels any vanilla swing animation while the sword is charging.
		if (down) {
			minecraft.player.swinging = false;
			minecraft.player.swingTime = 0;
			minecraft.player.oAttackAnim = 0.0F;
			minecraft.player.attackAnim = 0.0F;
		}
		// Charge start: the hand, stack and mode flags are fixed here for the whole press, and
		// action 0 is sent with the hand.
		if (!wasAntiMagicSwordUseDown && down) {
			antiMagicSwordUseHand = currentHand;
			swordChargeStack = currentSword;
			slasherSlashCharge = currentSword.is(IxnetixModItems.DEMON_SLASHER.get())
					&& !isSneakDown(minecraft);
			sharingCharge = currentSword.is(IxnetixModItems.DEMON_DWELLER.get())
					&& !isSneakDown(minecraft)
					&& CloverMagicClientState.isUnlocked(CloverMagicData.findMagicType("anti_magic"))
					&& (minecraft.player.isCreative()
					|| CloverProgressionClientState.skillNodeRank(4, 10) > 0);
			// Flight summons start at 0 and never increase; throws start at 1 and climb to 60.
			antiMagicSwordChargeTicks = summonFlight ? 0 : 1;
			PacketDistributor.sendToServer(new CloverAntiMagicSwordUsePayload(0, antiMagicSwordUseHand));
		} else if (down && !summonFlight) {
			antiMagicSwordChargeTicks = Math.min(ANTI_MAGIC_THROW_MAX_TICKS, antiMagicSwordChargeTicks + 1);
		} else if (wasAntiMagicSwordUseDown && !down) {
			PacketDistributor.sendToServer(new CloverAntiMagicSwordUsePayload(1, antiMagicSwordUseHand));
			antiMagicSwordChargeTicks = 0;
		}
		// A fresh right-click with no anti-magic sword and no spirit scroll, with anti-magic
		// unlocked, sends action 2 with hand 0.
		if (currentHand < 0 && !holdingSpiritScroll(minecraft.player)
				&& rightClickDown && !wasSwordRecallClickDown
				&& CloverMagicClientState.isUnlocked(CloverMagicData.findMagicType("anti_magic")))
			PacketDistributor.sendToServer(new CloverAntiMagicSwordUsePayload(2, 0));
		// Both flags are stored at the end, so the next tick can tell a continuing press from a
		// new one.
		wasAntiMagicSwordUseDown = down;
		wasSwordRecallClickDown = rightClickDown;
	}

	/**
	 * Captures the union-ring sword under the crosshair for the current right-click and tells the
	 * server which slot. It refuses while holding a spirit scroll, if right-click was already down
	 * last tick, or if a slot is already captured, and returns whether a capture happened.
	 */
	private static boolean captureUnionSwordPress(Minecraft minecraft) {
		if (minecraft.player == null || holdingSpiritScroll(minecraft.player)
				|| wasSwordRecallClickDown || unionSwordPressedSlot >= 0) return false;
		int swordSlot = CloverUnionSwordRing.aimedSword(minecraft.player);
		if (swordSlot < 0) return false;
		unionSwordPressedSlot = swordSlot;
		wasUnionSwordUseDown = true;
		if (minecraft.getConnection() != null) PacketDistributor.sendToServer(
				new CloverUnionSwordSelectPayload(swordSlot));
		return true;
	}

	/**
	 * Resets all four swing fields so the first-person arm neither swings nor interpolates from a
	 * mid-swing pose.
	 */
	private static void suppressLocalUseSwing(Player player) {
		if (player == null) return;
		player.swinging = false;
		player.swingTime = 0;
		player.oAttackAnim = 0.0F;
		player.attackAnim = 0.0F;
	}

	/**
	 * Checks only the main hand. A scroll there disables the anti-magic sword and union sword
	 * right-click paths.
	 */
	private static boolean holdingSpiritScroll(Player player) {
		Item item = player.getMainHandItem().getItem();
		return item instanceof WindScrollItem || item instanceof FireScrollItem
				|| item instanceof WaterScrollItem || item instanceof EarthScrollItem;
	}

	/**
	 * Returns 0 for the main hand, 1 for the offhand, or -1. The main hand is checked first, so it
	 * wins when both hands hold a sword.
	 */
	private static int antiMagicSwordHand(Player player) {
		if (holdingSpiritScroll(player)) return -1;
		if (isAntiMagicSword(player.getMainHandItem())) return 0;
		if (isAntiMagicSword(player.getOffhandItem())) return 1;
		return -1;
	}

	/**
	 * The four Demon blade items count as anti-magic swords; nothing else does.
	 */
	private static boolean isAntiMagicSword(ItemStack stack) {
		return stack.is(IxnetixModItems.DEMON_SLAYER.get())
				|| stack.is(IxnetixModItems.DEMON_DWELLER.get())
				|| stack.is(IxnetixModItems.DEMON_DESTROYER.get())
				|| stack.is(IxnetixModItems.DEMON_SLASHER.get());
	}

	/**
	 * The mana bar is drawn in the Pre event, before the vanilla HUD layers, and is skipped when
	 * the HUD is hidden with F1.
	 */
	@SubscribeEvent
	public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.options.hideGui) return;
		renderManaBar(event.getGuiGraphics(), minecraft);
	}

	/**
	 * Draws the HUD elements in order; each one is drawn over the ones before it.
	 */
	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.options.hideGui) return;
		GuiGraphics graphics = event.getGuiGraphics();
		renderDashHud(graphics, minecraft);
		renderCombatHud(graphics, minecraft);
		renderSpellPanel(graphics, minecraft);
		CloverPuppetBloodflowClient.renderCast(graphics);
		renderSkillPanel(graphics, minecraft);
		renderManaMethodPanel(graphics, minecraft);
		renderMagicPanel(graphics, minecraft);
		renderChallengeTimer(graphics, minecraft);
		renderTransformationTimer(graphics, minecraft);
		renderGrimoireSlot(graphics, minecraft);
		CloverMissionHudClientState.render(graphics, minecraft);
		CloverStarFestivalClientState.renderMini(graphics, minecraft);
		CloverProgressionPopupState.render(graphics, minecraft);
		renderSpellCharge(graphics, minecraft);
		renderAntiMagicSwordThrowCharge(graphics, minecraft);
		CloverSpellCastClientState.render(graphics, minecraft);
	}

	/**
	 * This event fires at several stages per frame. Filtering to AFTER_SKY makes the target-lock
	 * updates and the broom pose sync run once per frame rather than once per tick.
	 */
	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
		Minecraft minecraft = Minecraft.getInstance();
		CloverKiSenseClientState.tick(minecraft);
		CloverManaMethodTargetLockClientState.tick(minecraft);
		CloverManaZoneTargetLockClientState.tick(minecraft);
		syncBroomRenderPose(minecraft);
	}

	/**
	 * Hides the vanilla mount health bar for the custom flying mounts. When the grimoire slot is
	 * selected, it replaces the vanilla hotbar with one drawn without the selection highlight, so
	 * no hotbar item looks selected.
	 */
	@SubscribeEvent
	public static void onRenderGuiLayer(RenderGuiLayerEvent.Pre event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.options.hideGui) return;
		if (VanillaGuiLayers.VEHICLE_HEALTH.equals(event.getName()) && (minecraft.player.getVehicle()
				instanceof HeavenlyWindArkEntity || minecraft.player.getVehicle()
				instanceof BroomEntityEntity || minecraft.player.getVehicle() instanceof DemonSlayerEntityEntity)) {
			event.setCanceled(true);
			return;
		}
		if (!CloverGrimoireSlotClientState.selected()) return;
		if (!VanillaGuiLayers.HOTBAR.equals(event.getName())) return;
		renderHotbarWithoutSelection(event.getGuiGraphics(), minecraft);
		event.setCanceled(true);
	}

	/**
	 * Runs four render overrides before a player is drawn. onRenderPlayerPost undoes them in the
	 * reverse order.
	 */
	@SubscribeEvent
	public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
		applyBroomRiderOrientation(event);
		applyBroomRiderTilt(event);
		applyVirtualGrimoireForRender(event);
		hideLocalArmorForRender(event);
	}

	/**
	 * Restores in reverse order of application, so pushed poses and swapped values unwind cleanly.
	 */
	@SubscribeEvent
	public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
		restoreLocalArmorAfterRender(event);
		restoreVirtualGrimoireAfterRender(event);
		restoreBroomRiderTilt(event);
		restoreBroomRiderOrientation(event);
	}

	/**
	 * Draws the virtual grimoire in the first-person main hand and cancels the vanilla hand
	 * render. It is skipped when slash armor hands are visible, regalia hands are active, no
	 * grimoire is selected or owned, or Avior's spiral gesture is using this arm.
	 */
	@SubscribeEvent
	public static void onRenderVirtualGrimoireHand(RenderHandEvent event) {
		if (Minecraft.getInstance().player != null
				&& CloverSlashArmorHands.armorVisible(Minecraft.getInstance().player)) return;
		Minecraft minecraft = Minecraft.getInstance();
		if (event.getHand() != InteractionHand.MAIN_HAND || minecraft.player == null
				|| CloverRegaliaHands.active(minecraft.player)
				|| !CloverGrimoireSlotClientState.selected() || !CloverGrimoireSlotClientState.hasGrimoire()) return;
		HumanoidArm arm = minecraft.player.getMainArm();
		CloverAviorEffects.SpiralGesture spiral = CloverAviorEffects.spiralGesture(
				minecraft.player, event.getPartialTick());
		// A twin spiral, or one cast from this arm, owns the hand, so the grimoire is not drawn.
		if (spiral != null && (spiral.twin() || CloverLampOfAvior.castingArm(minecraft.player) == arm)) return;
		boolean rightHand = arm == HumanoidArm.RIGHT;
		// side is +1 or -1 so every sideways offset and rotation mirrors for a left-handed player.
		int side = rightHand ? 1 : -1;
		float swing = event.getSwingProgress();
		// The square root eases the swing. Swing 0.25 gives a root of 0.5, and sin(0.5 pi) = 1
		// gives the full -0.4 sideways offset.
		float swingRoot = Mth.sqrt(swing);
		event.getPoseStack().pushPose();
		event.getPoseStack().translate(side * -0.4F * Mth.sin(swingRoot * Mth.PI),
				0.2F * Mth.sin(swingRoot * Mth.TWO_PI), -0.2F * Mth.sin(swing * Mth.PI));
		// Base hand position. The equip progress lowers the book by up to 0.6 while it is being
		// drawn out.
		event.getPoseStack().translate(side * 0.56F, -0.52F - event.getEquipProgress() * 0.6F, -0.72F);
		float horizontalSwing = Mth.sin(swing * swing * Mth.PI);
		float verticalSwing = Mth.sin(swingRoot * Mth.PI);
		// The rotations follow the swing: yaw eases from 45 toward 25 degrees, with roll and an
		// 80-degree pitch dip at mid-swing, then a fixed -45 yaw aligns the book.
		event.getPoseStack().mulPose(Axis.YP.rotationDegrees(side * (45.0F - horizontalSwing * 20.0F)));
		event.getPoseStack().mulPose(Axis.ZP.rotationDegrees(side * verticalSwing * -20.0F));
		event.getPoseStack().mulPose(Axis.XP.rotationDegrees(verticalSwing * -80.0F));
		event.getPoseStack().mulPose(Axis.YP.rotationDegrees(side * -45.0F));
		minecraft.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(minecraft.player,
				virtualGrimoireStack(), rightHand ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
						: ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !rightHand, event.getPoseStack(),
				event.getMultiBufferSource(), event.getPackedLight());
		event.getPoseStack().popPose();
		// Canceling stops vanilla from drawing the real hotbar item on top of the grimoire.
		event.setCanceled(true);
	}

	/**
	 * Runs at HIGHEST priority so it can cancel a scroll before vanilla moves the hotbar
	 * selection.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.screen != null) return;
		double scroll = event.getScrollDeltaY();
		// Mineral spell 1 uses the scroll wheel to cycle Laevateinn, one step per scroll event.
		if (scroll != 0.0D
				&& "mineral".equals(CloverMagicData.magicId(CloverMagicClientState.activeMagicType()))
				&& CloverMagicClientState.selectedSpell() == 1) {
			PacketDistributor.sendToServer(new CloverLaevateinnScrollPayload(scroll > 0.0D ? 1 : -1));
			event.setCanceled(true);
			return;
		}
		// Every scroll use below needs an owned grimoire.
		if (!CloverGrimoireSlotClientState.hasGrimoire()) return;
		// Finral teleport and Dancing Doll also take scroll input while selected.
		if (scroll != 0.0D && (CloverFinralTeleportHandler.matches(CloverMagicClientState.activeMagicType(),
				CloverMagicClientState.selectedSpell()) || CloverDancingDoll.matches(
				CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell()))) {
			PacketDistributor.sendToServer(new CloverFinralTeleportScrollPayload(scroll > 0.0D ? 1 : -1));
			event.setCanceled(true);
			return;
		}
		if (scroll == 0.0D) return;
		// Scrolling down (negative) gives +1, moving to the next slot as vanilla does.
		int direction = scroll < 0.0D ? 1 : -1;
		int selectedHotbar = minecraft.player.getInventory().selected;
		// Leaving the grimoire slot wraps like an extra slot between 8 and 0: scrolling forward
		// lands on slot 0, backward on slot 8.
		if (CloverGrimoireSlotClientState.selected()) {
			clearVirtualGrimoireSelection(minecraft, direction > 0 ? 0 : 8);
			event.setCanceled(true);
		} else if (direction > 0 && selectedHotbar == 8 || direction < 0 && selectedHotbar == 0) {
			CloverGrimoireSlotClientState.setSelected(true);
			event.setCanceled(true);
		}
	}

	/**
	 * Number keys 1 to 9 leave the grimoire slot for that hotbar slot, and 0 or keypad 0 selects
	 * the grimoire. The event is not canceled, so vanilla still handles the number key too.
	 */
	@SubscribeEvent
	public static void onHotbarKey(InputEvent.Key event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.screen != null || event.getAction() != GLFW.GLFW_PRESS) {
			return;
		}
		int hotbarSlot = hotbarSlotForKey(event.getKey());
		if (hotbarSlot >= 0 && CloverGrimoireSlotClientState.selected()) {
			clearVirtualGrimoireSelection(minecraft, hotbarSlot);
		} else if ((event.getKey() == GLFW.GLFW_KEY_0 || event.getKey() == GLFW.GLFW_KEY_KP_0)
				&& CloverGrimoireSlotClientState.hasGrimoire()) {
			CloverGrimoireSlotClientState.setSelected(true);
		}
	}

	/**
	 * Under Liebe lock, attacks become offhand swings rate-limited by trySwing. The payload
	 * carries the target's entity id plus one, or 0 when no entity is aimed at, so 0 never
	 * collides with a real id.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLiebeOffhandAttack(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (CloverLiebeLock.active() && minecraft.player != null && minecraft.screen == null
				&& event.isAttack()) {
			event.setSwingHand(false);
			event.setCanceled(true);
			if (!CloverLiebeLock.trySwing()) return;
			minecraft.player.swing(InteractionHand.OFF_HAND);
			PacketDistributor.sendToServer(new CloverCombatActionPayload(2,
					minecraft.hitResult instanceof EntityHitResult hit ? hit.getEntity().getId() + 1 : 0, 0.0F, 0.0F));
		}
	}

	/**
	 * Lets other client code read the current combat mode.
	 */
	public static boolean isCombatMode() {
		return combatMode;
	}

	/**
	 * In combat mode, use-item with a combat offhand item is taken over: vanilla use and swing are
	 * canceled. The use event can fire for each hand, so only the main-hand event sends action 8,
	 * giving one payload per press.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onCombatOffhand(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft mc = Minecraft.getInstance();
		if (combatMode && mc.player != null && mc.screen == null && event.isUseItem()
				&& !CloverLiebeLock.active()
				&& !mc.player.isHolding(IxnetixModItems.DEMON_DESTROYER_LICHT.get())
				&& CloverCombatServerHandler.usesCombatOffhand(mc.player.getOffhandItem())) {
			event.setCanceled(true);
			event.setSwingHand(false);
			if (event.getHand() == InteractionHand.MAIN_HAND) PacketDistributor.sendToServer(
					new CloverCombatActionPayload(8, 0, 0.0F, 0.0F));
		}
	}

	/**
	 * LOWEST priority runs after the other attack handlers. With regalia hands, combat mode sends
	 * action 9; the vanilla swing is suppressed in combat mode or when aiming at an entity. In
	 * plain combat mode the vanilla attack is canceled because handleCombatInput does the attack.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onCombatInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player != null && minecraft.screen == null
				&& CloverRegaliaHands.active(minecraft.player) && event.isAttack()) {
			if (combatMode) {
				event.setCanceled(true);
				PacketDistributor.sendToServer(new CloverCombatActionPayload(9, 0, 0.0F, 0.0F));
			}
			if (combatMode || minecraft.hitResult instanceof EntityHitResult) event.setSwingHand(false);
		} else if (combatMode && minecraft.player != null && !CloverRegaliaHands.active(minecraft.player)
				&& minecraft.screen == null && event.isAttack()) {
			suppressLocalUseSwing(minecraft.player);
			event.setSwingHand(false);
			event.setCanceled(true);
		}
	}

	/**
	 * Keeps right-click from reaching vanilla while a union sword is captured or an anti-magic
	 * sword is held, since those are driven from the tick handler. Aiming at a union sword without
	 * a prior press captures it here.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onUnionSwordUse(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null || minecraft.screen != null
				|| !event.isUseItem()) return;
		if (holdingSpiritScroll(minecraft.player)) return;
		if (unionSwordPressedSlot >= 0) {
			suppressLocalUseSwing(minecraft.player);
			event.setSwingHand(false);
			event.setCanceled(true);
			return;
		}
		if (antiMagicSwordHand(minecraft.player) >= 0) {
			suppressLocalUseSwing(minecraft.player);
			event.setSwingHand(false);
			event.setCanceled(true);
			return;
		}
		int swordIndex = CloverUnionSwordRing.aimedSword(minecraft.player);
		if (swordIndex < 0) return;
		if (!wasSwordRecallClickDown && unionSwordPressedSlot < 0) {
			captureUnionSwordPress(minecraft);
		}
		suppressLocalUseSwing(minecraft.player);
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	/**
	 * While the virtual grimoire is selected, use-item never reaches vanilla. Sneak+use on the
	 * main hand sends a grimoire use, a plain use opens the grimoire screen, and both hands get a
	 * swing.
	 */
	@SubscribeEvent
	public static void onVirtualGrimoireUse(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.screen != null || !CloverGrimoireSlotClientState.selected()
				|| !event.isUseItem()) return;
		boolean shiftDown = minecraft.options.keyShift.isDown()
				|| minecraft.player.isShiftKeyDown()
				|| isPhysicalKeyDown(minecraft, minecraft.options.keyShift);
		if (event.getHand() == InteractionHand.MAIN_HAND) {
			if (shiftDown && minecraft.getConnection() != null) {
				PacketDistributor.sendToServer(new CloverGrimoireSlotUsePayload(true));
			} else if (!shiftDown) {
				CloverGrimoireScreenOpener.open(CloverGrimoireSlotClientState.magicType());
			}
		}
		event.setSwingHand(true);
		event.setCanceled(true);
	}

	/**
	 * Empty main hand attacks: with the regalia hammer the attack becomes a hammer punch.
	 * Otherwise action 6 is sent and the vanilla attack still goes ahead.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEmptyHandSpellPunch(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null || minecraft.screen != null
				|| !event.isAttack() || !minecraft.player.getMainHandItem().isEmpty()) return;
		if (CloverShangrilaEffects.hasRegaliaHammer()) {
			event.setCanceled(true);
			event.setSwingHand(false);
			minecraft.player.swing(InteractionHand.MAIN_HAND);
			PacketDistributor.sendToServer(new CloverRegaliaHammer.Punch());
			return;
		}
		PacketDistributor.sendToServer(new CloverCombatActionPayload(6, 0, 0.0F, 0.0F));
	}

	/**
	 * Fires on the client when attacking air, and sends -1 to mean no construct target.
	 */
	@SubscribeEvent
	public static void onBarrierSwing(PlayerInteractEvent.LeftClickEmpty event) {
		PacketDistributor.sendToServer(new CloverMagicConstructAttackPayload(-1));
	}

	/**
	 * Lets attack clicks hit magic constructs the vanilla pick misses. Attacking a thrown
	 * anti-magic sword swings without hitting it. Otherwise it casts its own ray, clipped at the
	 * first block, and sends the construct's id when an anti-magic weapon is held or the target is
	 * a black cocoon.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onMagicConstructAttack(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null || minecraft.screen != null
				|| !event.isAttack()) return;
		if (minecraft.hitResult instanceof EntityHitResult vanillaHit
				&& vanillaHit.getEntity() instanceof AntiMagicSwordProjectileEntity) {
			event.setSwingHand(true);
			event.setCanceled(true);
			return;
		}
		if (CloverGrimoireSlotClientState.selected()) return;
		boolean antiMagicWeapon = CloverAntiMagicWeaponCutHandler.isAntiMagicWeapon(minecraft.player.getMainHandItem());
		// Reach is at least 3 blocks even if the interaction range is lower.
		double reach = Math.max(3.0, minecraft.player.entityInteractionRange());
		Vec3 eye = minecraft.player.getEyePosition(1.0F);
		HitResult blockHit = minecraft.player.pick(reach, 1.0F, false);
		// The ray is clipped to the block hit plus 0.08, so constructs behind a wall are not hit.
		// A block at 2.5 gives 2.58.
		double unobstructedReach = blockHit.getType() == HitResult.Type.BLOCK
				? Math.min(reach, eye.distanceTo(blockHit.getLocation()) + 0.08D) : reach;
		CloverMagicConstructTargeting.Hit hit = CloverMagicConstructTargeting.findClosest(
				minecraft.level, minecraft.player, eye, minecraft.player.getViewVector(1.0F),
				unobstructedReach);
		if (hit != null && (antiMagicWeapon || hit.entity() instanceof BlackCocoonEntity)) {
			// If vanilla's entity hit is a different entity and more than 0.05 closer than the
			// construct, vanilla's attack is left alone.
			if (minecraft.hitResult instanceof EntityHitResult vanillaHit
					&& vanillaHit.getEntity() != hit.entity()
					&& eye.distanceTo(vanillaHit.getLocation()) + 0.05D < hit.distance()) return;
			PacketDistributor.sendToServer(new CloverMagicConstructAttackPayload(hit.entity().getId()));
			event.setSwingHand(true);
			event.setCanceled(true);
		}
	}

	/**
	 * Attacking one's own floating grimoire with a non-grimoire item strikes the first pickable,
	 * non-spectator entity behind it within reach instead, and cancels the vanilla attack on the
	 * book.
	 */
	@SubscribeEvent
	public static void onOwnedGrimoireAttackThrough(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null || minecraft.gameMode == null
				|| minecraft.screen != null || !event.isAttack()) {
			return;
		}
		if (CloverGrimoireSlotClientState.selected()) return;
		if (!(minecraft.hitResult instanceof EntityHitResult hitResult)
				|| !(hitResult.getEntity() instanceof GrimoireEntity grimoire)
				|| !grimoire.isOwnedBy(minecraft.player)) {
			return;
		}
		if (!canAttackThroughGrimoire(minecraft.player.getMainHandItem())) {
			return;
		}
		EntityHitResult target = findAttackTargetPastGrimoire(minecraft, grimoire);
		if (target == null) {
			return;
		}
		minecraft.gameMode.attack(minecraft.player, target.getEntity());
		minecraft.player.swing(CloverLiebeLock.active() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	/**
	 * Sends a spell charge action with the current magic and spell. Cancel (3) skips the usability
	 * check so it always goes out, and only the press (0) shows refusal messages. Charge ticks are
	 * clamped to 0 to 40.
	 */
	private static void sendSpellCharge(int action, int chargeTicks) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.getConnection() == null) {
			return;
		}
		if (action != 3 && !canUseSelectedSpell(minecraft, action == 0)) return;
		int magicType = CloverMagicClientState.activeMagicType();
		int spell = CloverMagicClientState.selectedSpell();
		try {
			PacketDistributor.sendToServer(new CloverSpellUsePayload(action, magicType, spell, Mth.clamp(chargeTicks, 0, MAX_SPELL_CHARGE_TICKS)));
		} catch (UnsupportedOperationException exception) {
			minecraft.player.displayClientMessage(Component.literal("Spell packet is not ready"), true);
		}
	}

	/**
	 * Output multiplier cap from the last server confirmation, shown as the maximum in
	 * renderSpellCharge.
	 */
	private static double confirmedOutputCap = 1.25D;
	/**
	 * Confirmation without a cap uses 1.25.
	 */
	public static void confirmSpellCharge(boolean active, int ticks) { confirmSpellCharge(active, ticks, 1.25D); }

	/**
	 * Server reply to a charge request. Inactive clears everything. For Corpses and Salamander
	 * released before the reply, it fires at once with 1 tick. A key already up, an open screen or
	 * an active cast cancels. Otherwise it arms the charge and snapshots mana and cost.
	 */
	public static void confirmSpellCharge(boolean active, int confirmedTicks, double outputCap) {
		// A non-finite cap falls back to 1.25, and any cap below 0.75 is raised to 0.75, the
		// ramp's start.
		confirmedOutputCap = Double.isFinite(outputCap) ? Math.max(0.75D, outputCap) : 1.25D;
		Minecraft minecraft = Minecraft.getInstance();
		if (!active) {
			spellChargeRequested = false;
			spellChargeArmed = false;
			spellChargeTicks = 0;
			spellChargeStartingMana = 0;
			spellChargeBaseCost = 0;
			spellChargeAlternateUse = false;
			return;
		}
		// Corpses and Salamander still fire if the key was let go before confirmation, but only if
		// the request is still pending.
		if (minecraft.player != null && minecraft.screen == null && !IxnetixModKeyMappings.USE_SPELL.isDown()
				&& (CloverOrdinaryCorpses.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())
				|| StickySalamanderEntity.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell()))) {
			if (spellChargeRequested) sendSpellCharge(2, 1);
			spellChargeRequested = false;
			spellChargeArmed = false;
			return;
		}
		if (minecraft.player == null || minecraft.screen != null || !IxnetixModKeyMappings.USE_SPELL.isDown() || CloverSpellCastClientState.active()) {
			sendSpellCharge(3, 0);
			spellChargeRequested = false;
			spellChargeArmed = false;
			return;
		}
		spellChargeRequested = false;
		spellChargeArmed = true;
		// Starts from the server's tick count, at least 1.
		spellChargeTicks = Math.max(1, confirmedTicks);
		spellChargeStartingMana = CloverMagicClientState.spellManaAvailable();
		spellChargeBaseCost = CloverMagicClientState.spellManaCost(spellChargeAlternateUse);
	}

	/**
	 * Decides if the selected spell can be cast, with optional action-bar messages. Checks run in
	 * order: global blocks, shortcuts that allow ending or steering an already active spell,
	 * requirement checks, then cooldown, mana and weapon. It can also move the selection off a
	 * hidden spell.
	 */
	static boolean canUseSelectedSpell(Minecraft minecraft, boolean showMessage) {
		if (CloverPuppetBloodflow.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())
				&& !CloverPuppetBloodflow.enabled()) {
			if (showMessage && minecraft.player != null) minecraft.player.displayClientMessage(Component.literal("Puppet Bloodflow is WIP and currently disabled"), true);
			return false;
		}
		// These shortcuts return true for spells whose effect is already running, before any cost
		// or cooldown check.
		if (minecraft.player != null && CloverTitanSpell.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())
				&& CloverTitanSpell.active(minecraft.player)) return true;
		if ("star".equals(CloverMagicData.magicId(CloverMagicClientState.activeMagicType()))
				&& CloverMagicClientState.selectedSpell() == 4 && CloverNeverlandEffects.localActive()) return true;
		if (CloverGravityData.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())
				&& CloverMagicClientState.selectedSpell() == 4 && CloverGravityEffects.localFlightActive()) return true;
		if (minecraft.player == null) return false;
		int magicType = CloverMagicClientState.activeMagicType();
		int spell = CloverMagicClientState.selectedSpell();
		// Final Slash depends only on its own last-stand readiness, and while it is active every
		// other spell is refused.
		if (CloverMagicData.isFinalSlash(magicType, spell)) {
			boolean ready = CloverFinalSlashClient.canCast();
			if (!ready && showMessage) {
				minecraft.player.displayClientMessage(Component.literal(
						"Final Slash: only during your last stand (level 50 + 50 Strength)."), true);
			}
			return ready;
		}
		if (CloverFinalSlashClient.active()) return false;
		// A negative magic type or spell gets one of three messages: no magic, no grimoire, or no
		// spells.
		if (magicType < 0 || spell < 0) {
			if (showMessage) {
				String message = magicType < 0
						? "No magic equipped"
						: !CloverGrimoireSlotClientState.hasGrimoire()
						? "Obtain your grimoire before using spells"
						: "No spells discovered";
				minecraft.player.displayClientMessage(Component.literal(message), true);
			}
			return false;
		}
		// Exercitus needs Hellfire active with the meter at 50 or above.
		if (CloverMagicData.isExercitus(magicType, spell)
				&& (!CloverHellfireEffects.active(minecraft.player.getUUID())
				|| CloverHellfireEffects.meter(minecraft.player.getUUID()) < 50.0F)) {
			if (showMessage) minecraft.player.displayClientMessage(Component.literal(
					"Requires Hellfire Incarnate at 50% or higher"), true);
			return false;
		}
		// Other Hellfire spells check empowered readiness, with a separate threshold for names
		// ending in ": Abyss".
		if (CloverMagicData.requiresHellfire(magicType, spell)
				&& (!CloverHellfireEffects.active(minecraft.player.getUUID())
				|| !CloverHellfireData.empoweredHeatReady(CloverMagicData.spellName(magicType, spell).endsWith(": Abyss"),
				CloverHellfireEffects.meter(minecraft.player.getUUID())))) {
			if (showMessage) minecraft.player.displayClientMessage(Component.literal(
					CloverHellfireData.empoweredRequirement(CloverMagicData.spellName(magicType, spell).endsWith(": Abyss"))), true);
			return false;
		}
		if (!CloverMagicClientState.isSpellUnlocked(magicType, spell)) {
			if (showMessage) {
				minecraft.player.displayClientMessage(Component.literal(
						"You have not discovered " + CloverMagicData.spellName(magicType, spell)), true);
			}
			return false;
		}
		// A spell already active is always allowed, so pressing again reaches the server.
		if (CloverMagicClientState.spellActive(magicType, spell)) return true;
		// Outside a charge the live sneak state decides; during one the sneak captured at press
		// time decides.
		boolean alternateUse = !spellChargeRequested && !spellChargeArmed ? isSneakDown(minecraft)
				: spellChargeAlternateUse;
		boolean chronoStasisRelease = alternateUse
				&& "time_julius".equals(CloverMagicData.magicId(magicType))
				&& "Chrono Stasis".equals(CloverMagicData.spellName(magicType, spell));
		if (CloverFutureSight.active() && "time_julius".equals(CloverMagicData.magicId(magicType))
				&& "Future Sight".equals(CloverMagicData.spellName(magicType, spell))) {
			return true;
		}
		if (chronoStasisRelease) return true;
		if (CloverSilverShields.matches(magicType, spell)
				&& CloverSilverRainEffects.shieldsActive(minecraft.player.getUUID())) return true;
		if (CloverSeaNestHandler.matches(magicType, spell) && CloverSeaNestEffects.active(minecraft.player.getUUID())) return true;
		if (CloverKingdom.playerWallSpell(magicType, spell) && CloverKingdom.visibleWall(minecraft.player, spell == 0)) return true;
		if (CloverSilverEagle.matches(magicType, spell)
				&& minecraft.player.getVehicle() instanceof SwiftWhiteHawkEntity eagle
				&& CloverSwiftWhiteHawkServerHandler.isSilverEagle(eagle)) return true;
		// Mana Zone spells need an active zone except in creative.
		if (!minecraft.player.isCreative() && CloverMagicData.requiresActiveManaZone(magicType, spell)
				&& !CloverManaZoneClientState.active()) {
			if (showMessage) {
				minecraft.player.displayClientMessage(Component.literal(
						CloverMagicData.spellName(magicType, spell) + " requires active Mana Zone"), true);
			}
			return false;
		}
		// A hidden spell moves the selection forward to the next visible one, then the checks
		// continue on that spell. If none is visible the cast is refused.
		if (CloverClientSettings.spellHidden(magicType, spell)) {
			int visibleSpell = CloverClientSettings.nextVisibleSpell(magicType, spell, 1);
			if (visibleSpell < 0) {
				if (showMessage) minecraft.player.displayClientMessage(Component.literal(
						CloverMagicClientState.unlockedSpellCount(magicType) <= 0
								? "No spells discovered" : "All discovered spells are hidden"), true);
				return false;
			}
			CloverMagicClientState.setSelectedSpell(visibleSpell);
			spell = visibleSpell;
		}
		// Black Divider while holding the Black Divider item is allowed without cooldown or mana
		// checks.
		boolean restoringBlackDivider = "anti_magic".equals(CloverMagicData.magicId(magicType))
				&& "Black Divider".equals(CloverMagicData.spellName(magicType, spell))
				&& minecraft.player.getMainHandItem().is(IxnetixModItems.BLACK_DIVIDER.get());
		if (restoringBlackDivider) return true;
		int cooldownTicks = CloverMagicClientState.spellCooldownTicks(magicType, spell);
		if (cooldownTicks > 0) {
			if (showMessage) showCooldown(CloverMagicData.spellName(magicType, spell), cooldownTicks);
			return false;
		}
		if (!CloverMagicClientState.hasManaForSpell(alternateUse)) {
			if (showMessage) minecraft.player.displayClientMessage(Component.literal(
					"Not enough " + CloverMagicClientState.resourceName() + ": "
							+ CloverMagicClientState.spellManaAvailable() + "/"
							+ CloverMagicClientState.spellManaCost(alternateUse)), true);
			return false;
		}
		// The weapon check runs last, so its message appears only after every other check has
		// passed.
		if (!hasRequiredSpellWeapon(minecraft, magicType, spell, showMessage)) return false;
		return true;
	}

	/**
	 * Bounds are checked first so the name lookup only runs on valid indices. True only for the
	 * four Demon sword summon spells.
	 */
	private static boolean isSelectedAntiMagicWeaponSpell() {
		int magicType = CloverMagicClientState.activeMagicType();
		int spell = CloverMagicClientState.selectedSpell();
		return magicType >= 0 && magicType < CloverMagicData.magicTypeCount()
				&& spell >= 0 && spell < CloverMagicData.spellCount(magicType)
				&& CloverMagicClientState.isSpellUnlocked(magicType, spell)
				&& "anti_magic".equals(CloverMagicData.magicId(magicType))
				&& switch (CloverMagicData.spellName(magicType, spell)) {
			case "Demon-Slayer Sword", "Demon Dweller", "Demon-Destroyer Sword",
					"Demon Slasher Katana" -> true;
			default -> false;
		};
	}

	/**
	 * Conquering Eon and Death Scythe spells have their own checks. Anti-magic spells require
	 * specific Demon items in the main hand; any other weapon spell accepts any tagged weapon.
	 * Spells that need no weapon pass.
	 */
	private static boolean hasRequiredSpellWeapon(Minecraft minecraft, int magicType, int spell, boolean showMessage) {
		if (CloverConqueringEon.matches(magicType, spell)) return CloverConqueringEon.checkSword(minecraft.player, showMessage);
		if (CloverMagicData.requiresDeathScythe(magicType, spell)) {
			boolean held = CloverMagicData.holdsDeathScythe(minecraft.player);
			if (!held && showMessage) minecraft.player.displayClientMessage(Component.literal(
					"Hold a Death Scythe in either hand to cast this spell"), true);
			return held;
		}
		if (!CloverMagicData.requiresHeldWeapon(magicType, spell)) return true;
		ItemStack held = minecraft.player.getMainHandItem();
		String spellName = CloverMagicData.spellName(magicType, spell);
		if ("anti_magic".equals(CloverMagicData.magicId(magicType))) {
			boolean valid = switch (spellName) {
				case "Black Meteorite" -> held.is(IxnetixModItems.DEMON_SLAYER.get());
				case "Black Divider" -> held.is(IxnetixModItems.DEMON_SLAYER.get()) || held.is(IxnetixModItems.BLACK_DIVIDER.get());
				case "Infinite Slash", "Infinite Slash Equinox" -> held.is(IxnetixModItems.DEMON_SLASHER.get());
				case "Bull Thrust" -> held.is(IxnetixModItems.DEMON_SLAYER.get()) || held.is(IxnetixModItems.DEMON_DWELLER.get());
				case "Black Slash" -> held.is(IxnetixModItems.DEMON_DWELLER.get());
				default -> true;
			};
			// Black Divider also needs an active transformation, even with the right weapon.
			if (valid && "Black Divider".equals(spellName) && CloverTransformationClientState.activeTransformation() < 0) {
				if (showMessage) minecraft.player.displayClientMessage(Component.literal(
						"Black Divider requires an active Anti-Magic transformation"), true);
				return false;
			}
			if (valid) return true;
			if (showMessage) {
				// Maps each refused anti-magic spell to the weapon named in its message.
				String requirement = switch (spellName) {
					case "Black Meteorite", "Black Divider" -> "Demon-Slayer Sword";
					case "Infinite Slash", "Infinite Slash Equinox" -> "Demon Slasher Katana";
					case "Bull Thrust" -> "Demon-Slayer Sword or Demon Dweller";
					case "Black Slash" -> "Demon Dweller";
					default -> "the required weapon";
				};
				minecraft.player.displayClientMessage(Component.literal("Hold " + requirement + " to cast " + spellName), true);
			}
			return false;
		}
		// Other magic types accept any main-hand item tagged ixnetix:weapons.
		if (!held.isEmpty() && held.is(SPELL_WEAPONS)) return true;
		if (showMessage) minecraft.player.displayClientMessage(Component.literal("Hold a weapon to cast " + spellName), true);
		return false;
	}

	/**
	 * Highest charge tick the captured mana can pay for. Output ramps from 0.75 to the cap over 40
	 * ticks, and output above 1 adds ceil((output - 1) * baseCost) mana. Example: cap 1.75, cost
	 * 20, mana 30 gives 30 ticks, because tick 30 needs 20 + 10 and tick 31 needs 20 + 11.
	 */
	private static int maxAffordableSpellChargeTicks(Minecraft minecraft) {
		// These spells charge a timer or width, not output, so they can always charge to 40.
		if (CloverOrdinaryCorpses.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())
				|| StickySalamanderEntity.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())
				|| CloverExplodingFireballHandler.isTimed(
				CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())) {
			return MAX_SPELL_CHARGE_TICKS;
		}
		if (minecraft.player != null && minecraft.player.isCreative()) return MAX_SPELL_CHARGE_TICKS;
		// A cost of at least 1 keeps the extra-mana formula meaningful when no cost was captured.
		int baseCost = Math.max(1, spellChargeBaseCost);
		int startingMana = Math.max(0, spellChargeStartingMana);
		int outputStat = CloverProgressionClientState.statValue(7);
		// Base output by race and class, plus stat 7 divided by 50 and the wand bonus divided by
		// 100.
		double cap =
				CloverRaceData.baseManaOutput(CloverProgressionClientState.raceIndex(),
						CloverProgressionClientState.humanClassIndex(),
						CloverProgressionClientState.hybridRaceOne(),
						CloverProgressionClientState.hybridRaceTwo(),
						CloverProgressionClientState.hybridHumanClassIndex()) + outputStat / 50.0D
						+ CloverWandData.heldBonus(minecraft.player, "mana_output") / 100.0D;
		cap *= clientTransformationStats(minecraft.player).outputMultiplier();
		if (CloverManaZoneClientState.fullRelease()) cap *= 1.5D;
		// The cap never drops below 0.75, so the ramp never falls.
		cap = Math.max(0.75D, cap);
		int affordableTicks = 1;
		// Stops at the first unaffordable tick. If even the base cost exceeds the mana, 1 is
		// returned.
		for (int tick = 2; tick <= MAX_SPELL_CHARGE_TICKS; tick++) {
			double progress = (tick - 1) / (double) (MAX_SPELL_CHARGE_TICKS - 1);
			double output = 0.75D + (cap - 0.75D) * progress;
			int extraMana = (int) Math.ceil(Math.max(0.0D, output - 1.0D) * baseCost);
			if (baseCost + extraMana > startingMana) break;
			affordableTicks = tick;
		}
		return affordableTicks;
	}

	/**
	 * Switch-spell key: a tap of 10 ticks or fewer cycles the spell, backwards if sneak was held;
	 * a longer hold opens the spell wheel, and releasing closes it. The physical key is read so
	 * the release is still seen after the wheel screen has opened.
	 */
	private static void handleSwitchSpellKey(Minecraft minecraft) {
		boolean down = isPhysicalKeyDown(minecraft, IxnetixModKeyMappings.SWITCH_SPELL);
		if (down) {
			if (!wasSwitchSpellDown) {
				switchSpellHeldTicks = 0;
				switchSpellOpenedWheel = false;
				switchSpellReverse = false;
			}
			switchSpellHeldTicks++;
			switchSpellReverse = switchSpellReverse || isSneakDown(minecraft);
			if (!switchSpellOpenedWheel && switchSpellHeldTicks > SHORT_PRESS_TICKS && minecraft.screen == null) {
				minecraft.setScreen(new CloverSpellWheelScreen());
				switchSpellOpenedWheel = true;
			}
		} else if (wasSwitchSpellDown) {
			// Closes the screen only if it is still the spell wheel, leaving any other screen
			// open.
			if (switchSpellOpenedWheel && minecraft.screen instanceof CloverSpellWheelScreen) {
				minecraft.setScreen(null);
			} else if (!switchSpellOpenedWheel && switchSpellHeldTicks <= SHORT_PRESS_TICKS && minecraft.screen == null) {
				cycleSelectedSpell(switchSpellReverse ? -1 : 1);
			}
			switchSpellHeldTicks = 0;
			switchSpellOpenedWheel = false;
			switchSpellReverse = false;
		}
		wasSwitchSpellDown = down;
	}

	/**
	 * Switch-skill opens the skill wheel as soon as it is pressed and closes it on release; it has
	 * no tap action.
	 */
	private static void handleSwitchSkillKey(Minecraft minecraft) {
		boolean down = isPhysicalKeyDown(minecraft, IxnetixModKeyMappings.SWITCH_SKILL);
		if (down) {
			if (!wasSwitchSkillDown) {
				switchSkillOpenedWheel = false;
			}
			if (!switchSkillOpenedWheel && minecraft.screen == null) {
				minecraft.setScreen(new CloverSkillWheelScreen());
				switchSkillOpenedWheel = true;
			}
		} else if (wasSwitchSkillDown) {
			if (switchSkillOpenedWheel && minecraft.screen instanceof CloverSkillWheelScreen) {
				minecraft.setScreen(null);
			}
			switchSkillOpenedWheel = false;
		}
		wasSwitchSkillDown = down;
	}

	/**
	 * Shadow magic opens the Nacht form screen instead of the transformation wheel. On release
	 * only the transformation wheel applies its hovered entry and closes; the Nacht screen stays
	 * open.
	 */
	private static void handleTransformationsKey(Minecraft minecraft) {
		boolean down = isPhysicalKeyDown(minecraft, IxnetixModKeyMappings.TRANSFORMATIONS);
		if (down) {
			if (!wasTransformationsDown) transformationsOpenedWheel = false;
			if (!transformationsOpenedWheel && minecraft.screen == null) {
				if ("shadow".equals(CloverMagicData.magicId(CloverMagicClientState.activeMagicType())))
					minecraft.setScreen(new CloverNachtFormScreen());
				else minecraft.setScreen(new CloverTransformationWheelScreen());
				transformationsOpenedWheel = true;
			}
		} else if (wasTransformationsDown) {
			if (transformationsOpenedWheel && minecraft.screen instanceof CloverTransformationWheelScreen transformationScreen) {
				transformationScreen.applyHoveredTransformation();
				minecraft.setScreen(null);
			}
			transformationsOpenedWheel = false;
		}
		wasTransformationsDown = down;
	}

	/**
	 * Switch-mode key: a tap without sneak toggles combat mode. Holding past 10 ticks opens the
	 * magic wheel, which also leaves combat mode. With sneak, the hold instead advances magic once
	 * and opens no wheel.
	 */
	private static void handleSwitchModeKey(Minecraft minecraft) {
		boolean down = isPhysicalKeyDown(minecraft, IxnetixModKeyMappings.SWITCH_MODE);
		if (down) {
			if (!wasSwitchModeDown) {
				switchModeHeldTicks = 0;
				switchModeOpenedWheel = false;
				switchModeQuickMagic = false;
				switchModeShiftHeld = false;
			}
			switchModeHeldTicks++;
			boolean sneaking = isSneakDown(minecraft);
			// Sneak at any point in the hold is latched, so letting go of sneak early still blocks
			// the wheel and the toggle.
			switchModeShiftHeld |= sneaking;
			if (sneaking && !switchModeQuickMagic && !switchModeOpenedWheel && switchModeHeldTicks > SHORT_PRESS_TICKS
					&& minecraft.screen == null) {
				CloverMagicTypeWheelScreen.selectNextMagic();
				switchModeQuickMagic = true;
			}
			if (!switchModeShiftHeld && !switchModeOpenedWheel && switchModeHeldTicks > SHORT_PRESS_TICKS
					&& minecraft.screen == null) {
				// Tells the server combat mode ended before the magic wheel opens.
				if (combatMode && minecraft.getConnection() != null) {
					PacketDistributor.sendToServer(new CloverCombatActionPayload(0, 0, 0.0F, 0.0F));
				}
				combatMode = false;
				minecraft.setScreen(new CloverMagicTypeWheelScreen());
				switchModeOpenedWheel = true;
			}
		} else if (wasSwitchModeDown) {
			if (switchModeOpenedWheel) {
				if (minecraft.screen instanceof CloverMagicTypeWheelScreen) {
					minecraft.setScreen(null);
				}
			} else if (minecraft.screen == null && !switchModeShiftHeld && !isSneakDown(minecraft)
					&& switchModeHeldTicks <= SHORT_PRESS_TICKS) {
				toggleCombatMode();
			}
			switchModeHeldTicks = 0;
			switchModeOpenedWheel = false;
			switchModeQuickMagic = false;
			switchModeShiftHeld = false;
		}
		wasSwitchModeDown = down;
	}

	/**
	 * Grimoire key: with a grimoire in the slot it selects the slot and opens its screen.
	 * Otherwise it opens the screen of the nearest owned floating grimoire, or shows a message.
	 */
	private static void handleGrimoireSlotKey(Minecraft minecraft) {
		boolean down = IxnetixModKeyMappings.GRIMOIRE_MENU.isDown() && minecraft.screen == null;
		if (!wasGrimoireSlotDown && down) {
			if (CloverGrimoireSlotClientState.hasGrimoire()) {
				CloverGrimoireSlotClientState.setSelected(true);
				CloverGrimoireScreenOpener.openCurrent();
			} else {
				GrimoireEntity floatingGrimoire = findOwnedFloatingGrimoire(minecraft);
				if (floatingGrimoire != null) {
					CloverGrimoireScreenOpener.open(floatingGrimoire.magicType());
				} else if (minecraft.player != null) {
					minecraft.player.displayClientMessage(Component.literal("You need your grimoire."), true);
				}
			}
		}
		wasGrimoireSlotDown = down;
	}

	/**
	 * Nearest owned grimoire within 32 blocks of the player's box, compared by squared distance,
	 * or null.
	 */
	private static GrimoireEntity findOwnedFloatingGrimoire(Minecraft minecraft) {
		if (minecraft.player == null || minecraft.level == null) {
			return null;
		}
		GrimoireEntity closest = null;
		double closestDistance = Double.MAX_VALUE;
		for (GrimoireEntity grimoire : minecraft.level.getEntitiesOfClass(
				GrimoireEntity.class,
				minecraft.player.getBoundingBox().inflate(32.0D),
				entity -> entity.isOwnedBy(minecraft.player)
		)) {
			double distance = grimoire.distanceToSqr(minecraft.player);
			if (distance < closestDistance) {
				closest = grimoire;
				closestDistance = distance;
			}
		}
		return closest;
	}

	/**
	 * Any non-empty item except the grimoire itself lets an attack pass through an owned grimoire.
	 */
	private static boolean canAttackThroughGrimoire(ItemStack stack) {
		return !stack.isEmpty() && stack.getItem() != IxnetixModItems.GRIMOIRE.get();
	}

	/**
	 * Casts from the eye to full reach and searches a box grown along the ray plus 1 block,
	 * excluding the grimoire.
	 */
	private static EntityHitResult findAttackTargetPastGrimoire(Minecraft minecraft, GrimoireEntity ignoredGrimoire) {
		Vec3 eye = minecraft.player.getEyePosition(1.0F);
		double reach = Math.max(3.0D, minecraft.player.entityInteractionRange());
		Vec3 view = minecraft.player.getViewVector(1.0F);
		Vec3 end = eye.add(view.scale(reach));
		AABB searchBox = minecraft.player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0D);
		return ProjectileUtil.getEntityHitResult(
				minecraft.level,
				minecraft.player,
				eye,
				end,
				searchBox,
				entity -> entity != ignoredGrimoire && canAttackTarget(entity)
		);
	}

	private static boolean canAttackTarget(Entity entity) {
		return entity.isPickable() && !entity.isSpectator();
	}

	/**
	 * Sets the menu background blur to 0 whenever it is above 0, and writes only when needed.
	 */
	private static void disableMenuBlur(Minecraft minecraft) {
		if (minecraft.options.menuBackgroundBlurriness().get() <= 0) return;
		minecraft.options.menuBackgroundBlurriness().set(0);
	}

	/**
	 * Rolls the rider model around a point 0.95 above the feet by 0.4 times the broom's bank roll,
	 * clamped to 14 degrees. Example: bank 20 gives 8 degrees. Under 0.5 degrees nothing is
	 * pushed, so the Post handler has nothing to pop.
	 */
	private static void applyBroomRiderTilt(RenderPlayerEvent.Pre event) {
		Player player = event.getEntity();
		if (player == null || !(player.getVehicle() instanceof BroomEntityEntity broom)) return;
		float roll = Mth.clamp(
				broom.bankRoll(event.getPartialTick()) * BROOM_RIDER_ROLL_MULTIPLIER,
				-BROOM_RIDER_MAX_ROLL,
				BROOM_RIDER_MAX_ROLL);
		if (Math.abs(roll) < 0.5F) return;
		event.getPoseStack().pushPose();
		event.getPoseStack().translate(0.0D, 0.95D, 0.0D);
		event.getPoseStack().mulPose(Axis.ZP.rotationDegrees(roll));
		event.getPoseStack().translate(0.0D, -0.95D, 0.0D);
		broomRiderTiltApplied = true;
	}

	/**
	 * Pops only the pose this handler pushed.
	 */
	private static void restoreBroomRiderTilt(RenderPlayerEvent.Post event) {
		if (!broomRiderTiltApplied) return;
		event.getPoseStack().popPose();
		broomRiderTiltApplied = false;
	}

	/**
	 * Makes a broom or hawk rider's body face the mount, with head turn limited to 35 degrees.
	 * Example: mount yaw 40, player yaw 100 gives a 60-degree offset clamped to 35, so the head
	 * draws at 75. Current and previous body yaw are both set so interpolation doesn't drift.
	 */
	private static void applyBroomRiderOrientation(RenderPlayerEvent.Pre event) {
		Player player = event.getEntity();
		if (player == null || broomRiderOrientationPlayer != null) return;
		float bodyYaw;
		if (player.getVehicle() instanceof BroomEntityEntity broom) {
			bodyYaw = broom.riderBodyYaw(Mth.rotLerp(
					event.getPartialTick(), broom.yRotO, broom.getYRot()));
		} else if (player.getVehicle() instanceof SwiftWhiteHawkEntity hawk) {
			bodyYaw = Mth.rotLerp(event.getPartialTick(), hawk.yRotO, hawk.getYRot());
		} else return;

		// Saves the real rotations before overwriting them, for restoreBroomRiderOrientation.
		broomRiderOrientationPlayer = player;
		broomRiderBodyYaw = player.yBodyRot;
		broomRiderOldBodyYaw = player.yBodyRotO;
		broomRiderHeadYaw = player.yHeadRot;
		broomRiderOldHeadYaw = player.yHeadRotO;

		float headOffset = Mth.clamp(Mth.wrapDegrees(player.getYRot() - bodyYaw),
				-BROOM_RIDER_HEAD_YAW_LIMIT, BROOM_RIDER_HEAD_YAW_LIMIT);
		float oldHeadOffset = Mth.clamp(Mth.wrapDegrees(player.yRotO - bodyYaw),
				-BROOM_RIDER_HEAD_YAW_LIMIT, BROOM_RIDER_HEAD_YAW_LIMIT);
		player.yBodyRot = bodyYaw;
		player.yBodyRotO = bodyYaw;
		player.yHeadRot = bodyYaw + headOffset;
		player.yHeadRotO = bodyYaw + oldHeadOffset;
	}

	/**
	 * Restores only for the player saved in Pre, so a Post for another player changes nothing.
	 */
	private static void restoreBroomRiderOrientation(RenderPlayerEvent.Post event) {
		if (broomRiderOrientationPlayer == null || event.getEntity() != broomRiderOrientationPlayer) return;
		broomRiderOrientationPlayer.yBodyRot = broomRiderBodyYaw;
		broomRiderOrientationPlayer.yBodyRotO = broomRiderOldBodyYaw;
		broomRiderOrientationPlayer.yHeadRot = broomRiderHeadYaw;
		broomRiderOrientationPlayer.yHeadRotO = broomRiderOldHeadYaw;
		broomRiderOrientationPlayer = null;
	}

	/**
	 * Clears hidden armor pieces from the player's inventory for the length of this render. A slot
	 * is hidden when the settings hide it or Nemean armor is active; transformation armor always
	 * stays. Copies are kept, and a backup is recorded only if something was hidden.
	 */
	private static void hideLocalArmorForRender(RenderPlayerEvent.Pre event) {
		if (CloverArmorAdjustments.previewing) return;
		Player player = event.getEntity();
		if (player == null || hiddenArmorForRender != null) return;
		ItemStack[] backup = new ItemStack[4];
		boolean changed = false;
		for (int uiSlot = 0; uiSlot < UI_TO_ARMOR_INDEX.length; uiSlot++) {
			if (CloverClientSettings.armorVisible(player.getUUID(), uiSlot) && !CloverNemeanArmor.active(player)) continue;
			int armorIndex = UI_TO_ARMOR_INDEX[uiSlot];
			if (CloverTransformationServerHandler.isTransformationArmor(
					player.getInventory().armor.get(armorIndex))) continue;
			backup[armorIndex] = player.getInventory().armor.get(armorIndex).copy();
			player.getInventory().armor.set(armorIndex, ItemStack.EMPTY);
			changed = true;
		}
		if (changed) hiddenArmorForRender = backup;
	}

	/**
	 * Puts back only the slots that were hidden. Clearing the array lets the next render hide
	 * again.
	 */
	private static void restoreLocalArmorAfterRender(RenderPlayerEvent.Post event) {
		Player player = event.getEntity();
		if (player == null || hiddenArmorForRender == null) return;
		for (int armorIndex = 0; armorIndex < hiddenArmorForRender.length; armorIndex++) {
			if (hiddenArmorForRender[armorIndex] != null) {
				player.getInventory().armor.set(armorIndex, hiddenArmorForRender[armorIndex]);
			}
		}
		hiddenArmorForRender = null;
	}

	/**
	 * Sends the grimoire-selected state only when it changes, or once after a reset.
	 */
	private static void syncVirtualGrimoireHeldState(Minecraft minecraft) {
		if (minecraft.player == null || minecraft.getConnection() == null) return;
		boolean selected = CloverGrimoireSlotClientState.selected();
		if (lastSyncedGrimoireSelected != null && lastSyncedGrimoireSelected == selected) return;
		PacketDistributor.sendToServer(new CloverGrimoireHeldStatePayload(selected));
		lastSyncedGrimoireSelected = selected;
	}

	/**
	 * Deselects the grimoire and syncs it at once, then moves the hotbar selection to the slot,
	 * clamped to 0 to 8.
	 */
	private static void clearVirtualGrimoireSelection(Minecraft minecraft, int hotbarSlot) {
		CloverGrimoireSlotClientState.setSelected(false);
		syncVirtualGrimoireHeldState(minecraft);
		if (minecraft.player != null) {
			minecraft.player.getInventory().selected = Mth.clamp(hotbarSlot, 0, 8);
		}
	}

	/**
	 * Builds a new grimoire stack from the local grimoire's magic type, four-leaf flags and scale
	 * each call.
	 */
	private static ItemStack virtualGrimoireStack() {
		return GrimoireItem.createForMagicType(
				CloverGrimoireSlotClientState.magicType(),
				CloverGrimoireSlotClientState.fourLeaf(),
				CloverGrimoireSlotClientState.fourLeafGlow(),
				CloverGrimoireSlotClientState.scaleX(),
				CloverGrimoireSlotClientState.scaleY(),
				CloverGrimoireSlotClientState.scaleZ()
		);
	}

	/**
	 * While a player has the grimoire selected, puts a grimoire stack into their selected hotbar
	 * slot for this render so the held-item renderer draws it. The local player uses local state;
	 * others use per-UUID state. A copy of the real stack is kept.
	 */
	private static void applyVirtualGrimoireForRender(RenderPlayerEvent.Pre event) {
		if (CloverSlashArmorHands.armorVisible(event.getEntity())) return;
		Player player = event.getEntity();
		Minecraft minecraft = Minecraft.getInstance();
		if (player == null || grimoireRenderPlayer != null) return;
		boolean localPlayer = player == minecraft.player;
		UUID playerUuid = player.getUUID();
		int magicType = localPlayer
				? CloverGrimoireSlotClientState.magicType()
				: CloverGrimoireSlotClientState.magicType(playerUuid);
		boolean selected = localPlayer
				? CloverGrimoireSlotClientState.selected()
				: CloverGrimoireSlotClientState.selected(playerUuid);
		if (!selected || magicType < 0) return;
		int selectedSlot = Mth.clamp(player.getInventory().selected, 0, 8);
		grimoireRenderPlayer = player;
		grimoireRenderSlot = selectedSlot;
		hiddenGrimoireRenderStack = player.getInventory().items.get(selectedSlot).copy();
		player.getInventory().items.set(selectedSlot, localPlayer ? virtualGrimoireStack()
				: GrimoireItem.createForMagicType(
				magicType,
				CloverGrimoireSlotClientState.fourLeaf(playerUuid),
				CloverGrimoireSlotClientState.fourLeafGlow(playerUuid),
				CloverGrimoireSlotClientState.scaleX(playerUuid),
				CloverGrimoireSlotClientState.scaleY(playerUuid),
				CloverGrimoireSlotClientState.scaleZ(playerUuid)));
	}

	/**
	 * Restores only for the player swapped in Pre, and only if the saved slot is still in range.
	 */
	private static void restoreVirtualGrimoireAfterRender(RenderPlayerEvent.Post event) {
		if (grimoireRenderPlayer == null || event.getEntity() != grimoireRenderPlayer) return;
		if (grimoireRenderSlot >= 0 && grimoireRenderSlot < grimoireRenderPlayer.getInventory().items.size()) {
			grimoireRenderPlayer.getInventory().items.set(grimoireRenderSlot, hiddenGrimoireRenderStack);
		}
		grimoireRenderPlayer = null;
		grimoireRenderSlot = -1;
		hiddenGrimoireRenderStack = ItemStack.EMPTY;
	}

	/**
	 * Maps keys 1 to 9, top row or keypad, to hotbar slots 0 to 8; other keys give -1.
	 */
	private static int hotbarSlotForKey(int key) {
		if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
			return key - GLFW.GLFW_KEY_1;
		}
		if (key >= GLFW.GLFW_KEY_KP_1 && key <= GLFW.GLFW_KEY_KP_9) {
			return key - GLFW.GLFW_KEY_KP_1;
		}
		return -1;
	}

	/**
	 * Moves to the next visible spell in a direction, or explains why none exists. The new spell
	 * name is shown on the action bar.
	 */
	private static void cycleSelectedSpell(int direction) {
		Minecraft minecraft = Minecraft.getInstance();
		int magicType = CloverMagicClientState.activeMagicType();
		int visibleSpell = CloverClientSettings.nextVisibleSpell(
				magicType, CloverMagicClientState.selectedSpell(), direction);
		if (visibleSpell < 0) {
			if (minecraft.player != null) minecraft.player.displayClientMessage(Component.literal(
					CloverMagicClientState.unlockedSpellCount(magicType) <= 0
							? "No spells discovered" : "All discovered spells are hidden"), true);
			return;
		}
		CloverMagicClientState.setSelectedSpell(visibleSpell);
		if (minecraft.player != null) {
			minecraft.player.displayClientMessage(Component.literal(
					"Spell: " + CloverMagicClientState.selectedSpellName()), true);
		}
	}

	/**
	 * Flips combat mode, tells the server, and shows the new mode or magic name.
	 */
	private static void toggleCombatMode() {
		combatMode = !combatMode;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player != null) {
			if (minecraft.getConnection() != null) {
				PacketDistributor.sendToServer(new CloverCombatActionPayload(0, combatMode ? 1 : 0, 0.0F, 0.0F));
			}
			minecraft.player.displayClientMessage(Component.literal(combatMode
					? "Mode: Combat" : "Magic: " + CloverMagicClientState.activeMagicName()), true);
		}
	}

	/**
	 * Server-driven mode change. Turning it off clears the attack hold, so handleCombatInput sends
	 * no release for a hold that began in combat mode.
	 */
	static void setCombatModeFromServer(boolean active) {
		combatMode = active;
		if (!active) {
			wasCombatAttackDown = false;
			combatAttackHoldTicks = 0;
			combatAttackRecoveryTicks = 0;
		}
	}

	/**
	 * Sends one control payload per tick for the mount the player steers, with increasing sequence
	 * numbers. Hawk, ark, demon sword and broom apply the same controls locally before sending;
	 * the broom also runs its held-controls tick. Any other case resets the broom camera clamp.
	 */
	private static void syncBroomInput(Minecraft minecraft) {
		if (minecraft.player == null || minecraft.getConnection() == null) {
			resetBroomCameraClamp();
			return;
		}
		Entity vehicle = minecraft.player.getVehicle();
		// Sea Dragon's Cradle uses the mapped movement keys, and sends zero input while a screen
		// is open.
		if (vehicle instanceof SeaDragonsCradleEntity cradle && cradle.isDriver(minecraft.player)) {
			resetBroomCameraClamp();
			float forward = 0.0F;
			float strafe = 0.0F;
			boolean ascending = false;
			boolean boosting = false;
			if (minecraft.screen == null) {
				forward = (minecraft.options.keyUp.isDown() ? 1.0F : 0.0F)
						- (minecraft.options.keyDown.isDown() ? 1.0F : 0.0F);
				strafe = (minecraft.options.keyLeft.isDown() ? 1.0F : 0.0F)
						- (minecraft.options.keyRight.isDown() ? 1.0F : 0.0F);
				ascending = minecraft.options.keyJump.isDown();
				boosting = minecraft.options.keySprint.isDown();
			}
			PacketDistributor.sendToServer(new CloverBroomInputPayload(cradle.getId(), strafe,
					forward, ascending, boosting,
					minecraft.player.getYRot(), minecraft.player.getXRot(), broomControlSequence++));
			return;
		}
		if (vehicle instanceof SwiftWhiteHawkEntity hawk
				&& CloverSwiftWhiteHawkServerHandler.isRider(minecraft.player, hawk)) {
			resetBroomCameraClamp();
			// Silver Eagle hawks use the mapped keys; other hawks use the fixed WASD reading.
			BroomControlInput input = CloverSwiftWhiteHawkServerHandler.isSilverEagle(hawk)
					? readMappedFlightInput(minecraft) : readBroomControlInput(minecraft);
			CloverBroomInputPayload payload = new CloverBroomInputPayload(hawk.getId(),
					input.strafe(), input.forward(), input.ascending(), input.boosting(),
					minecraft.player.getYRot(), minecraft.player.getXRot(), broomControlSequence++);
			CloverSwiftWhiteHawkServerHandler.setControls(hawk, payload.strafe(), payload.forward(),
					payload.ascending(), payload.boosting(), payload.lookYaw(), payload.lookPitch());
			CloverSwiftWhiteHawkServerHandler.applyLocalRiderLook(hawk,
					payload.lookYaw(), payload.lookPitch());
			PacketDistributor.sendToServer(payload);
			// Aligns the rider's yaw with the hawk after the controls are set.
			CloverSwiftWhiteHawkServerHandler.alignRiderYaw(minecraft.player, hawk);
			return;
		}
		if (vehicle instanceof HeavenlyWindArkEntity ark
				&& CloverHeavenlyWindArkServerHandler.isDriver(minecraft.player, ark)) {
			resetBroomCameraClamp();
			// Smoke cart and Dux Leo arks use mapped keys; other arks use fixed keys.
			BroomControlInput input = CloverHeavenlyWindArkServerHandler.isSmokeCart(ark)
					|| CloverHeavenlyWindArkServerHandler.isDuxLeo(ark)
					? readMappedFlightInput(minecraft) : readBroomControlInput(minecraft);
			CloverBroomInputPayload payload = new CloverBroomInputPayload(ark.getId(),
					input.strafe(), input.forward(), input.ascending(), input.boosting(),
					minecraft.player.getYRot(), minecraft.player.getXRot(), broomControlSequence++);
			CloverHeavenlyWindArkServerHandler.setControls(ark, payload.strafe(), payload.forward(),
					payload.ascending(), payload.boosting(), payload.lookYaw(), payload.lookPitch());
			PacketDistributor.sendToServer(payload);
			return;
		}
		if (vehicle instanceof DemonSlayerEntityEntity sword) {
			if (!CloverDemonSlayerFlightHandler.isRider(minecraft.player, sword)) {
				resetBroomCameraClamp();
				return;
			}
			resetBroomCameraClamp();
			BroomControlInput input = readBroomControlInput(minecraft);
			CloverBroomInputPayload payload = new CloverBroomInputPayload(sword.getId(),
					input.strafe(), input.forward(), input.ascending(), input.boosting(),
					minecraft.player.getYRot(), minecraft.player.getXRot(), broomControlSequence++);
			CloverDemonSlayerFlightHandler.setControls(sword, payload.strafe(), payload.forward(),
					payload.ascending(), payload.boosting(), payload.lookYaw(), payload.lookPitch());
			PacketDistributor.sendToServer(payload);
			return;
		}
		// Only the controlling passenger of a broom steers it.
		if (!(vehicle instanceof BroomEntityEntity broom) || broom.getControllingPassenger() != minecraft.player) {
			resetBroomCameraClamp();
			return;
		}

		BroomControlInput input = readBroomControlInput(minecraft);
		// The look clamp is skipped with a screen open, so a menu does not pull the camera.
		if (minecraft.screen == null) clampBroomLook(minecraft.player, broom, input);
		CloverBroomInputPayload payload = new CloverBroomInputPayload(broom.getId(), input.strafe(),
				input.forward(), input.ascending(), input.boosting(),
				minecraft.player.getYRot(), minecraft.player.getXRot(), broomControlSequence++);
		broom.setControls(payload.strafe(), payload.forward(), payload.ascending(),
				payload.boosting(), payload.lookYaw(), payload.lookPitch());
		broom.applyHeldControlsTick();
		PacketDistributor.sendToServer(payload);
	}

	// Updates the local broom's visual controls every frame, between client ticks.
	private static void syncBroomRenderPose(Minecraft minecraft) {
		// Skipped with a screen open or when not the controlling passenger.
		if (minecraft.player == null || !(minecraft.player.getVehicle() instanceof BroomEntityEntity broom)
				|| broom.getControllingPassenger() != minecraft.player || minecraft.screen != null) return;
		BroomControlInput input = readBroomControlInput(minecraft);
		clampBroomLook(minecraft.player, broom, input);
		broom.syncLocalVisualControls(input.strafe(), input.forward(), input.ascending(),
				input.boosting(), minecraft.player.getYRot(), minecraft.player.getXRot());
	}

	/**
	 * Movement from the key mappings. Left is positive strafe, matching the fixed-key reading. All
	 * zero while a screen is open.
	 */
	private static BroomControlInput readMappedFlightInput(Minecraft minecraft) {
		if (minecraft.screen != null) return new BroomControlInput(0.0F, 0.0F, false, false);
		Options options = minecraft.options;
		float strafe = (options.keyLeft.isDown() ? 1.0F : 0.0F)
				- (options.keyRight.isDown() ? 1.0F : 0.0F);
		float forward = (options.keyUp.isDown() ? 1.0F : 0.0F)
				- (options.keyDown.isDown() ? 1.0F : 0.0F);
		return new BroomControlInput(strafe, forward, options.keyJump.isDown(),
				options.keySprint.isDown());
	}

	// Reads fixed WASD, space and control keys straight from the window instead of the key mappings.
	private static BroomControlInput readBroomControlInput(Minecraft minecraft) {
		long window = minecraft.getWindow().getWindow();
		float strafe = 0.0F;
		float forward = 0.0F;
		boolean ascending = false;
		boolean boosting = false;
		if (minecraft.screen == null) {
			// A adds and D subtracts, so left is positive strafe as in readMappedFlightInput.
			if (keyDown(window, GLFW.GLFW_KEY_D)) strafe -= 1.0F;
			if (keyDown(window, GLFW.GLFW_KEY_A)) strafe += 1.0F;
			if (keyDown(window, GLFW.GLFW_KEY_W)) forward += 1.0F;
			if (keyDown(window, GLFW.GLFW_KEY_S)) forward -= 1.0F;
			ascending = keyDown(window, GLFW.GLFW_KEY_SPACE);
			boosting = keyDown(window, GLFW.GLFW_KEY_LEFT_CONTROL)
					|| keyDown(window, GLFW.GLFW_KEY_RIGHT_CONTROL);
		}
		return new BroomControlInput(strafe, forward, ascending, boosting);
	}

	// Limits the rider's look around the broom's heading; left free while reversing until the view is back in range.
	private static void clampBroomLook(Player player, BroomEntityEntity broom, BroomControlInput input) {
		// Forward input below -0.01 counts as reversing.
		boolean reversing = input.forward() < -0.01F;
		// Mounting a different broom clears any leftover reverse recovery.
		if (broomCameraEntityId != broom.getId()) {
			broomCameraEntityId = broom.getId();
			broomReverseCameraRecovery = false;
		}
		if (reversing) {
			broomReverseCameraRecovery = true;
			return;
		}

		float referenceYaw = broom.getYRot();
		float referencePitch = broom.getXRot();
		float yawDelta = Mth.wrapDegrees(player.getYRot() - referenceYaw);
		// After reversing, the view stays free until it is within 72 degrees of the heading, and
		// only then does clamping resume. Without this the camera would snap to the limit when
		// reversing stops.
		if (broomReverseCameraRecovery) {
			if (Math.abs(yawDelta) > BROOM_LOOK_YAW_LIMIT) return;
			broomReverseCameraRecovery = false;
		}
		float pitchDelta = player.getXRot() - referencePitch;
		// Yaw is clamped to within 72 degrees of the broom. Example: broom 0, player 100 gives 72.
		// Pitch is clamped to within 58 of the broom's pitch, then to 85 degrees either way.
		float yaw = referenceYaw + Mth.clamp(yawDelta, -BROOM_LOOK_YAW_LIMIT, BROOM_LOOK_YAW_LIMIT);
		float pitch = Mth.clamp(referencePitch + Mth.clamp(pitchDelta, -BROOM_LOOK_PITCH_LIMIT, BROOM_LOOK_PITCH_LIMIT), -85.0F, 85.0F);
		player.setYRot(yaw);
		player.setXRot(pitch);
		// Head yaw follows the clamped yaw so the model matches the view.
		player.yHeadRot = yaw;
	}

	private static void resetBroomCameraClamp() {
		broomCameraEntityId = -1;
		broomReverseCameraRecovery = false;
	}

	/**
	 * The range check keeps invalid key codes, such as -1, away from glfwGetKey.
	 */
	private static boolean keyDown(long window, int key) {
		return key >= GLFW.GLFW_KEY_SPACE && key <= GLFW.GLFW_KEY_LAST && GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
	}

	/**
	 * Reads the bound key straight from the window: mouse buttons through GLFW, key symbols
	 * through InputConstants. Any other key type, or a code outside the key range, reads as up.
	 */
	private static boolean isPhysicalKeyDown(Minecraft minecraft, KeyMapping mapping) {
		InputConstants.Key key = mapping.getKey();
		long window = minecraft.getWindow().getWindow();
		if (key.getType() == InputConstants.Type.MOUSE) {
			return GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
		}
		return key.getType() == InputConstants.Type.KEYSYM && key.getValue() >= GLFW.GLFW_KEY_SPACE && key.getValue() <= GLFW.GLFW_KEY_LAST
				&& InputConstants.isKeyDown(window, key.getValue());
	}

	/**
	 * Sneak counts from the key mapping, the player's shift state or the physical key, so it is
	 * seen even where one of those lags.
	 */
	private static boolean isSneakDown(Minecraft minecraft) {
		return minecraft.options.keyShift.isDown() || minecraft.player != null && minecraft.player.isShiftKeyDown()
				|| isPhysicalKeyDown(minecraft, minecraft.options.keyShift);
	}

	/**
	 * Per-tick mount movement: strafe and forward are -1, 0 or 1, with left and forward positive.
	 */
	private record BroomControlInput(float strafe, float forward, boolean ascending, boolean boosting) {
	}

	/**
	 * Clears every switch-key, skill, dash, combat, air-walk and grimoire-sync tracker, and the
	 * broom camera clamp, so no stale hold fires after a world change.
	 */
	private static void resetSwitchKeyState() {
		pressureHeld = false;
		wasSwitchSpellDown = false;
		wasSwitchSkillDown = false;
		wasSwitchModeDown = false;
		wasTransformationsDown = false;
		switchSpellOpenedWheel = false;
		switchSkillOpenedWheel = false;
		switchModeOpenedWheel = false;
		transformationsOpenedWheel = false;
		switchSpellReverse = false;
		switchModeQuickMagic = false;
		switchModeShiftHeld = false;
		wasGrimoireSlotDown = false;
		wasDashDown = false;
		wasCombatAttackDown = false;
		combatAttackHoldTicks = 0;
		combatAttackRecoveryTicks = 0;
		wasUseSkillDown = false;
		manaZoneAlternateHoldArmed = false;
		manaZoneLockRequested = false;
		manaZoneLockHoldTicks = 0;
		wasManaZoneAirWalkJumpDown = false;
		lastManaZoneAirWalkInputActive = false;
		lastSyncedGrimoireSelected = null;
		resetBroomCameraClamp();
		switchSpellHeldTicks = 0;
		switchModeHeldTicks = 0;
	}

	/**
	 * Direction comes from the movement keys. Left and forward are positive, so W+A gives strafe 1
	 * and forward 1. In combat mode a dodge (action 5) is sent instead of a dash.
	 */
	private static void sendDash(Minecraft minecraft) {
		if (minecraft.player == null || minecraft.getConnection() == null) {
			return;
		}
		float strafe = 0.0F;
		float forward = 0.0F;
		if (minecraft.options.keyUp.isDown()) forward += 1.0F;
		if (minecraft.options.keyDown.isDown()) forward -= 1.0F;
		if (minecraft.options.keyLeft.isDown()) strafe += 1.0F;
		if (minecraft.options.keyRight.isDown()) strafe -= 1.0F;
		try {
			if (combatMode) PacketDistributor.sendToServer(new CloverCombatActionPayload(5, 0, strafe, forward));
			else PacketDistributor.sendToServer(new DashMessage(0, 0, strafe, forward));
		} catch (UnsupportedOperationException exception) {
			minecraft.player.displayClientMessage(Component.literal(combatMode
					? "Combat dodge packet is not ready" : "Dash packet is not ready"), true);
		}
	}

	/**
	 * While air-walking, sends the jump edge and descend state each tick. It also sends one more
	 * payload the tick after air-walking ends, which carries both as false. Returns the same
	 * values for local application.
	 */
	private static ManaZoneAirWalkInput syncManaZoneAirWalkInput(Minecraft minecraft) {
		boolean active = minecraft.player != null && minecraft.getConnection() != null
				&& CloverManaZoneClientState.airWalking();
		boolean jumpDown = active && minecraft.options.keyJump.isDown();
		boolean jumpPressed = jumpDown && !wasManaZoneAirWalkJumpDown;
		boolean descending = active && isSneakDown(minecraft);
		if (active || lastManaZoneAirWalkInputActive) {
			try {
				PacketDistributor.sendToServer(new CloverManaZoneInputPayload(jumpPressed, descending));
			} catch (UnsupportedOperationException exception) {
				if (minecraft.player != null) {
					minecraft.player.displayClientMessage(Component.literal("Mana Zone packet is not ready"), true);
				}
			}
		}
		wasManaZoneAirWalkJumpDown = jumpDown;
		lastManaZoneAirWalkInputActive = active;
		return new ManaZoneAirWalkInput(jumpPressed, descending);
	}

	/**
	 * Local air-walk physics, skipped in water, bubbles, lava, elytra flight or creative flight.
	 * Sneak descends at -0.372, a jump edge gives 0.42, and falling is stopped with the player
	 * marked on ground so they stand on air. Fall distance is reset every tick.
	 */
	private static void applyManaZoneAirWalk(Minecraft minecraft, ManaZoneAirWalkInput input) {
		if (minecraft.player == null || !CloverManaZoneClientState.airWalking()
				|| minecraft.player.isInWaterOrBubble() || minecraft.player.isInLava()
				|| minecraft.player.isFallFlying() || minecraft.player.getAbilities().flying) return;
		Vec3 motion = minecraft.player.getDeltaMovement();
		if (input.descending()) {
			minecraft.player.setDeltaMovement(motion.x, -0.372D, motion.z);
			minecraft.player.fallDistance = 0.0F;
		} else if (input.jumpPressed()) {
			minecraft.player.setDeltaMovement(motion.x, 0.42D, motion.z);
			minecraft.player.setOnGround(false);
			// Reset here too for the jump case.
			minecraft.player.fallDistance = 0.0F;
		} else if (motion.y < 0.0D) {
			minecraft.player.setDeltaMovement(motion.x, 0.0D, motion.z);
			minecraft.player.setOnGround(true);
		} else if (motion.y <= 0.01D) {
			minecraft.player.setOnGround(true);
		} else minecraft.player.setOnGround(false);
		minecraft.player.fallDistance = 0.0F;
	}

	private record ManaZoneAirWalkInput(boolean jumpPressed, boolean descending) {
	}

	/**
	 * Uses the current sneak state as the alternate flag.
	 */
	private static void sendUseSkill() {
		sendUseSkill(isSneakDown(Minecraft.getInstance()));
	}

	/**
	 * Checks the selected skill is unlocked, that an alternate use of skill 6 has pressure
	 * unlocked, and the cooldown. Cooldown is ignored for a plain use of skill 5, skill 4 while a
	 * Zetten timing is pending, and alternate uses of skills 4 and 1. Then both skill payloads are
	 * sent.
	 */
	private static void sendUseSkill(boolean alternate) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.getConnection() == null) {
			return;
		}
		int selectedSkill = CloverSkillClientState.selectedSkillIndex();
		if (!CloverSkillClientState.isUnlocked(selectedSkill)) {
			minecraft.player.displayClientMessage(Component.literal(selectedSkill < 0 ? "You have not unlocked a skill yet" : "Unlock " + CloverSkillClientState.skillName(selectedSkill) + " first"), true);
			return;
		}
		int cooldownTicks = CloverSkillClientState.cooldownTicks(selectedSkill);
		if (alternate && selectedSkill == 6 && !CloverSkillClientState.manaPressureUnlocked()) {
			minecraft.player.displayClientMessage(Component.literal("Unlock Mana Pressure in the Mana Skill Tree"), true);
			return;
		}
		if (cooldownTicks > 0 && (selectedSkill != 5 || alternate)
				&& (selectedSkill != 4 || !CloverZettenTimingOverlay.pending())
				&& (!alternate || selectedSkill != 4 && selectedSkill != 1)) {
			showCooldown(CloverSkillClientState.skillName(selectedSkill), cooldownTicks);
			return;
		}
		try {
			PacketDistributor.sendToServer(new UseSkillMessage(selectedSkill, 0));
			PacketDistributor.sendToServer(new CloverSkillUsePayload(selectedSkill, alternate));
			// A plain skill 4 press during a pending Zetten timing submits the timing.
			if (selectedSkill == 4 && !alternate && CloverZettenTimingOverlay.pending()) {
				CloverZettenTimingOverlay.submit();
			}
			// A local cooldown starts at once only for plain uses of non-toggle skills other than
			// 4.
			if (!CloverSkillClientState.isToggleSkill(selectedSkill) && !alternate && selectedSkill != 4) {
				CloverSkillClientState.startLocalCooldown(selectedSkill);
			}
		} catch (UnsupportedOperationException exception) {
			minecraft.player.displayClientMessage(Component.literal("Skill packet is not ready"), true);
		}
	}

	private static void sendManaZoneTargetLock(Minecraft minecraft) {
		if (minecraft.player == null || minecraft.getConnection() == null) return;
		try {
			PacketDistributor.sendToServer(new CloverManaZoneLockPayload());
		} catch (UnsupportedOperationException exception) {
			minecraft.player.displayClientMessage(Component.literal("Mana Zone lock packet is not ready"), true);
		}
	}

	/**
	 * Draws the vertical mana bar and its number, each placed and scaled by the HUD settings.
	 * While controlling a puppet it shows the owner's mana, label and color instead. With Elsdocia
	 * held, a reserve bar is added: 12000 of 24000 fills 26 of 52 pixels.
	 */
	private static void renderManaBar(GuiGraphics graphics, Minecraft minecraft) {
		boolean puppet = CloverPuppetAvatarClient.localBody() != null;
		boolean ownerAnti = puppet && "anti_magic".equals(CloverMagicData.magicId(CloverPuppetBloodflowClient.ownerMagic));
		ChatFormatting ownerGlow = puppet
				? CloverMagicData.magicGlowColor(CloverPuppetBloodflowClient.ownerMagic) : null;
		// Anti-magic owners get red, other owners their magic's glow color, and the fallback is
		// cyan.
		int ownerColor = ownerAnti ? 0xE3233C : ownerGlow != null && ownerGlow.getColor() != null
				? ownerGlow.getColor() : 0x32D9FF;
		int mana = puppet ? CloverPuppetBloodflowClient.ownerMana : CloverMagicClientState.mana();
		int maxMana = puppet ? Math.max(1, CloverPuppetBloodflowClient.ownerMaximum)
				: CloverMagicClientState.maxMana();
		// Fill is clamped to 0 to 1, so overfull mana draws a full bar.
		float fill = Mth.clamp((float) mana / maxMana, 0.0F, 1.0F);
		int manaX = 14;
		int manaY = graphics.guiHeight() - 84;
		int width = 12;
		int height = 54;
		int defaultNumberX = manaX + 18;
		int defaultNumberY = manaY + height - 10;
		CloverClientSettings.HudPosition position = CloverClientSettings.position(
				CloverClientSettings.HudElement.MANA, manaX, manaY);
		manaX = position.x();
		manaY = position.y();
		CloverClientSettings.HudPosition numberPosition = CloverClientSettings.position(
				CloverClientSettings.HudElement.MANA_NUMBER, defaultNumberX, defaultNumberY);
		float manaScale = CloverClientSettings.scale(CloverClientSettings.HudElement.MANA);
		// Translate, scale, translate back scales about the element's top-left, so it stays
		// anchored at its set position.
		graphics.pose().pushPose();
		graphics.pose().translate(manaX, manaY, 0.0F);
		graphics.pose().scale(manaScale, manaScale, 1.0F);
		graphics.pose().translate(-manaX, -manaY, 0.0F);
		graphics.drawString(minecraft.font, puppet
						? ownerAnti ? "Anti-Magic" : "Mana" : CloverMagicClientState.resourceName(),
				manaX - 1, manaY - 11, CloverResourceBarRenderer.labelColor(), true);
		if (puppet) CloverResourceBarRenderer.drawVertical(graphics, manaX, manaY,
				width, height, fill, ownerAnti, ownerColor);
		else CloverResourceBarRenderer.drawVertical(graphics, manaX, manaY, width, height, fill);
		CloverPuppetBloodflowClient.renderMana(graphics, manaX, manaY, width, height);
		ItemStack imperialSword = puppet
				? ItemStack.EMPTY : ElsdociaItem.heldBy(minecraft.player);
		if (!imperialSword.isEmpty()) {
			int reserve = ElsdociaItem.reserve(imperialSword);
			int sx = manaX + width + 5;
			int sy = manaY + 2;
			graphics.drawString(minecraft.font, Component.translatableWithFallback(
							"hud.ixnetix.elsdocia", "Elsdocia %s/%s", reserve,
							24000), sx, sy, 0xFFB3ECFF, true);
			graphics.fill(sx, sy + 11, sx + 52, sy + 14, 0xB72B394E);
			// The reserve fills 52 pixels at 24000 and turns gold when full.
			graphics.fill(sx, sy + 11, sx + reserve * 52 / 24000,
					sy + 14, reserve == 24000
							? 0xFFFFD577 : 0xFF6ACDFF);
		}
		graphics.pose().popPose();
		// The number uses its own position and scale, independent of the bar.
		float manaNumberScale = CloverClientSettings.scale(CloverClientSettings.HudElement.MANA_NUMBER);
		graphics.pose().pushPose();
		graphics.pose().translate(numberPosition.x(), numberPosition.y(), 0.0F);
		graphics.pose().scale(manaNumberScale, manaNumberScale, 1.0F);
		graphics.pose().translate(-numberPosition.x(), -numberPosition.y(), 0.0F);
		graphics.drawString(minecraft.font, puppet ? mana + "/" + maxMana
						: CloverMagicClientState.resourceText(), numberPosition.x(), numberPosition.y(),
				CloverResourceBarRenderer.numberColor(), true);
		graphics.pose().popPose();
	}

	/**
	 * Shows the armed charge as current / cap output using the same 0.75-to-cap ramp. Example: 20
	 * ticks at cap 1.25 gives 0.75 + 0.5 * 19/39 = 0.99x of 1.25x. Star spells 4 and 5 clamp to 1
	 * to 5, limited outside creative by mana divided by cost. Salamander and timed fireball show
	 * width or delay instead.
	 */
	private static void renderSpellCharge(GuiGraphics graphics, Minecraft minecraft) {
		if (spellChargeArmed && spellChargeTicks > 0 && !CloverSpellCastClientState.active()) {
			double cap = confirmedOutputCap;
			double progress = Mth.clamp((spellChargeTicks - 1) / (double) (MAX_SPELL_CHARGE_TICKS - 1), 0.0D, 1.0D);
			double current = 0.75D + (cap - 0.75D) * progress;
			if ("star".equals(CloverMagicData.magicId(CloverMagicClientState.activeMagicType()))
					&& (CloverMagicClientState.selectedSpell() == 4 || CloverMagicClientState.selectedSpell() == 5)) {
				current = Math.clamp(current, 1.0D, 5.0D);
				cap = Math.clamp(cap, 1.0D, 5.0D);
				if (!minecraft.player.isCreative()) {
					double affordable = Math.max(1.0D, CloverMagicClientState.spellManaAvailable()
							/ (double) Math.max(1, CloverMagicClientState.spellManaCost()));
					current = Math.min(current, affordable);
					cap = Math.min(cap, affordable);
				}
			}
			String text = String.format(Locale.ROOT, "%.2fx / %.2fx", current, cap);
			if (StickySalamanderEntity.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())) {
				text = String.format(Locale.ROOT, "Gel width: %.1f / 6 blocks", StickySalamanderEntity.widthForCharge(spellChargeTicks));
			}
			if (CloverExplodingFireballHandler.isTimed(
					CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())) {
				text = String.format(Locale.ROOT, "Explosion delay: %.1fs / 5.0s",
						CloverExplodingFireballHandler.timedFuseTicks(spellChargeTicks) / 20.0D);
			}
			int centerX = graphics.guiWidth() / 2;
			int textY = graphics.guiHeight() / 2 + 18;
			graphics.drawCenteredString(minecraft.font, text, centerX, textY, 0xFFE8FBFF);
		}
	}

	/**
	 * Shows the anti-magic throw charge once 5 ticks have passed and the item is off cooldown.
	 * Charge is ticks / 60, or / 40 for a slasher. Example: 30 ticks gives 50%, past the 20-tick
	 * ready point. The slasher shows 100 + 400 * charge anti-magic, 500 when full; sharing fills
	 * in 20 ticks.
	 */
	private static void renderAntiMagicSwordThrowCharge(GuiGraphics graphics, Minecraft minecraft) {
		if (!wasAntiMagicSwordUseDown || antiMagicSwordChargeTicks < ANTI_MAGIC_THROW_UI_DELAY_TICKS) return;
		ItemStack held = antiMagicSwordUseHand == 1
				? minecraft.player.getOffhandItem() : minecraft.player.getMainHandItem();
		if (!held.isEmpty() && minecraft.player.getCooldowns().isOnCooldown(held.getItem())) return;
		float charge = Mth.clamp((float) antiMagicSwordChargeTicks
				/ (slasherSlashCharge ? 40.0F : ANTI_MAGIC_THROW_MAX_TICKS), 0.0F, 1.0F);
		boolean ready = antiMagicSwordChargeTicks >= ANTI_MAGIC_THROW_READY_TICKS;
		int power = Math.round(charge * 100.0F);
		int remainingTicks = Math.max(0, ANTI_MAGIC_THROW_READY_TICKS - antiMagicSwordChargeTicks);
		String text = ready
				? "THROW READY - " + power + "% Power"
				: String.format(Locale.ROOT, "%d%% Power - Throw in %.1fs", power, remainingTicks / 20.0F);
		if (slasherSlashCharge) {
			// At full charge the slasher text switches to the release prompt.
			String slashText = (charge >= 1.0F
					? "DANTE SLASH READY - release" : "ANTI-MAGIC SLASH - " + power + "%")
					+ " | " + Math.round(100.0F + 400.0F * charge) + " Anti-Magic";
			graphics.drawCenteredString(minecraft.font, slashText, graphics.guiWidth() / 2,
					graphics.guiHeight() / 2 + 25, charge >= 1.0F ? 0xFFFF687E : 0xFFFFD4D7);
			return;
		}
		if (sharingCharge) {
			// Sharing uses its own 20-tick scale and hides the ready marker.
			charge = Math.min(1.0F, antiMagicSwordChargeTicks / 20.0F);
			ready = charge >= 1.0F;
			text = ready
					? "Release to share Anti-Magic \u00b7 25 blocks"
					: "Anti-Magic Sharing \u00b7 " + Math.round(charge * 100.0F) + "%";
			text += " \u00b7 Cost "
					+ CloverAntiMagicEffectHandler.sharingCost(CloverMagicClientState.maxMana());
		}
		int width = 104;
		int height = 6;
		int x = graphics.guiWidth() / 2 - width / 2;
		int y = graphics.guiHeight() / 2 + 36;
		int fill = Mth.clamp(Math.round(width * charge), 0, width);
		// The white marker sits at 20/60 of the bar: 104 / 3 rounds to 35 pixels.
		int readyMarker = Math.round(width * (20.0F / ANTI_MAGIC_THROW_MAX_TICKS));
		graphics.drawCenteredString(
				minecraft.font, text, graphics.guiWidth() / 2, y - 11, ready ? 0xFFFFD4D7 : 0xFFFFE0A8);
		graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xD9020509);
		graphics.fill(x, y, x + width, y + height, 0xCC26070B);
		graphics.fill(x, y, x + fill, y + height, ready ? 0xFFE6293D : 0xFFE19B38);
		if (!sharingCharge) graphics.fill(x + readyMarker, y - 2, x + readyMarker + 1,
				y + height + 2, 0xFFFFFFFF);
	}

	/**
	 * Dash HUD, hidden in combat mode or with no charges. The 32-pixel icon is drawn at 24 pixels
	 * (0.75 scale), with a cooldown overlay and timer when empty or on use cooldown, and one pip
	 * per charge. Example: 3 charges give 3*6 + 2*2 = 22 pixels of pips, centered under the icon.
	 */
	private static void renderDashHud(GuiGraphics graphics, Minecraft minecraft) {
		if (combatMode) return;
		int maxCharges = CloverDashClientState.maxCharges();
		if (maxCharges <= 0) return;
		int charges = CloverDashClientState.charges();
		int useCooldownTicks = CloverDashClientState.useCooldownTicks();
		int rechargeTicks = CloverDashClientState.rechargeTicks();
		int textureSize = 32;
		int iconSize = 24;
		int x = graphics.guiWidth() / 2 - iconSize / 2;
		int y = graphics.guiHeight() - 86;
		CloverClientSettings.HudPosition position = CloverClientSettings.position(
				CloverClientSettings.HudElement.DASH, x, y);
		x = position.x();
		y = position.y();
		float hudScale = CloverClientSettings.scale(CloverClientSettings.HudElement.DASH);
		graphics.pose().pushPose();
		graphics.pose().translate(x, y, 0.0F);
		graphics.pose().scale(hudScale, hudScale, 1.0F);
		graphics.pose().translate(-x, -y, 0.0F);
		float iconScale = (float) iconSize / textureSize;
		graphics.pose().pushPose();
		graphics.pose().translate(x, y, 0.0F);
		graphics.pose().scale(iconScale, iconScale, 1.0F);
		graphics.blit(DASH_LOGO_TEXTURE, 0, 0, 0.0F, 0.0F, textureSize, textureSize, textureSize, textureSize);
		if (useCooldownTicks > 0 || charges <= 0) {
			graphics.blit(DASH_COOLDOWN_TEXTURE, 0, 0, 0.0F, 0.0F, textureSize, textureSize, textureSize, textureSize);
		}
		graphics.pose().popPose();
		if (useCooldownTicks > 0 || charges <= 0) {
			// The use cooldown shows first; with none left, an empty dash shows the recharge time.
			int cooldown = useCooldownTicks > 0 ? useCooldownTicks : rechargeTicks;
			String text = CloverSkillClientState.format(cooldown);
			graphics.drawCenteredString(minecraft.font, text, x + iconSize / 2, y + 8, 0xFFFFFFFF);
		} else if (charges < maxCharges && rechargeTicks > 0) {
			graphics.drawCenteredString(minecraft.font, CloverSkillClientState.format(rechargeTicks),
					x + iconSize / 2, y - 8, 0xFFBDEBFF);
		}
		if (CloverFutureSight.accelerated()) {
			graphics.drawCenteredString(minecraft.font, "Unlimited", x + iconSize / 2,
					y - 8, 0xFF79E9FF);
		}
		int pipWidth = 6;
		int pipGap = 2;
		int totalWidth = maxCharges * pipWidth + (maxCharges - 1) * pipGap;
		int pipX = x + iconSize / 2 - totalWidth / 2;
		int pipY = y + iconSize - 5;
		for (int i = 0; i < maxCharges; i++) {
			int px = pipX + i * (pipWidth + pipGap);
			graphics.fill(px - 1, pipY - 1, px + pipWidth + 1, pipY + 3, 0xAA020812);
			graphics.fill(px, pipY, px + pipWidth, pipY + 2, i < charges ? 0xFF79E9FF : 0xFF22313D);
		}
		graphics.pose().popPose();
	}

	/**
	 * Combat HUD, shown in combat mode or while combat state is active: dodge pips, a charge bar
	 * while attacking, and a status label. Power is 55 + 75 * charge, so a 1-tick hold shows 55%
	 * and 6 or more ticks show 130%.
	 */
	private static void renderCombatHud(GuiGraphics graphics, Minecraft minecraft) {
		if (!combatMode && !CloverCombatClientState.active()) return;
		int centerX = graphics.guiWidth() / 2;
		int y = graphics.guiHeight() - 88;
		int dodgeCharges = CloverCombatClientState.dodgeCharges();
		int maxDodgeCharges = Math.max(1, CloverCombatClientState.maxDodgeCharges());
		int dodgeY = y + 10;
		for (int i = 0; i < maxDodgeCharges; i++) {
			int x = centerX - 10 + i * 12;
			graphics.fill(x - 1, dodgeY - 1, x + 9, dodgeY + 4, 0xC9000000);
			graphics.fill(x, dodgeY, x + 8, dodgeY + 3, i < dodgeCharges ? 0xFF79E9FF : 0xFF26333D);
		}
		if (dodgeCharges <= 0 && CloverCombatClientState.dodgeCooldownTicks() > 0) {
			graphics.drawCenteredString(minecraft.font,
					"DODGE " + CloverSkillClientState.format(CloverCombatClientState.dodgeCooldownTicks()),
					centerX, dodgeY + 7, 0xFFBDEBFF);
		}
		if (wasCombatAttackDown) {
			float charge = Mth.clamp((combatAttackHoldTicks - 1) / (float) (COMBAT_FULL_CHARGE_TICKS - 1), 0.0F, 1.0F);
			int chargeWidth = 78;
			int chargeX = centerX - chargeWidth / 2;
			int chargeY = y;
			int chargeFill = Math.round(chargeWidth * charge);
			boolean full = combatAttackHoldTicks >= COMBAT_FULL_CHARGE_TICKS;
			graphics.fill(chargeX - 1, chargeY - 1, chargeX + chargeWidth + 1, chargeY + 4, 0xC9000000);
			graphics.fill(chargeX, chargeY, chargeX + chargeFill, chargeY + 3,
					full ? 0xFFFF5A42 : 0xFFE6B947);
			String power = "POWER " + Math.round(55.0F + 75.0F * charge) + "%";
			graphics.drawCenteredString(minecraft.font, power, centerX, chargeY - 10,
					full ? 0xFFFF8A78 : 0xFFFFE29B);
		}
		// States 7 and 3 from the combat state show the CLASH! and DODGE labels.
		if (CloverCombatClientState.state() == 7) {
			graphics.drawCenteredString(minecraft.font, "CLASH!", centerX, y - 22, 0xFFFFD75A);
		} else if (CloverCombatClientState.state() == 3) {
			graphics.drawCenteredString(minecraft.font, "DODGE", centerX, y - 22, 0xFFBDEBFF);
		}
	}

	/**
	 * Skill panel on the right. Zetten readiness replaces the label and name; otherwise a cooldown
	 * or ON state is appended. Red means cooling down, green active, blue idle, and the top bar
	 * shrinks with the remaining cooldown.
	 */
	private static void renderSkillPanel(GuiGraphics graphics, Minecraft minecraft) {
		String label = "Skill";
		int selectedSkill = CloverSkillClientState.selectedSkillIndex();
		int cooldownTicks = CloverSkillClientState.selectedCooldownTicks();
		String name = CloverSkillClientState.selectedSkillName();
		boolean showingZettenReady = selectedSkill == 4 && CloverZettenClientState.active();
		if (showingZettenReady) {
			label = "Zetten";
			name = CloverZettenClientState.readyText();
		} else if (cooldownTicks > 0) {
			name = name + " " + CloverSkillClientState.format(cooldownTicks);
		} else if (CloverSkillClientState.selectedActive()) {
			name = name + " ON";
		}
		int width = Math.max(minecraft.font.width(label), minecraft.font.width(name)) + 16;
		int x = graphics.guiWidth() - width - 12;
		int y = graphics.guiHeight() - 83;
		CloverClientSettings.HudPosition position = CloverClientSettings.position(
				CloverClientSettings.HudElement.SKILL, x, y);
		x = position.x();
		y = position.y();
		float hudScale = CloverClientSettings.scale(CloverClientSettings.HudElement.SKILL);
		graphics.pose().pushPose();
		graphics.pose().translate(x, y, 0.0F);
		graphics.pose().scale(hudScale, hudScale, 1.0F);
		graphics.pose().translate(-x, -y, 0.0F);
		boolean coolingDown = cooldownTicks > 0 && !showingZettenReady;
		boolean active = showingZettenReady || CloverSkillClientState.selectedActive();
		graphics.fill(x, y, x + width, y + 28, coolingDown ? 0xAA240507 : active ? 0xAA08210F : 0x99020B18);
		graphics.fill(x, y + 27, x + width, y + 28, coolingDown ? 0xFFFF3030 : active ? 0xFF62FF86 : 0xFF77E6FF);
		if (coolingDown) {
			int fill = Mth.clamp((int) ((width - 4) * (cooldownTicks / (float) CloverSkillClientState.selectedCooldownMaxTicks())), 0, width - 4);
			graphics.fill(x + 2, y + 2, x + 2 + fill, y + 4, 0xFFFF5050);
		}
		graphics.drawString(minecraft.font, label, x + 8, y + 5, coolingDown ? 0xFFFF9999 : active ? 0xFF9DFFB3 : 0xFF86DFFF, false);
		graphics.drawString(minecraft.font, name, x + 8, y + 16, coolingDown ? 0xFFFFD0D0 : 0xFFFFFFFF, true);
		graphics.pose().popPose();
	}

	/**
	 * Shown while Mana Method or Mana Zone is active. Full release time rounds up to seconds: 21
	 * ticks shows 2s. When a transformation timer is visible, the panel sits 45 pixels above it,
	 * right-aligned, before the HUD setting position applies.
	 */
	private static void renderManaMethodPanel(GuiGraphics graphics, Minecraft minecraft) {
		if (!CloverManaMethodClientState.active() && !CloverManaZoneClientState.active()) return;
		String label = CloverManaZoneClientState.fullRelease()
				? "FULL RELEASE: " + (CloverManaZoneClientState.releaseTicks() + 19) / 20 + "s"
				: CloverManaMethodClientState.active() ? "Method" : "Mana Zone";
		String command = CloverManaMethodClientState.active() ? CloverManaMethodClientState.modeName()
				: "Range: " + CloverManaZoneClientState.range() + " blocks";
		String runes = CloverManaMethodClientState.runesText();
		int width = Math.max(minecraft.font.width(label), Math.max(minecraft.font.width(command),
				minecraft.font.width(runes))) + 16;
		int x = graphics.guiWidth() - width - 12;
		int y = graphics.guiHeight() - 157;
		int transformation = activeTransformation(minecraft.player);
		if (transformation >= 0 && minecraft.level != null) {
			long equipTick = transformationEquipTick(minecraft.player, transformation);
			int duration = clientTransformationDurationTicks(transformation);
			if (equipTick > 0L && duration > 0) {
				int timerWidth = transformationTimerWidth(minecraft, transformation);
				CloverClientSettings.HudPosition timerPosition = transformationTimerPosition(graphics, minecraft, timerWidth, transformation);
				x = timerPosition.x() + timerWidth - width;
				y = timerPosition.y() - 45;
			}
		}
		CloverClientSettings.HudPosition position = CloverClientSettings.position(
				CloverClientSettings.HudElement.MANA_METHOD, x, y);
		x = position.x();
		y = position.y();
		float hudScale = CloverClientSettings.scale(CloverClientSettings.HudElement.MANA_METHOD);
		graphics.pose().pushPose();
		graphics.pose().translate(x, y, 0.0F);
		graphics.pose().scale(hudScale, hudScale, 1.0F);
		graphics.pose().translate(-x, -y, 0.0F);
		graphics.fill(x, y, x + width, y + 38, 0xAA071325);
		graphics.fill(x, y + 37, x + width, y + 38, 0xFF9B7CFF);
		graphics.drawString(minecraft.font, label, x + 8, y + 5, 0xFFD8CBFF, false);
		graphics.drawString(minecraft.font, command, x + 8, y + 16, 0xFFFFFFFF, true);
		graphics.drawString(minecraft.font, runes, x + 8, y + 27, 0xFFE6DDFF, true);
		graphics.pose().popPose();
	}

	/**
	 * Spell panel: puppet info, the Liebe lock notice, a missing-spell hint, or the selected
	 * spell's cost, cooldown and cast time. Cost uses live sneak for the alternate price. With no
	 * cooldown running it shows the full cooldown length. Active or puppet states turn it green.
	 */
	private static void renderSpellPanel(GuiGraphics graphics, Minecraft minecraft) {
		boolean puppet = CloverPuppetBloodflowClient.possessing();
		boolean active = !puppet && !CloverLiebeLock.active()
				&& CloverMagicClientState.selectedSpellActive();
		String label = puppet ? "Puppet Bloodflow \u2014 "
				+ CloverMagicData.format(CloverPuppetBloodflowClient.remaining()) : "Spell";
		int selectedSpell = CloverMagicClientState.selectedSpell();
		int cooldownTicks = selectedSpell < 0 ? 0 : CloverMagicClientState.selectedSpellCooldownTicks();
		String spell;
		String details;
		if (puppet) {
			spell = CloverPuppetBloodflowClient.selectedSpell();
			details = CloverPuppetBloodflowClient.details();
		} else if (CloverLiebeLock.active()) {
			spell = "No Spells";
			details = "Liebe has your grimoire";
		} else if (selectedSpell < 0) {
			spell = CloverGrimoireSlotClientState.hasGrimoire() ? "No Spells Discovered" : "Obtain a Grimoire";
			details = CloverGrimoireSlotClientState.hasGrimoire() ? "Awaken a spell through combat" : "Visit the Grimoire Tower";
		} else {
			spell = CloverMagicClientState.selectedSpellName();
			boolean alternateUse = isSneakDown(minecraft);
			int displayedCooldown = cooldownTicks > 0 ? cooldownTicks : CloverMagicClientState.selectedSpellCooldownMaxTicks();
			details = "Cost: " + CloverMagicClientState.spellManaCost(alternateUse)
					+ "  Cooldown: " + CloverMagicData.format(displayedCooldown)
					+ "  Cast: " + CloverMagicData.format(CloverMagicClientState.selectedSpellCastTicks());
			if (CloverMagicData.isFinalSlash(CloverMagicClientState.activeMagicType(), selectedSpell)) {
				details = "All remaining mana | Last stand only";
			}
			if (active) details = "Active";
		}
		int width = Math.max(minecraft.font.width(label), Math.max(minecraft.font.width(spell), minecraft.font.width(details))) + 16;
		int x = graphics.guiWidth() - width - 12;
		int y = graphics.guiHeight() - 51;
		CloverClientSettings.HudPosition position = CloverClientSettings.position(
				CloverClientSettings.HudElement.SPELL, x, y);
		x = position.x();
		y = position.y();
		float hudScale = CloverClientSettings.scale(CloverClientSettings.HudElement.SPELL);
		graphics.pose().pushPose();
		graphics.pose().translate(x, y, 0.0F);
		graphics.pose().scale(hudScale, hudScale, 1.0F);
		graphics.pose().translate(-x, -y, 0.0F);
		boolean green = puppet || active;
		boolean coolingDown = !green && cooldownTicks > 0;
		graphics.fill(x, y, x + width, y + 39, green ? 0xAA082419 : coolingDown ? 0xAA240507 : 0x77020B18);
		graphics.fill(x, y + 38, x + width, y + 39, green ? 0xFF69F09A : coolingDown ? 0xFFFF3030 : 0xFF77E6FF);
		if (coolingDown) {
			int fill = Mth.clamp((int) ((width - 4) * (cooldownTicks / (float) CloverMagicClientState.selectedSpellCooldownMaxTicks())), 0, width - 4);
			graphics.fill(x + 2, y + 2, x + 2 + fill, y + 4, 0xFFFF5050);
		}
		graphics.drawString(minecraft.font, label, x + 8, y + 5, green ? 0xFF69F09A : coolingDown ? 0xFFFF9999 : 0xFF86DFFF, false);
		graphics.drawString(minecraft.font, spell, x + 8, y + 16, green ? 0xFF69F09A : coolingDown ? 0xFFFFD0D0 : 0xFFFFFFFF, true);
		graphics.drawString(minecraft.font, details, x + 8, y + 27, green ? 0xFF69F09A : coolingDown ? 0xFFFFB8B8 : 0xFFB9DCE8, true);
		graphics.pose().popPose();
	}

	/**
	 * Shows the active magic name, or Combat in combat mode.
	 */
	private static void renderMagicPanel(GuiGraphics graphics, Minecraft minecraft) {
		String label = combatMode ? "Mode" : "Magic";
		String magic = combatMode ? "Combat" : CloverMagicClientState.activeMagicName();
		int width = Math.max(minecraft.font.width(label), minecraft.font.width(magic)) + 16;
		int x = graphics.guiWidth() - width - 12;
		int y = graphics.guiHeight() - 115;
		CloverClientSettings.HudPosition position = CloverClientSettings.position(
				CloverClientSettings.HudElement.MAGIC, x, y);
		x = position.x();
		y = position.y();
		float hudScale = CloverClientSettings.scale(CloverClientSettings.HudElement.MAGIC);
		graphics.pose().pushPose();
		graphics.pose().translate(x, y, 0.0F);
		graphics.pose().scale(hudScale, hudScale, 1.0F);
		graphics.pose().translate(-x, -y, 0.0F);
		graphics.fill(x, y, x + width, y + 28, 0x77020B18);
		graphics.fill(x, y + 27, x + width, y + 28, 0xFF77E6FF);
		graphics.drawString(minecraft.font, label, x + 8, y + 5, 0xFF86DFFF, false);
		graphics.drawString(minecraft.font, magic, x + 8, y + 16, 0xFFFFFFFF, true);
		graphics.pose().popPose();
	}

	/**
	 * Drawn only when activeChallenge returns 0, centered at the top with the time until magic
	 * changes.
	 */
	private static void renderChallengeTimer(GuiGraphics graphics, Minecraft minecraft) {
		if (CloverChallengeClientState.activeChallenge() != 0) return;
		String label = "Challenge";
		String timer = "Magic changes in " + CloverMagicData.format(CloverChallengeClientState.magicChangeTicksRemaining());
		int width = Math.max(minecraft.font.width(label), minecraft.font.width(timer)) + 16;
		int x = graphics.guiWidth() / 2 - width / 2;
		int y = 12;
		graphics.fill(x, y, x + width, y + 28, 0x99020B18);
		graphics.fill(x, y + 27, x + width, y + 28, 0xFFFFD45A);
		graphics.drawString(minecraft.font, label, x + 8, y + 5, 0xFFFFD45A, false);
		graphics.drawString(minecraft.font, timer, x + 8, y + 16, 0xFFFFFFFF, true);
	}

	/**
	 * Transformation timer: remaining time from game time since the equip tick, with a bar
	 * shrinking toward empty. Transformation 5 adds a rage row, capped at 100. Each transformation
	 * has its own accent color.
	 */
	private static void renderTransformationTimer(GuiGraphics graphics, Minecraft minecraft) {
		int transformation = activeTransformation(minecraft.player);
		if (transformation < 0 || minecraft.level == null) return;
		long equipTick = transformationEquipTick(minecraft.player, transformation);
		int duration = clientTransformationDurationTicks(transformation);
		if (equipTick <= 0L || duration <= 0) return;
		// Clamped at 0, so an equip tick ahead of the game time shows the full duration.
		int elapsed = (int) Math.max(0L, minecraft.level.getGameTime() - equipTick);
		int remaining = Math.max(0, duration - elapsed);
		String name = CloverTransformationData.transformationName(transformation);
		String timer = "Time Left: " + CloverMagicData.format(remaining);
		int width = transformationTimerWidth(minecraft, transformation);
		CloverClientSettings.HudPosition position = transformationTimerPosition(graphics, minecraft, width, transformation);
		int x = position.x();
		int y = position.y();
		float hudScale = CloverClientSettings.scale(CloverClientSettings.HudElement.TRANSFORMATION_TIMER);
		graphics.pose().pushPose();
		graphics.pose().translate(x, y, 0.0F);
		graphics.pose().scale(hudScale, hudScale, 1.0F);
		graphics.pose().translate(-x, -y, 0.0F);
		int fill = Mth.clamp(Math.round((width - 2) * ((float) remaining / duration)), 0, width - 2);
		boolean showRage = transformation == 5;
		int height = showRage ? 45 : 31;
		int accent = transformation == 5 ? 0xFF7B1BB5 : transformation == 3 ? 0xFFFF384D
				: transformation == 2 ? 0xFFE6293D : 0xFFB31D35;
		if (transformation == 4) accent = 0xFF55E8FF;
		if (transformation == 7) accent = 0xFF59ED92;
		graphics.fill(x, y, x + width, y + height, 0xC905070C);
		graphics.fill(x + 1, y + 28, x + width - 1, y + 30, transformation == 7 ? 0xFF103F28 : 0xFF2A0A12);
		graphics.fill(x + 1, y + 28, x + 1 + fill, y + 30, accent);
		graphics.drawCenteredString(minecraft.font, name, x + width / 2, y + 5, transformation == 7 ? 0xFFB9FFD2 : 0xFFFFC7CD);
		graphics.drawCenteredString(minecraft.font, timer, x + width / 2, y + 16, 0xFFFFFFFF);
		if (showRage) {
			int rage = Mth.clamp(CloverTransformationClientState.kikonganRage(), 0, 100);
			int rageFill = Mth.clamp(Math.round((width - 2) * (rage / 100.0F)), 0, width - 2);
			String rageText = rage >= 100 ? "Rage: MAX" : "Rage: " + rage + " / 100";
			int rageColor = rage >= 100 ? 0xFFFF4040 : 0xFFFF9A66;
			graphics.drawCenteredString(minecraft.font, rageText, x + width / 2, y + 32, rageColor);
			graphics.fill(x + 1, y + 42, x + width - 1, y + 44, 0xFF260408);
			graphics.fill(x + 1, y + 42, x + 1 + rageFill, y + 44, rageColor);
		}
		graphics.pose().popPose();
	}

	/**
	 * Width is at least 112 and measured with the full-duration text, so the box does not shrink
	 * as the timer counts down.
	 */
	private static int transformationTimerWidth(Minecraft minecraft, int transformation) {
		String name = CloverTransformationData.transformationName(transformation);
		int duration = clientTransformationDurationTicks(transformation);
		String timer = "Time Left: " + CloverMagicData.format(Math.max(0, duration));
		String rage = transformation == 5 ? "Rage: 100 / 100" : "";
		return Math.max(112, Math.max(minecraft.font.width(name),
				Math.max(minecraft.font.width(timer), minecraft.font.width(rage))) + 16);
	}

	/**
	 * Defaults to right-aligned just above the magic panel, 49 pixels up for transformation 5,
	 * which has a rage row, and 35 otherwise. It recomputes the magic panel's width and position
	 * the same way renderMagicPanel does, so the two must stay in step.
	 */
	private static CloverClientSettings.HudPosition transformationTimerPosition(GuiGraphics graphics, Minecraft minecraft, int width, int transformation) {
		String magicLabel = combatMode ? "Mode" : "Magic";
		String magicName = combatMode ? "Combat" : CloverMagicClientState.activeMagicName();
		int magicWidth = Math.max(minecraft.font.width(magicLabel), minecraft.font.width(magicName)) + 16;
		int magicDefaultX = graphics.guiWidth() - magicWidth - 12;
		int magicDefaultY = graphics.guiHeight() - 115;
		CloverClientSettings.HudPosition magicPosition = CloverClientSettings.position(
				CloverClientSettings.HudElement.MAGIC, magicDefaultX, magicDefaultY);
		int defaultX = magicPosition.x() + magicWidth - width;
		int defaultY = magicPosition.y() - (transformation == 5 ? 49 : 35);
		return CloverClientSettings.position(
				CloverClientSettings.HudElement.TRANSFORMATION_TIMER, defaultX, defaultY);
	}

	private static int activeTransformation(Player player) {
		return CloverTransformationStats.activeTransformation(player);
	}

	private static CloverTransformationStats.Stats clientTransformationStats(Player player) {
		return CloverTransformationStats.forTransformation(activeTransformation(player), player,
				CloverProgressionClientState.masteryValue(4));
	}

	private static int clientTransformationDurationTicks(int transformation) {
		return CloverTransformationData.durationTicks(transformation,
				CloverProgressionClientState.masteryValue(4));
	}

	/**
	 * Transformation 4 takes its start tick from client state. Others read the equip tick from the
	 * custom data of matching transformation armor in the head, chest and legs slots, returning
	 * the first positive value, or 0.
	 */
	private static long transformationEquipTick(Player player, int transformation) {
		if (transformation == 4) return CloverTransformationClientState.activeTransformationStartTick();
		for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS}) {
			ItemStack stack = player.getItemBySlot(slot);
			boolean matches = switch (transformation) {
				case 0 -> stack.is(IxnetixModItems.BLACK_FORM_HELMET.get()) || stack.is(IxnetixModItems.BLACK_FORM_CHESTPLATE.get());
				case 1 -> stack.is(IxnetixModItems.BERSERK_FORM_HELMET.get()) || stack.is(IxnetixModItems.BERSERK_FORM_CHESTPLATE.get()) || stack.is(IxnetixModItems.BERSERK_FORM_LEGGINGS.get());
				case 2, 3 -> stack.is(IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get()) || stack.is(IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get()) || stack.is(IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get());
				case 5 -> stack.is(IxnetixModItems.YAMI_DEMON_FORM_HELMET.get()) || stack.is(IxnetixModItems.YAMI_DEMON_FORM_CHESTPLATE.get());
				case 7 -> stack.is(CloverSpiritDiveItems.HELMET.get()) || stack.is(CloverSpiritDiveItems.CHESTPLATE.get());
				default -> false;
			};
			if (matches) {
				CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
				long equipTick = tag.getLong("ixnetix_black_form_equip_tick");
				if (equipTick > 0L) return equipTick;
			}
		}
		return 0L;
	}

	/**
	 * Draws the grimoire slot beside the hotbar. With two grimoires they are drawn 26 pixels
	 * apart; the second uses its own magic type and four-leaf flag but the first grimoire's glow
	 * and scale. The border is white when selected.
	 */
	private static void renderGrimoireSlot(GuiGraphics graphics, Minecraft minecraft) {
		if (!CloverGrimoireSlotClientState.slotVisible()) {
			return;
		}
		int x = grimoireSlotX(graphics, minecraft);
		int y = graphics.guiHeight() - 23;
		CloverClientSettings.HudPosition position = CloverClientSettings.position(
				CloverClientSettings.HudElement.GRIMOIRE_SLOT, x, y);
		x = position.x();
		y = position.y();
		float hudScale = CloverClientSettings.scale(CloverClientSettings.HudElement.GRIMOIRE_SLOT);
		graphics.pose().pushPose();
		graphics.pose().translate(x, y, 0.0F);
		graphics.pose().scale(hudScale, hudScale, 1.0F);
		graphics.pose().translate(-x, -y, 0.0F);
		boolean selected = CloverGrimoireSlotClientState.selected();
		int borderColor = selected ? 0xFFFFFFFF : 0xFF4A4A4A;
		int glowColor = selected ? 0x8842A5FF : 0x66000000;

		if (CloverGrimoireSlotClientState.twoGrimoires()) {
			int leftX = x;
			int rightX = x + 26;
			int centerX = x + 24;
			graphics.drawCenteredString(minecraft.font, "G", centerX, y - 10, selected ? 0xFFFFFFFF : 0xFFBFDFFF);
			drawGrimoireSlotFrame(graphics, minecraft, leftX, y, CloverGrimoireSlotClientState.magicType(),
					CloverGrimoireSlotClientState.fourLeaf(), CloverGrimoireSlotClientState.fourLeafGlow(),
					CloverGrimoireSlotClientState.scaleX(), CloverGrimoireSlotClientState.scaleY(),
					CloverGrimoireSlotClientState.scaleZ(), borderColor, glowColor);
			drawGrimoireSlotFrame(graphics, minecraft, rightX, y, CloverGrimoireSlotClientState.secondMagicType(),
					CloverGrimoireSlotClientState.secondFourLeaf(), CloverGrimoireSlotClientState.fourLeafGlow(),
					CloverGrimoireSlotClientState.scaleX(), CloverGrimoireSlotClientState.scaleY(),
					CloverGrimoireSlotClientState.scaleZ(), borderColor, glowColor);
			graphics.pose().popPose();
			return;
		}

		graphics.drawCenteredString(minecraft.font, "G", x + 11, y - 10, selected ? 0xFFFFFFFF : 0xFFBFDFFF);
		drawGrimoireSlotFrame(graphics, minecraft, x, y, CloverGrimoireSlotClientState.magicType(),
				CloverGrimoireSlotClientState.fourLeaf(), CloverGrimoireSlotClientState.fourLeafGlow(),
				CloverGrimoireSlotClientState.scaleX(), CloverGrimoireSlotClientState.scaleY(),
				CloverGrimoireSlotClientState.scaleZ(), borderColor, glowColor);
		graphics.pose().popPose();
	}

	/**
	 * Frame layers, drawn outward in: glow, border, dark inner box, lighter face. The item goes
	 * inset 3 pixels.
	 */
	private static void drawGrimoireSlotFrame(GuiGraphics graphics, Minecraft minecraft, int x, int y,
			int magicType, boolean fourLeaf, boolean fourLeafGlow, float scaleX, float scaleY, float scaleZ,
			int borderColor, int glowColor) {
		graphics.fill(x - 2, y - 2, x + 24, y + 24, glowColor);
		graphics.fill(x - 1, y - 1, x + 23, y + 23, borderColor);
		graphics.fill(x, y, x + 22, y + 22, 0xCC151515);
		graphics.fill(x + 1, y + 1, x + 21, y + 21, 0xCC2A2A2A);
		ItemStack stack = GrimoireItem.createForMagicType(magicType, fourLeaf, fourLeafGlow, scaleX, scaleY, scaleZ);
		graphics.renderItem(stack, x + 3, y + 3);
		graphics.renderItemDecorations(minecraft.font, stack, x + 3, y + 3);
	}

	/**
	 * Redraws the vanilla hotbar and its nine items without the selection highlight. The offhand
	 * slot goes on the side opposite the main arm, as in vanilla.
	 */
	private static void renderHotbarWithoutSelection(GuiGraphics graphics, Minecraft minecraft) {
		if (minecraft.player == null) {
			return;
		}
		int centerX = graphics.guiWidth() / 2;
		int hotbarLeft = graphics.guiWidth() / 2 - 91;
		int hotbarY = graphics.guiHeight() - 22;
		graphics.blitSprite(HOTBAR_SPRITE, hotbarLeft, hotbarY, 182, 22);
		for (int i = 0; i < 9; i++) {
			ItemStack stack = minecraft.player.getInventory().items.get(i);
			if (!stack.isEmpty()) {
				int itemX = hotbarLeft + 3 + i * 20;
				int itemY = graphics.guiHeight() - 19;
				graphics.renderItem(stack, itemX, itemY);
				graphics.renderItemDecorations(minecraft.font, stack, itemX, itemY);
			}
		}
		ItemStack offhand = minecraft.player.getOffhandItem();
		if (!offhand.isEmpty()) {
			HumanoidArm offhandSide = minecraft.player.getMainArm().getOpposite();
			int itemY = graphics.guiHeight() - 19;
			if (offhandSide == HumanoidArm.LEFT) {
				graphics.blitSprite(HOTBAR_OFFHAND_LEFT_SPRITE, centerX - 120, graphics.guiHeight() - 23, 29, 24);
				graphics.renderItem(offhand, centerX - 117, itemY);
				graphics.renderItemDecorations(minecraft.font, offhand, centerX - 117, itemY);
			} else {
				graphics.blitSprite(HOTBAR_OFFHAND_RIGHT_SPRITE, centerX + 91, graphics.guiHeight() - 23, 29, 24);
				graphics.renderItem(offhand, centerX + 101, itemY);
				graphics.renderItemDecorations(minecraft.font, offhand, centerX + 101, itemY);
			}
		}
	}

	/**
	 * Places the slot on the main-hand side: 4 pixels past the 182-pixel hotbar, or 26 pixels to
	 * its left.
	 */
	private static int grimoireSlotX(GuiGraphics graphics, Minecraft minecraft) {
		int hotbarLeft = graphics.guiWidth() / 2 - 91;
		boolean mainHandRight = minecraft.options.mainHand().get() == HumanoidArm.RIGHT;
		return mainHandRight ? hotbarLeft + 186 : hotbarLeft - 26;
	}

	/**
	 * Shows a cooldown on the action bar, formatted with the shared tick formatter.
	 */
	private static void showCooldown(String name, int ticks) {
		if (Minecraft.getInstance().player != null) {
			Minecraft.getInstance().player.displayClientMessage(Component.literal(name + " cooldown: " + CloverSkillClientState.format(ticks)), true);
		}
	}
}
