/*
 * Builds the server-side /ixnetix administration and debugging command tree, and implements each
 * leaf as a private static handler. A typical handler takes the source's player and resolves typed
 * names to indexes through the mod's data classes. It then changes state through those classes,
 * calls one or more sync methods so the client sees the result, and reports through sendSuccess or
 * sendFailure. Read-only branches build text from the same data classes with a small set of
 * number-formatting helpers. The class keeps no mutable state; its one shared field is a fixed
 * list of skill ids used for suggestions and validation.
 */
package net.ixnetix.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.ixnetix.dungeon.GravitoRock;
import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.item.GrimoireItem;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.merchant.CloverMerchantService;
import net.ixnetix.network.IxnetixModVariables;
import net.ixnetix.network.CloverAnimatorServerHandler;
import net.ixnetix.network.CloverBanditServerHandler;
import net.ixnetix.network.CloverBlackMarketServerHandler;
import net.ixnetix.network.CloverEntranceExamServerHandler;
import net.ixnetix.network.CloverExploration;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverGrimoireTowerMissionServerHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverManaPressureServerHandler;
import net.ixnetix.network.CloverProgressionServerHandler;
import net.ixnetix.network.CloverQuestTrackingServerHandler;
import net.ixnetix.network.CloverRitualScenePayload;
import net.ixnetix.network.CloverSkillCooldownServerHandler;
import net.ixnetix.network.CloverSpiritServerHandler;
import net.ixnetix.network.CloverSquadServerHandler;
import net.ixnetix.network.CloverStatServerHandler;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.ixnetix.procedures.PlayerJoinsProcedure;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverQuestData;
import net.ixnetix.progression.CloverRaceSkillBonuses;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.progression.CloverSpiritData;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.progression.CloverStatOverrides;
import net.ixnetix.progression.CloverTransformationDiscoveryData;
import net.ixnetix.progression.GadjahTraining;
import net.ixnetix.race.CloverRaceData;
import net.ixnetix.ritual.CloverTwinContracts;
import net.ixnetix.ritual.LiebeContract;
import net.ixnetix.ritual.LiebePowerLock;
import net.ixnetix.social.CloverSocialData;
import net.ixnetix.testing.CloverDummy;
import net.ixnetix.transformation.CloverTransformationData;
import net.ixnetix.worldgen.CloverDemonSkull;
import net.ixnetix.worldgen.CloverFaustHouse;
import net.ixnetix.worldgen.CloverRoyalCapital;
import net.ixnetix.worldgen.CloverWitchesForest;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registers /ixnetix through the event bus. Almost every handler acts on the command source's
 * player. Under the target branch, that player is the selected entity.
 */
@EventBusSubscriber
public class IxnetixCommandCommand {
	/**
	 * Stage -1 is the sentinel passed by the "stage auto" literal, and the message branches on
	 * stage<0 to report that automatic staging was restored. Numeric stages arrive already limited
	 * to 0..9 by the integer argument, so there is no range check here. The same handler is also
	 * reachable from a second path under debug entranceexam timer set.
	 */
	private static int setStage(CommandSourceStack source,int stage) throws CommandSyntaxException{
		ServerPlayer player=source.getPlayerOrException(); GadjahTraining.setStage(player,stage); source.sendSuccess(()->Component.literal(stage<0?"Automatic Magic Stage restored.":"Magic Stage set to "+stage+"."),false); return 1;
	}

	/**
	 * Sets a bond percentage for either a spirit or the Liebe devil. kind is a free word argument,
	 * so any text other than spirit or devil reaches the final else and fails. percent arrives
	 * limited to 0..100 by its argument. Each kind has its own precondition and its own storage.
	 * The shared syncs after the branches run only when one of them succeeded, because every
	 * failure returns early.
	 */
	private static int setBond(CommandSourceStack source,String type,int percent) throws CommandSyntaxException{
		ServerPlayer p=source.getPlayerOrException();
		if(type.equals("spirit")){
			CloverSpiritData d=CloverSpiritData.get(p.server);
			// A spirit bond needs an existing spirit; a null spirit fails before anything is
			// written.
			if(d.spirit(p.getUUID())==null){source.sendFailure(Component.literal("Obtain a spirit first."));return 0;}
			d.setBondPercent(p.getUUID(),percent);
			CloverSpiritServerHandler.restoreDive(p);
		} else if(type.equals("devil")){
			if(!LiebeContract.bound(p)){source.sendFailure(Component.literal("Choose a Liebe contract first."));return 0;}
			// The devil bond is stored as experience at 20 per percent point, so 50% writes 1000.0
			// and 100% writes 2000.0 into liebe_bond_experience. The value is written straight
			// into the profile tag, so setDirty is needed for the saved data to count as changed
			// and be written out.
			CloverSocialData d=CloverSocialData.get(p.server);d.profile(p.getUUID()).putDouble("liebe_bond_experience",percent*20.0);d.setDirty();
		} else{source.sendFailure(Component.literal("Choose spirit or devil."));return 0;}
		// Both kinds end with the same four calls (spirit sync, mana sync, attribute refresh,
		// progression sync), so the client view and the attributes are refreshed whichever branch
		// ran.
		CloverSpiritServerHandler.sync(p);CloverMagicServerHandler.syncMana(p);CloverStatServerHandler.refreshAttributes(p);CloverProgressionServerHandler.sync(p);
		source.sendSuccess(()->Component.literal(type+" bond set to "+percent+"%."),false);return 1;
	}

	/**
	 * Grants the Devil Arm transformation along with the Liebe profile flags that go with it. The
	 * player must own Anti-Magic according to LiebeContract.owns, and the binding-fight lock must
	 * be inactive. If either check fails, nothing is written. unlockTransformation sends index 10
	 * here, so both command paths share these checks.
	 */
	private static int grantDevilArm(CommandSourceStack source)throws CommandSyntaxException{
		ServerPlayer p=source.getPlayerOrException();
		if(!LiebeContract.owns(p)){source.sendFailure(Component.literal("Devil Arm requires Anti-Magic."));return 0;}
		if(LiebePowerLock.active(p)){source.sendFailure(Component.literal("Finish the binding fight first."));return 0;}
		CloverSocialData d=CloverSocialData.get(p.server);
		CompoundTag profile=d.profile(p.getUUID());
		// Three flags go into the player's social profile tag: bargain set to true, used reset to
		// false, and command_grant set to true. A repeat call writes the same three values again.
		profile.putBoolean("liebe_arm_bargain",true);
		profile.putBoolean("liebe_arm_used",false);
		profile.putBoolean("liebe_arm_command_grant",true);
		// setDirty comes after all three writes, so they are saved together.
		d.setDirty();
		// Transformation 10 is the Devil Arm
		CloverTransformationDiscoveryData.unlockTransformation(p,10);
		// The syncs follow both the flag writes and the unlock, so each one reflects the finished
		// state.
		CloverMagicServerHandler.syncState(p);CloverSpiritServerHandler.sync(p);LiebeContract.syncArm(p);
		source.sendSuccess(()->Component.literal("Devil Arm unlocked and ready. Select it in the transformation menu to activate."),false);
		return 1;
	}

	private static int setSpellLevel(CommandSourceStack source,String magic,String spell,int level)throws CommandSyntaxException{
		// A magic index below 0 short-circuits spellIndex to -1, so findSpell is never called with
		// an unknown type. An unknown magic and an unknown spell therefore share one failure
		// message. level arrives as 1..10 from its argument.
		int magicType=CloverMagicData.findMagicType(magic);int spellIndex=magicType<0?-1:CloverMagicData.findSpell(magicType,spell);
		if(spellIndex<0){source.sendFailure(Component.literal("Unknown magic or spell."));return 0;}
		// getPlayerOrException runs only after the name checks, so a console source with a bad
		// name gets the name failure instead of a player exception.
		CloverSpellProgressionData.setLevel(source.getPlayerOrException(),magicType,spellIndex,level);
		source.sendSuccess(()->Component.literal("Spell level set to "+level+". Spell XP reset to 0."),false);return 1;
	}

	/**
	 * For devil, this only deletes ixnetix_devil_bond_unlocked from the player's persistent data.
	 * For spirit, it calls CloverSpiritServerHandler.release. Both then sync spirit data. No check
	 * is made that a bond existed beforehand, so the success message is sent whether or not
	 * anything was removed.
	 */
	private static int removeBond(CommandSourceStack source,boolean devil) throws CommandSyntaxException{
		ServerPlayer p=source.getPlayerOrException();
		if(devil) p.getPersistentData().remove("ixnetix_devil_bond_unlocked");
		else CloverSpiritServerHandler.release(p);
		CloverSpiritServerHandler.sync(p);
		source.sendSuccess(()->Component.literal((devil?"Devil":"Spirit")+" bond removed. Learned magic is retained."),false);return 1;
	}

	// aspect: 1 = Lilith, 2 = Naamah, 3 = both
	private static int twinDevilCommand(CommandSourceStack source,int aspect,boolean grant)throws CommandSyntaxException{
		ServerPlayer player=source.getPlayerOrException();
		// aspect is 1, 2 or 3, depending on which literal was used. grant chooses between
		// CloverTwinContracts.grant and revoke, each called with the same aspect.
		if(grant)CloverTwinContracts.grant(player,aspect);else CloverTwinContracts.revoke(player,aspect);
		// Any aspect other than 1 or 2 gets the combined label, which is the case for 3 from the
		// twins literal.
		String label=aspect==1?"Lilith":aspect==2?"Naamah":"Lilith and Naamah";
		source.sendSuccess(()->Component.literal(label+(grant?" contract unlocked.":" contract removed.")),false);
		return 1;
	}

	/**
	 * Spawns the given devil type in the source's level at the block containing the source
	 * position, using the COMMAND spawn type. No player is needed, so this works from a console or
	 * command-block source too. EntityType.spawn returns null when no entity was created, and that
	 * is the failure branch.
	 */
	private static int addTwinDevil(CommandSourceStack source,EntityType<?> type){
		Entity devil=type.spawn(source.getLevel(),BlockPos.containing(source.getPosition()),MobSpawnType.COMMAND);
		if(devil==null){source.sendFailure(Component.literal("The devil could not spawn here."));return 0;}
		source.sendSuccess(()->Component.literal("Spawned ").append(devil.getDisplayName()),false);return 1;
	}
	private static int removeSkill(CommandSourceStack source,String skill)throws CommandSyntaxException{
		// removeSkillForCommand returns false for an unknown id or a skill that is not unlocked.
		// Only after it succeeds are the skill's active cooldown state cleared and progression
		// synced. The skill string is passed on exactly as typed, whereas unlockSkill normalises
		// its input first.
		ServerPlayer p=source.getPlayerOrException(); if(!CloverProgressionData.removeSkillForCommand(p,skill)){source.sendFailure(Component.literal("Unknown or already locked skill: "+skill));return 0;}
		CloverSkillCooldownServerHandler.deactivateRemovedSkill(p,skill); CloverProgressionServerHandler.sync(p); source.sendSuccess(()->Component.literal("Removed skill: "+skill),false); return 1;
	}

	private static int unlockSpiritBond(CommandSourceStack source,String name)throws CommandSyntaxException{
		CloverSpiritData.Spirit spirit;
		// Upper-cases the name with Locale.ROOT to match a Spirit constant, so sylph becomes
		// SYLPH. Locale.ROOT keeps that mapping the same on a server whose default locale
		// upper-cases i differently. A name with no matching constant makes valueOf throw
		// IllegalArgumentException, which becomes the failure message listing the five names.
		try{spirit=CloverSpiritData.Spirit.valueOf(name.toUpperCase(Locale.ROOT));}catch(IllegalArgumentException e){source.sendFailure(Component.literal("Choose salamander, undine, sylph, gnome, or leviathan."));return 0;}
		// bond returning false covers both cases in the message: a spirit is already held, or this
		// spirit is reserved. The success path sends no message from here.
		if(!CloverSpiritServerHandler.bond(source.getPlayerOrException(),spirit)){source.sendFailure(Component.literal("You already have a spirit, or this spirit is reserved by uniqueSpirits."));return 0;}
		return 1;
	}

	/**
	 * Uses the same two gates as grantDevilArm: Anti-Magic ownership, then no active binding-fight
	 * lock. On success it sets liebe_victory in the player's social profile and marks that data
	 * dirty. Choosing the actual contract is left to the player, as the message says.
	 */
	private static int unlockDevilBond(CommandSourceStack source)throws CommandSyntaxException{
		ServerPlayer player=source.getPlayerOrException();
		if(!LiebeContract.owns(player)){source.sendFailure(Component.literal("Only Anti-Magic users can unlock Liebe."));return 0;}
		if(LiebePowerLock.active(player)){source.sendFailure(Component.literal("Finish the binding fight before using this command."));return 0;}
		CloverSocialData social=CloverSocialData.get(player.server);social.profile(player.getUUID()).putBoolean("liebe_victory",true);social.setDirty();
		// Syncs spirit data first, then sends CloverRitualScenePayload with the value 2 to this
		// one player only.
		CloverSpiritServerHandler.sync(player);PacketDistributor.sendToPlayer(player,new CloverRitualScenePayload(2));
		source.sendSuccess(()->Component.literal("Liebe unlocked. Choose your contract in Bonds. Union training is still required."),false);
		return 1;
	}

	/**
	 * duration is a string argument so it can hold either the word infinite, in any letter case,
	 * or a whole number of seconds.
	 */
	private static int setAntiMagicEffect(CommandSourceStack source,String duration)throws CommandSyntaxException{
		int ticks;
		// -1 ticks is the duration value MobEffectInstance treats as infinite; the message also
		// branches on ticks<0.
		if(duration.equalsIgnoreCase("infinite")) ticks=-1;
		else{try{int seconds=Integer.parseInt(duration);if(seconds<1||seconds>107_374_182)throw new NumberFormatException();ticks=seconds*20;}catch(NumberFormatException e){source.sendFailure(Component.literal("Use a positive duration in seconds, or infinite."));return 0;}}
		// The old effect is removed first so the new instance fully replaces it. addEffect on an
		// effect already present keeps the longer duration, so a shorter time would otherwise be
		// ignored. The instance uses amplifier 0, is not ambient, hides particles and shows the
		// icon.
		ServerPlayer p=source.getPlayerOrException();p.removeEffect(IxnetixModMobEffects.ANTI_MAGIC);p.addEffect(new MobEffectInstance(IxnetixModMobEffects.ANTI_MAGIC,ticks,0,false,false,true));
		source.sendSuccess(()->Component.literal("Anti Magic applied for "+(ticks<0?"infinite time":duration+" seconds")),false);return 1;
	}

	/**
	 * Holds ten compact skill ids with no underscores or spaces. They feed the suggestions for
	 * unlock, remove and set skill. unlockSkill accepts only these ids after normalising its
	 * input, while remove and set pass their argument on without checking this list.
	 */
	private static final String[] SKILL_COMMAND_IDS = {"manamethod","manazone","ki","zetten","manasense","legstrengthboost","manapressure","manapressureburst","reinforcementmagic","manaskin"};

	/**
	 * Builds "quest complete" with one literal per quest id plus "all", which passes -1 as the
	 * every-quest sentinel. The loop index is copied into the effectively final local quest so
	 * each lambda captures its own value; row itself changes and cannot be captured. Quest ids are
	 * read when the tree is built, which happens on each command registration.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> questCommand(){
		LiteralArgumentBuilder<CommandSourceStack> complete=Commands.literal("complete");
		complete.then(Commands.literal("all").executes(context->completeQuests(context.getSource(),-1)));
		for(int row=0;row<CloverQuestData.questCount();row++){
			int quest=row;
			complete.then(Commands.literal(CloverQuestData.id(quest)).executes(context->completeQuests(context.getSource(),quest)));
		}
		return Commands.literal("quest").requires(source->source.hasPermission(4)).then(complete);
	}

	/**
	 * Walks quests in story order through storyAt(row) and compares each with request, which is a
	 * quest index rather than a row. For -1 every story quest is tried. When completeByCommand
	 * returns false, the quest is skipped and not counted. Trackable quests are synced inside the
	 * loop; progression and mana are synced once afterwards, and only if something was completed.
	 * The return value is the count, so completing 3 quests with "all" gives the command result 3.
	 */
	private static int completeQuests(CommandSourceStack source,int request)throws CommandSyntaxException{
		ServerPlayer player=source.getPlayerOrException();int completed=0;
		for(int row=0;row<CloverQuestData.questCount();row++){
			int quest=CloverQuestData.storyAt(row);
			if((request!=-1&&request!=quest)||!CloverQuestData.completeByCommand(player,quest))continue;
			completed++;
			if(CloverQuestData.trackable(quest))CloverQuestTrackingServerHandler.sync(player,quest);
		}
		// The title is built before the failure check so both messages can use it. For a single
		// quest it comes from CloverQuestData.title of the requested index.
		String title=request==-1?"all story quests":CloverQuestData.title(request);
		if(completed==0){source.sendFailure(Component.literal(player.getScoreboardName()+" already completed "+title));return 0;}
		CloverProgressionServerHandler.sync(player);CloverMagicServerHandler.syncMana(player);
		// Passing true to sendSuccess also relays the message to other operators, unlike the false
		// used by most handlers in this file.
		source.sendSuccess(()->Component.literal("Completed "+title+" for "+player.getScoreboardName()),true);return completed;
	}

	/**
	 * Builds the whole /ixnetix tree each time commands are registered. Handlers return 1 on
	 * success and 0 after sendFailure. getPlayerOrException throws CommandSyntaxException for a
	 * source without a player, and Brigadier reports that as a command error.
	 */
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		// Each top-level branch except guide calls requires(hasPermission(4)). Children can only
		// be reached through their parent, so debug 3danimator and playanimation need level 4 from
		// debug as well as level 2. Their own check also hides them when FMLEnvironment.production
		// is true. Argument types carry ranges (stage 0..9, percent 0..100, spell level 1..10,
		// skill level 0..6, scale 0.75..1.25), so handlers receive values inside them. A
		// greedyString argument takes the rest of the input, so it always ends its path.
		event.getDispatcher().register(Commands.literal("ixnetix")
			.then(questCommand())
			.then(CloverDummy.command())
			.then(Commands.literal("guide").executes(context -> {
				// guide has no permission requirement, so any player may run it; a source without
				// a player throws.
				PlayerJoinsProcedure.giveGuide(context.getSource().getPlayerOrException());
				return 1;
			}))
			.then(Commands.literal("tp").requires(source -> source.hasPermission(4))
				.then(Commands.literal("gravito").executes(context ->GravitoRock.teleport(context.getSource().getPlayerOrException())))
				.then(Commands.literal("demonskull").executes(context -> CloverDemonSkull.teleport(context.getSource())))
				.then(Commands.literal("capital").executes(context -> CloverRoyalCapital.teleport(context.getSource())))
				.then(Commands.literal("housefaust")
					.then(Commands.literal("outside").executes(context -> CloverFaustHouse.teleport(context.getSource(),false)))
					.then(Commands.literal("basement").executes(context -> CloverFaustHouse.teleport(context.getSource(),true))))
				.then(Commands.literal("entranceexam").executes(context -> CloverExploration.teleport(context.getSource(),"entranceexam")))
				.then(Commands.literal("grimoiretower").executes(context -> CloverExploration.teleport(context.getSource(),"grimoiretower")))
				.then(Commands.literal("witchesforest")
					.then(Commands.literal("center").executes(context -> CloverWitchesForest.teleport(context.getSource(),true)))
					.then(Commands.literal("outside").executes(context -> CloverWitchesForest.teleport(context.getSource(),false))))
				.then(volcanoTeleport("yultimvolcanotrial")))
			.then(Commands.literal("add").requires(source -> source.hasPermission(4))
				.then(Commands.literal("devil").then(Commands.literal("lilith").executes(context -> addTwinDevil(context.getSource(),IxnetixModEntities.LILITH.get())))
					.then(Commands.literal("naamah").executes(context -> addTwinDevil(context.getSource(),IxnetixModEntities.NAAMAH.get())))
					.then(Commands.literal("fusion").executes(context -> addTwinDevil(context.getSource(),IxnetixModEntities.LILITH_NAAMAH_FUSION.get()))))
				.then(Commands.literal("wandering_merchant")
					.then(Commands.literal("black_market").executes(context -> CloverMerchantService.spawnCommand(context.getSource(),"black_market")))
					.then(Commands.literal("supply").executes(context -> CloverMerchantService.spawnCommand(context.getSource(),"supply")))
					.then(Commands.literal("equipment").executes(context -> CloverMerchantService.spawnCommand(context.getSource(),"equipment")))
					.then(Commands.literal("caravan").executes(context -> CloverMerchantService.spawnCommand(context.getSource(),"caravan"))))
				.then(Commands.literal("trap").executes(context -> addTrap(context.getSource())))
				.then(combatantCommand("bandit",false)).then(combatantCommand("magic_knight",true)))
			.then(Commands.literal("unlock").requires(source -> source.hasPermission(4))
				.then(Commands.literal("spirit").then(Commands.argument("spirit",StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"salamander","undine","sylph","gnome","leviathan"},b)).executes(c->unlockSpiritBond(c.getSource(),StringArgumentType.getString(c,"spirit")))))
				.then(Commands.literal("devil").executes(c->unlockDevilBond(c.getSource())).then(Commands.literal("liebe").executes(c->unlockDevilBond(c.getSource())))
					.then(Commands.literal("lilith").executes(c->twinDevilCommand(c.getSource(),1,true)))
					.then(Commands.literal("naamah").executes(c->twinDevilCommand(c.getSource(),2,true)))
					.then(Commands.literal("twins").executes(c->twinDevilCommand(c.getSource(),3,true))))
				.then(Commands.literal("skill").then(Commands.argument("skill", StringArgumentType.word())
					.suggests((context, builder) -> SharedSuggestionProvider.suggest(SKILL_COMMAND_IDS, builder))
					.executes(context -> unlockSkill(context.getSource(), StringArgumentType.getString(context, "skill")))))
				.then(Commands.literal("spell")
					.then(Commands.argument("magictype", StringArgumentType.word())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(CloverMagicData.commandIds(), builder))
						.then(Commands.argument("specificspell", StringArgumentType.greedyString())
							.suggests((context, builder) -> SharedSuggestionProvider.suggest(spellOrTransformationCommandIds(CloverMagicData.findMagicType(StringArgumentType.getString(context, "magictype"))), builder))
							.executes(context -> unlockSpell(context.getSource(), StringArgumentType.getString(context, "magictype"), StringArgumentType.getString(context, "specificspell"))))))
				.then(Commands.literal("transformation")
					.then(Commands.argument("transformation", StringArgumentType.greedyString())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(transformationCommandIds(), builder))
						.executes(context -> unlockTransformation(context.getSource(), StringArgumentType.getString(context, "transformation")))))
				.then(Commands.literal("magic")
					.then(Commands.literal("all").executes(context -> unlockAllMagic(context.getSource())))
					.then(Commands.argument("magictype", StringArgumentType.greedyString())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(CloverMagicData.commandIds(), builder))
						.executes(context -> unlockMagic(context.getSource(), StringArgumentType.getString(context, "magictype")))))
				)
			.then(Commands.literal("remove").requires(source -> source.hasPermission(4))
				.then(Commands.literal("spirit").executes(c->removeBond(c.getSource(),false)))
				.then(Commands.literal("devil").executes(c->removeBond(c.getSource(),true)).then(Commands.literal("lilith").executes(c->twinDevilCommand(c.getSource(),1,false))).then(Commands.literal("naamah").executes(c->twinDevilCommand(c.getSource(),2,false))).then(Commands.literal("twins").executes(c->twinDevilCommand(c.getSource(),3,false))))
				.then(Commands.literal("skill").then(Commands.argument("skill", StringArgumentType.word())
					.suggests((c,b)->SharedSuggestionProvider.suggest(SKILL_COMMAND_IDS,b))
					.executes(c->removeSkill(c.getSource(),StringArgumentType.getString(c,"skill")))))
				.then(Commands.literal("spell")
					.then(Commands.argument("magictype", StringArgumentType.word())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(CloverMagicData.commandIds(), builder))
						.then(Commands.argument("specificspell", StringArgumentType.greedyString())
							.suggests((context, builder) -> SharedSuggestionProvider.suggest(spellOrTransformationCommandIds(CloverMagicData.findMagicType(StringArgumentType.getString(context, "magictype"))), builder))
							.executes(context -> removeSpell(context.getSource(), StringArgumentType.getString(context, "magictype"), StringArgumentType.getString(context, "specificspell"))))))
				.then(Commands.literal("transformation")
					.then(Commands.argument("transformation", StringArgumentType.greedyString())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(transformationCommandIds(), builder))
						.executes(context -> removeTransformation(context.getSource(), StringArgumentType.getString(context, "transformation")))))
				.then(Commands.literal("magic")
					.then(Commands.literal("all").executes(context -> removeAllMagic(context.getSource())))
					.then(Commands.argument("magictype", StringArgumentType.greedyString())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(CloverMagicData.commandIds(), builder))
						.executes(context -> removeMagic(context.getSource(), StringArgumentType.getString(context, "magictype")))))
				)
			.then(Commands.literal("reset").requires(source -> source.hasPermission(4))
				.then(CloverResetConfirmation.command())
				.then(Commands.literal("all").executes(context -> resetAll(context.getSource())))
				.then(Commands.literal("mana").executes(context -> resetMana(context.getSource())))
				.then(Commands.literal("cooldown").executes(context -> resetCooldown(context.getSource())))
				.then(Commands.literal("itemcooldown").executes(context -> resetItemCooldown(context.getSource())))
				)
			.then(Commands.literal("set").requires(source -> source.hasPermission(4))
				.then(Commands.literal("stage").then(Commands.literal("auto").executes(c->setStage(c.getSource(),-1)))
					.then(Commands.argument("stage",IntegerArgumentType.integer(0,9)).executes(c->setStage(c.getSource(),IntegerArgumentType.getInteger(c,"stage")))))
				.then(Commands.literal("bond").then(Commands.argument("kind",StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"spirit","devil"},b))
					.then(Commands.argument("percent",IntegerArgumentType.integer(0,100)).executes(c->setBond(c.getSource(),StringArgumentType.getString(c,"kind"),IntegerArgumentType.getInteger(c,"percent"))))))
				.then(Commands.literal("spelllevel").then(Commands.argument("magic",StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(CloverMagicData.commandIds(),b))
					.then(Commands.argument("spell",StringArgumentType.string()).suggests((c,b)->SharedSuggestionProvider.suggest(CloverMagicData.spellCommandIds(CloverMagicData.findMagicType(StringArgumentType.getString(c,"magic"))),b))
						.then(Commands.argument("level",IntegerArgumentType.integer(1,10)).executes(c->setSpellLevel(c.getSource(),StringArgumentType.getString(c,"magic"),StringArgumentType.getString(c,"spell"),IntegerArgumentType.getInteger(c,"level")))))))
				.then(Commands.literal("effect").then(Commands.literal("anti_magic").then(Commands.argument("time",StringArgumentType.string()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"60","infinite"},b)).executes(c->setAntiMagicEffect(c.getSource(),StringArgumentType.getString(c,"time"))))))
				.then(Commands.literal("skill").then(Commands.argument("skill", StringArgumentType.string())
					.suggests((context, builder) -> SharedSuggestionProvider.suggest(SKILL_COMMAND_IDS, builder))
					.then(Commands.argument("level", IntegerArgumentType.integer(0, 6))
						.executes(context -> setSkillLevel(context.getSource(),StringArgumentType.getString(context, "skill"),IntegerArgumentType.getInteger(context, "level"))))))
				.then(Commands.literal("squad").then(Commands.argument("squad", StringArgumentType.greedyString())
					.suggests((c,b)->SharedSuggestionProvider.suggest(CloverSquadData.get(c.getSource().getServer()).squadNames(),b))
					.executes(c->setSquad(c.getSource(),StringArgumentType.getString(c,"squad")))))
				.then(Commands.literal("character")
					.then(Commands.literal("yuno")
						.executes(c->setYuno(c.getSource())).then(Commands.literal("full").executes(c->setYuno(c.getSource())))
						.then(Commands.literal("start")
							.executes(c->startYuno(c.getSource()))))
					.then(Commands.literal("none")
						.executes(c->clearYuno(c.getSource()))))
				.then(Commands.literal("race")
					.then(Commands.argument("race", StringArgumentType.greedyString())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(CloverRaceData.commandIds(), builder))
						.executes(context -> setRace(context.getSource(), StringArgumentType.getString(context, "race")))))
				.then(Commands.literal("status")
					.then(Commands.argument("status", StringArgumentType.word())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(CloverRaceData.humanClassCommandIds(), builder))
						.executes(context -> setStatus(context.getSource(), StringArgumentType.getString(context, "status")))))
				.then(Commands.literal("grimoire")
					.then(Commands.literal("fourleaf")
						.then(Commands.argument("enabled", BoolArgumentType.bool())
							.executes(context -> setGrimoireFourLeaf(context.getSource(), BoolArgumentType.getBool(context, "enabled")))
							.then(Commands.argument("magic", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(CloverMagicData.commandIds(),b))
								.executes(c -> setGrimoireFourLeaf(c.getSource(),BoolArgumentType.getBool(c,"enabled"),StringArgumentType.getString(c,"magic"))))))
					.then(Commands.literal("two")
						.then(Commands.argument("enabled", BoolArgumentType.bool()).executes(context -> setTwoGrimoires(context.getSource(),BoolArgumentType.getBool(context,"enabled")))))
					.then(Commands.literal("scale")
						.then(Commands.argument("x", FloatArgumentType.floatArg(0.75F, 1.25F))
							.then(Commands.argument("y", FloatArgumentType.floatArg(0.75F, 1.25F))
								.then(Commands.argument("z", FloatArgumentType.floatArg(0.75F, 1.25F))
									.executes(context -> setGrimoireScale(context.getSource(), FloatArgumentType.getFloat(context, "x"), FloatArgumentType.getFloat(context, "y"), FloatArgumentType.getFloat(context, "z"))))))))
				.then(Commands.literal("points")
					.then(Commands.argument("pool", StringArgumentType.word())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(CloverProgressionData.POINT_POOL_IDS, builder))
						.then(Commands.argument("amount", IntegerArgumentType.integer(0))
							.executes(context -> setPoints(context.getSource(), StringArgumentType.getString(context, "pool"), IntegerArgumentType.getInteger(context, "amount"))))))
				.then(Commands.literal("stat")
					.then(Commands.argument("stat", StringArgumentType.word())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(menuStatSuggestions(true), builder))
						.then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0D))
							.executes(context -> setStat(context.getSource(), StringArgumentType.getString(context, "stat"), DoubleArgumentType.getDouble(context, "value"), null))
							.then(Commands.argument("target", EntityArgument.entity())
								.executes(context -> setStat(context.getSource(), StringArgumentType.getString(context, "stat"), DoubleArgumentType.getDouble(context, "value"), EntityArgument.getEntity(context, "target")))))))
				.then(Commands.literal("base")
					.then(Commands.argument("stat", StringArgumentType.word())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(menuStatSuggestions(true), builder))
						.then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0D))
							.executes(context -> setBaseStat(context.getSource(), StringArgumentType.getString(context, "stat"), DoubleArgumentType.getDouble(context, "value"))))))
				.then(Commands.literal("modifier")
					.then(Commands.argument("modifier", StringArgumentType.word())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(CloverStatOverrides.commandIds(), builder))
						.then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0D))
							.executes(context -> setModifier(context.getSource(), StringArgumentType.getString(context, "modifier"), DoubleArgumentType.getDouble(context, "value"))))))
				.then(Commands.literal("level")
					.then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
						.executes(context -> setLevel(context.getSource(), IntegerArgumentType.getInteger(context, "level")))))
				.then(Commands.literal("xp")
					.then(Commands.argument("xp", IntegerArgumentType.integer(0))
						.executes(context -> setXp(context.getSource(), IntegerArgumentType.getInteger(context, "xp")))))
				.then(Commands.literal("yul")
					.then(Commands.argument("amount", IntegerArgumentType.integer(0))
						.executes(context -> setYul(context.getSource(), IntegerArgumentType.getInteger(context, "amount")))))
				.then(Commands.literal("reputation")
					.then(Commands.argument("amount", IntegerArgumentType.integer(0))
						.executes(context -> setReputation(context.getSource(), IntegerArgumentType.getInteger(context, "amount")))))
				.then(Commands.literal("merit")
					.then(Commands.argument("amount", IntegerArgumentType.integer(0))
						.executes(context -> setMerit(context.getSource(), IntegerArgumentType.getInteger(context, "amount")))))
				.then(Commands.literal("rank")
					.then(Commands.argument("rank", StringArgumentType.greedyString())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(CloverProgressionData.magicKnightRankCommandIds(), builder))
						.executes(context -> setRank(context.getSource(), StringArgumentType.getString(context, "rank")))))
				)
			.then(Commands.literal("get").requires(source -> source.hasPermission(4))
				.then(Commands.literal("all").executes(context -> getAll(context.getSource())))
				.then(Commands.literal("stat")
					.then(Commands.argument("stat", StringArgumentType.word())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(statGetSuggestions(), builder))
						.executes(context -> getStat(context.getSource(), StringArgumentType.getString(context, "stat"), null))
						.then(Commands.argument("target", EntityArgument.entity())
							.executes(context -> getStat(context.getSource(), StringArgumentType.getString(context, "stat"), EntityArgument.getEntity(context, "target"))))))
				.then(Commands.literal("base")
					.then(Commands.argument("stat", StringArgumentType.word())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(menuStatSuggestions(true), builder))
						.executes(context -> getBaseStat(context.getSource(), StringArgumentType.getString(context, "stat")))))
				.then(Commands.literal("modifier")
					.then(Commands.argument("modifier", StringArgumentType.word())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(CloverStatOverrides.commandIds(), builder))
						.executes(context -> getModifier(context.getSource(), StringArgumentType.getString(context, "modifier")))))
				.then(Commands.literal("mana").executes(context -> getMana(context.getSource())))
				.then(Commands.literal("magic").executes(context -> getMagic(context.getSource())))
				.then(Commands.literal("transformation").executes(context -> getTransformations(context.getSource())))
				.then(Commands.literal("progression").executes(context -> getProgression(context.getSource())))
				.then(Commands.literal("squad").executes(context -> getSquad(context.getSource())))
				.then(Commands.literal("origin").executes(context -> getOrigin(context.getSource())))
				.then(Commands.literal("grimoire").executes(context -> getGrimoire(context.getSource())))
				)
			.then(Commands.literal("debug").requires(source -> source.hasPermission(4))
				.then(Commands.literal("basementkey").then(Commands.literal("give").executes(c->CloverFaustHouse.debugKey(c.getSource(),false)))
					.then(Commands.literal("glow").executes(c->CloverFaustHouse.debugKey(c.getSource(),true))))
				.then(Commands.literal("devmode")
					.then(Commands.argument("enabled", BoolArgumentType.bool())
						.executes(context -> setDevMode(context.getSource(), BoolArgumentType.getBool(context, "enabled")))))
				.then(Commands.literal("manapressure")
					.then(Commands.argument("amount", IntegerArgumentType.integer(1, 100))
						.executes(context -> debugManaPressure(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), null))
						.then(Commands.argument("color", StringArgumentType.word())
							.suggests((context, builder) -> SharedSuggestionProvider.suggest(CloverManaPressureServerHandler.DEBUG_COLORS, builder))
							.executes(context -> debugManaPressure(context.getSource(), IntegerArgumentType.getInteger(context, "amount"), StringArgumentType.getString(context, "color"))))))
				.then(Commands.literal("grimoireawakening")
					.executes(context->startGrimoireAwakening(context.getSource()))
					.then(Commands.argument("target", EntityArgument.player())
						.executes(context->startGrimoireAwakening(context.getSource(),EntityArgument.getPlayer(context,"target")))
					)
				)
				.then(Commands.literal("3danimator").requires(source -> !FMLEnvironment.production && source.hasPermission(2))
					.executes(context -> open3DAnimator(context.getSource())))
				.then(Commands.literal("entranceexam")
					.then(Commands.literal("timer")
						.then(Commands.literal("set").requires(s->s.hasPermission(4))
							.then(Commands.literal("stage").then(Commands.literal("auto").executes(c->setStage(c.getSource(),-1)))
								.then(Commands.argument("stage",IntegerArgumentType.integer(0,9)).executes(c->setStage(c.getSource(),IntegerArgumentType.getInteger(c,"stage")))))
							.then(Commands.literal("bond").then(Commands.argument("kind",StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"spirit","devil"},b))
								.then(Commands.argument("percent",IntegerArgumentType.integer(0,100)).executes(c->setBond(c.getSource(),StringArgumentType.getString(c,"kind"),IntegerArgumentType.getInteger(c,"percent"))))))
							.then(Commands.literal("spelllevel").then(Commands.argument("magic",StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(CloverMagicData.commandIds(),b))
								.then(Commands.argument("spell",StringArgumentType.string()).suggests((c,b)->SharedSuggestionProvider.suggest(CloverMagicData.spellCommandIds(CloverMagicData.findMagicType(StringArgumentType.getString(c,"magic"))),b))
									.then(Commands.argument("level",IntegerArgumentType.integer(1,10)).executes(c->setSpellLevel(c.getSource(),StringArgumentType.getString(c,"magic"),StringArgumentType.getString(c,"spell"),IntegerArgumentType.getInteger(c,"level")))))))
							.then(Commands.argument("seconds", IntegerArgumentType.integer(1, 1800))
								.executes(context -> setEntranceExamTimer(context.getSource(), IntegerArgumentType.getInteger(context, "seconds")))))
						.then(Commands.literal("end").executes(context -> endEntranceExamTimer(context.getSource()))))
					.then(Commands.literal("start").executes(context -> endEntranceExamTimer(context.getSource())))
					.then(Commands.literal("cancel").executes(context -> cancelEntranceExam(context.getSource())))
					.then(Commands.literal("reset").requires(s->s.hasPermission(4)).then(CloverResetConfirmation.command()).executes(context -> resetEntranceExam(context.getSource()))))
				.then(Commands.literal("playanimation").requires(source -> !FMLEnvironment.production && source.hasPermission(2))
					.then(Commands.argument("animation", StringArgumentType.greedyString())
						.suggests((context, builder) -> SharedSuggestionProvider.suggest(CloverAnimatorServerHandler.animationNames(), builder))
						.executes(context -> play3DAnimation(context.getSource(), StringArgumentType.getString(context, "animation")))))
				.then(Commands.literal("starfestival")
					.then(Commands.literal("start").executes(context -> startStarFestival(context.getSource())))
					.then(Commands.literal("settime").then(Commands.argument("seconds", IntegerArgumentType.integer(0))
						.executes(context -> setStarFestivalTime(context.getSource(), IntegerArgumentType.getInteger(context, "seconds"))))))
				.then(Commands.literal("blackmarket")
					.then(Commands.literal("end").executes(context->endBlackMarket(context.getSource())))
					.then(Commands.literal("settime").then(Commands.argument("seconds",IntegerArgumentType.integer(0)).executes(context->setBlackMarketTime(context.getSource(),IntegerArgumentType.getInteger(context,"seconds"))))))
			)
		);
		// "target <entities>" re-runs any ixnetix subcommand once per selected entity
		CommandNode<CommandSourceStack> root = event.getDispatcher().getRoot().getChild("ixnetix");
		// Registering a second literal named ixnetix merges into the existing node, so root,
		// fetched above, also gains this target child. That also makes target reachable again
		// after a fork, for example "target @a target @e". The fork turns one source into one per
		// selected entity, each with that entity's identity, level, position and rotation, and
		// continues parsing against root's children. Handlers that use getPlayerOrException then
		// throw for non-player entities. setStat and getStat use getEntityOrException, so they
		// also work on mobs. The ServerLevel cast relies on commands running on the server.
		event.getDispatcher().register(Commands.literal("ixnetix")
			.then(Commands.literal("target").requires(source -> source.hasPermission(4))
				.then(Commands.argument("entities", EntityArgument.entities())
					.fork(root, context -> EntityArgument.getEntities(context, "entities").stream()
						.map(entity -> context.getSource().withEntity(entity).withLevel((ServerLevel) entity.level()).withPosition(entity.position()).withRotation(entity.getRotationVector()))
						.toList())))
		);
	}

	/**
	 * Builds the same subtree for bandits and magic knights; magicKnight only chooses the spawner
	 * inside addCombatant. There are six paths: bare, broom, one word, one word then broom, two
	 * words, and two words then broom. null stands for each word not given. When the first word is
	 * exactly broom, Brigadier picks the literal over the word argument, so broom is never read as
	 * a tier or attribute.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> combatantCommand(String name, boolean magicKnight){
		return Commands.literal(name).executes(context->addCombatant(context.getSource(),null,null,false,magicKnight))
			.then(Commands.literal("broom").executes(context->addCombatant(context.getSource(),null,null,true,magicKnight)))
			.then(Commands.argument("tier_or_attribute",StringArgumentType.word()).suggests((context,builder)->SharedSuggestionProvider.suggest(CloverBanditServerHandler.FIRST_ARGUMENT_IDS,builder))
				.executes(context->addCombatant(context.getSource(),StringArgumentType.getString(context,"tier_or_attribute"),null,false,magicKnight))
				.then(Commands.literal("broom").executes(context->addCombatant(context.getSource(),StringArgumentType.getString(context,"tier_or_attribute"),null,true,magicKnight)))
				.then(Commands.argument("attribute",StringArgumentType.word()).suggests((context,builder)->SharedSuggestionProvider.suggest(CloverBanditServerHandler.ATTRIBUTE_ARGUMENT_IDS,builder))
					.executes(context->addCombatant(context.getSource(),StringArgumentType.getString(context,"tier_or_attribute"),StringArgumentType.getString(context,"attribute"),false,magicKnight))
					.then(Commands.literal("broom").executes(context->addCombatant(context.getSource(),StringArgumentType.getString(context,"tier_or_attribute"),StringArgumentType.getString(context,"attribute"),true,magicKnight)))
				)
			);
	}

	/**
	 * The index from findMagicType is passed on without a range check, so an unknown name reaches
	 * unlockMagic with the miss value, which elsewhere is tested as below 0. This method sends no
	 * message of its own.
	 */
	private static int unlockMagic(CommandSourceStack source, String magicName) throws CommandSyntaxException {
		int magicType = CloverMagicData.findMagicType(magicName);
		CloverMagicServerHandler.unlockMagic(source.getPlayerOrException(), magicType);
		return 1;
	}

	/**
	 * Sends no message of its own; the unlock is done entirely by
	 * CloverMagicServerHandler.unlockAllMagic.
	 */
	private static int unlockAllMagic(CommandSourceStack source) throws CommandSyntaxException {
		CloverMagicServerHandler.unlockAllMagic(source.getPlayerOrException());
		return 1;
	}

	private static int unlockSkill(CommandSourceStack source, String skillName) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		// Lower-cases and removes underscores and spaces, so Mana_Skin becomes manaskin. The
		// normalised key, not the typed name, is checked against SKILL_COMMAND_IDS and sent to
		// unlockSkillForCommand; the messages repeat the typed name.
		String key = skillName.toLowerCase(Locale.ROOT).replace("_", "").replace(" ", "");
		boolean validSkill=false;
		for(String valid:SKILL_COMMAND_IDS)if(valid.equals(key)){validSkill=true;break;}
		if(!validSkill){
			source.sendFailure(Component.literal("Unknown skill " + skillName + "."));
			return 0;
		}
		// A false result is reported as already unlocked; an unknown id was already rejected
		// above.
		if (!CloverProgressionData.unlockSkillForCommand(player, key)) {
			source.sendFailure(Component.literal(skillName + " is already unlocked."));
			return 0;
		}
		CloverProgressionServerHandler.sync(player);
		source.sendSuccess(() -> Component.literal("Unlocked skill: " + skillName), true);
		return 1;
	}


	/**
	 * Resolves the request in a fixed order: the magic type, then the keywords all, all_spells and
	 * all_transformations, then a transformation of this magic, then a spell. The magic check
	 * comes first because every later step needs a valid index.
	 */
	private static int unlockSpell(CommandSourceStack source, String magicName, String specificSpell) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		int magicType = CloverMagicData.findMagicType(magicName);
		if (magicType < 0) {
			source.sendFailure(Component.literal("Unknown magic type " + magicName + "."));
			return 0;
		}
		// Spaces become underscores, so "all spells" typed into the greedy argument becomes
		// all_spells. This also matches the underscore form that spellOrTransformationCommandIds
		// suggests.
		String key = specificSpell.toLowerCase(Locale.ROOT).replace(' ', '_');
		// "all" reports the number of spells and transformations newly unlocked, and still
		// succeeds when both counts are 0.
		if("all".equals(key)){
			int spells=changeAllSpells(player,magicType,true),transformations=changeAllTransformations(player,magicType,true);
			source.sendSuccess(()->Component.literal("Unlocked "+spells+" spells and "+transformations+" transformations."),true);
			return 1;
		}
		if("all_spells".equals(key)){
			int changed=changeAllSpells(player,magicType,true);
			source.sendSuccess(()->Component.literal("Unlocked "+changed+" spells."),true);
			return 1;
		}
		if("all_transformations".equals(key)){
			int changed=changeAllTransformations(player,magicType,true);
			source.sendSuccess(()->Component.literal("Unlocked "+changed+" transformations."),true);
			return 1;
		}
		int transformation=CloverTransformationData.findTransformation(key);
		// A transformation that belongs to a different magic is ignored here and falls through to
		// spell lookup. A name that matches both a spell and a transformation of this magic
		// resolves to the transformation, because this check comes first.
		if(transformation>=0&&CloverTransformationData.requiredMagicType(transformation)==magicType){
			if(!CloverTransformationDiscoveryData.unlockTransformation(player,transformation)){
				source.sendFailure(Component.literal(CloverTransformationData.transformationName(transformation)+" is already unlocked."));
				return 0;
			}
			source.sendSuccess(()->Component.literal("Unlocked transformation: "+CloverTransformationData.transformationName(transformation)),true);
			return 1;
		}
		// findSpell receives the raw specificSpell rather than key, so spell lookup sees the
		// original casing and spaces.
		int spell=CloverMagicData.findSpell(magicType,specificSpell);
		if(spell<0){
			source.sendFailure(Component.literal("Unknown spell " + specificSpell + " for magic type " + magicName + "."));
			return 0;
		}
		// A false result from unlockSpell is reported as already unlocked.
		if(!CloverSpellDiscoveryData.unlockSpell(player,magicType,spell)){
			source.sendFailure(Component.literal(CloverMagicData.spellName(magicType,spell)+" is already unlocked."));
			return 0;
		}
		source.sendSuccess(()->Component.literal("Unlocked "+CloverMagicData.magicName(magicType)+" spell: "+CloverMagicData.spellName(magicType,spell)),true);
		return 1;
	}

	/**
	 * Unlike unlock spell, this is not filtered by magic type. normalizeCommandId makes ALL, All
	 * or all all match the keyword. Index 10 skips the plain unlock and goes to grantDevilArm, so
	 * the Anti-Magic and binding-lock checks apply to it.
	 */
	private static int unlockTransformation(CommandSourceStack source, String name) throws CommandSyntaxException {
		ServerPlayer player=source.getPlayerOrException();
		if("all".equals(normalizeCommandId(name))){
			CloverTransformationDiscoveryData.unlockAllTransformations(player);
			source.sendSuccess(()->Component.literal("Unlocked all transformations."),true);
			return 1;
		}
		int transformation=CloverTransformationData.findTransformation(name);
		if(transformation<0){
			source.sendFailure(Component.literal("Unknown transformation: "+name));
			return 0;
		}
		// The Devil Arm also needs the Liebe bargain flags
		if(transformation==10)return grantDevilArm(source);
		// A false result from unlockTransformation is reported as already unlocked.
		if(!CloverTransformationDiscoveryData.unlockTransformation(player,transformation)){
			source.sendFailure(Component.literal(CloverTransformationData.transformationName(transformation)+" is already unlocked."));
			return 0;
		}
		source.sendSuccess(()->Component.literal("Unlocked transformation: "+CloverTransformationData.transformationName(transformation)),true);
		return 1;
	}

	/**
	 * Mirrors unlockMagic: there is no range check on the index and no message of its own.
	 */
	private static int removeMagic(CommandSourceStack source, String magicName) throws CommandSyntaxException {
		int magicType = CloverMagicData.findMagicType(magicName);
		CloverMagicServerHandler.removeMagic(source.getPlayerOrException(), magicType);
		return 1;
	}

	/**
	 * Sends no message of its own; the removal is done entirely by
	 * CloverMagicServerHandler.removeAllMagic.
	 */
	private static int removeAllMagic(CommandSourceStack source) throws CommandSyntaxException {
		CloverMagicServerHandler.removeAllMagic(source.getPlayerOrException());
		return 1;
	}

	/**
	 * Mirror of unlockSpell, using the same resolution order and key rules but calling the remove
	 * methods. A false result from a remove call is reported as "not unlocked".
	 */
	private static int removeSpell(CommandSourceStack source, String magicName, String specificSpell) throws CommandSyntaxException {
		ServerPlayer player=source.getPlayerOrException();
		int magicType=CloverMagicData.findMagicType(magicName);
		if(magicType<0){
			source.sendFailure(Component.literal("Unknown magic type "+magicName+"."));
			return 0;
		}
		// Same space-to-underscore key as in unlockSpell, so "all transformations" matches the
		// keyword.
		String key=specificSpell.toLowerCase(Locale.ROOT).replace(' ','_');
		if("all".equals(key)){
			int spells=changeAllSpells(player,magicType,false),transformations=changeAllTransformations(player,magicType,false);
			source.sendSuccess(()->Component.literal("Removed "+spells+" spells and "+transformations+" transformations."),true);
			return 1;
		}
		if("all_spells".equals(key)){
			int changed=changeAllSpells(player,magicType,false);
			source.sendSuccess(()->Component.literal("Removed "+changed+" spells."),true);
			return 1;
		}
		if("all_transformations".equals(key)){
			int changed=changeAllTransformations(player,magicType,false);
			source.sendSuccess(()->Component.literal("Removed "+changed+" transformations."),true);
			return 1;
		}
		// As in unlockSpell, a transformation of another magic falls through to spell lookup, and
		// a name shared with a spell resolves to the transformation.
		int transformation=CloverTransformationData.findTransformation(key);
		if(transformation>=0&&CloverTransformationData.requiredMagicType(transformation)==magicType){
			if(!CloverTransformationDiscoveryData.removeTransformation(player,transformation)){
				source.sendFailure(Component.literal(CloverTransformationData.transformationName(transformation)+" is not unlocked."));
				return 0;
			}
			source.sendSuccess(()->Component.literal("Removed transformation: "+CloverTransformationData.transformationName(transformation)),true);
			return 1;
		}
		int spell=CloverMagicData.findSpell(magicType,specificSpell);
		if(spell<0){
			source.sendFailure(Component.literal("Unknown spell "+specificSpell+" for magic type "+magicName+"."));
			return 0;
		}
		if(!CloverSpellDiscoveryData.removeSpell(player,magicType,spell)){
			source.sendFailure(Component.literal(CloverMagicData.spellName(magicType,spell)+" is not unlocked."));
			return 0;
		}
		source.sendSuccess(()->Component.literal("Removed "+CloverMagicData.magicName(magicType)+" spell: "+CloverMagicData.spellName(magicType,spell)),true);
		return 1;
	}

	/**
	 * "all" tries every transformation index across all magics, counts only the ones actually
	 * removed, and syncs magic state once after the loop. This method has no index-10 branch,
	 * unlike unlockTransformation.
	 */
	private static int removeTransformation(CommandSourceStack source,String name)throws CommandSyntaxException{
		ServerPlayer player=source.getPlayerOrException();
		if("all".equals(normalizeCommandId(name))){
			int removed=0;
			for(int i=0;i<CloverTransformationData.transformationCount();i++)if(CloverTransformationDiscoveryData.removeTransformation(player,i))removed++;
			CloverMagicServerHandler.syncState(player);
			// removed is copied into a final local because the lambda below cannot capture a
			// variable that the loop changed.
			int count=removed;
			source.sendSuccess(()->Component.literal("Removed "+count+" transformations."),true);
			return 1;
		}
		int transformation=CloverTransformationData.findTransformation(name);
		if(transformation<0){
			source.sendFailure(Component.literal("Unknown transformation: "+name));
			return 0;
		}
		// A false result from removeTransformation is reported as "not unlocked".
		if(!CloverTransformationDiscoveryData.removeTransformation(player,transformation)){
			source.sendFailure(Component.literal(CloverTransformationData.transformationName(transformation)+" is not unlocked."));
			return 0;
		}
		source.sendSuccess(()->Component.literal("Removed transformation: "+CloverTransformationData.transformationName(transformation)),true);
		return 1;
	}

	/**
	 * Tries every spell index of the magic and counts only the calls that report a change. For
	 * example, with 5 spells of which 2 are already unlocked, unlocking returns 3, and removing
	 * afterwards returns 5.
	 */
	private static int changeAllSpells(ServerPlayer player,int magicType,boolean unlock){
		int changed=0;
		for(int spell=0;spell<CloverMagicData.spellCount(magicType);spell++)if(unlock?CloverSpellDiscoveryData.unlockSpell(player,magicType,spell):CloverSpellDiscoveryData.removeSpell(player,magicType,spell))changed++;
		return changed;
	}

	/**
	 * Like changeAllSpells, but it walks every transformation and acts only on those whose
	 * required magic type equals magicType; the others are neither changed nor counted.
	 */
	private static int changeAllTransformations(ServerPlayer player,int magicType,boolean unlock){
		int changed=0;
		for(int transformation=0;transformation<CloverTransformationData.transformationCount();transformation++)
			if(CloverTransformationData.requiredMagicType(transformation)==magicType&&(unlock?CloverTransformationDiscoveryData.unlockTransformation(player,transformation):CloverTransformationDiscoveryData.removeTransformation(player,transformation)))changed++;
		return changed;
	}

	/**
	 * Builds the specificspell suggestions in order: this magic's spell ids, then all and
	 * all_spells, then all_transformations and matching transformation names if the magic has any
	 * available. Names are lower-cased with spaces turned to underscores, so a name "A B" is
	 * suggested as a_b, the form unlockSpell builds into its key. Suggestion providers call it
	 * with the magictype typed so far.
	 */
	private static List<String> spellOrTransformationCommandIds(int magicType){
		List<String> ids=new ArrayList<>();Collections.addAll(ids,CloverMagicData.spellCommandIds(magicType));ids.add("all");ids.add("all_spells");
		if(CloverTransformationData.availableCountForMagic(magicType)>0){
			ids.add("all_transformations");
			for(int i=0;i<CloverTransformationData.transformationCount();i++)if(CloverTransformationData.requiredMagicType(i)==magicType)
				ids.add(CloverTransformationData.transformationName(i).toLowerCase(Locale.ROOT).replace(' ','_'));
		}
		return ids;
	}

	private static int resetMana(CommandSourceStack source) throws CommandSyntaxException {
		CloverMagicServerHandler.resetMana(source.getPlayerOrException());
		return 1;
	}

	private static int resetCooldown(CommandSourceStack source) throws CommandSyntaxException {
		CloverMagicServerHandler.resetSpellCooldowns(source.getPlayerOrException());
		return 1;
	}

	/**
	 * Clears the cooldown for every item in the item registry, which covers items from any mod
	 * without tracking which ones are cooling down. Items without a cooldown are unaffected.
	 */
	private static int resetItemCooldown(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player=source.getPlayerOrException();
		for(Item item:BuiltInRegistries.ITEM)player.getCooldowns().removeCooldown(item);
		source.sendSuccess(()->Component.literal("All item cooldowns reset."),false);
		return 1;
	}

	/**
	 * Runs the three resets in order with the same source, so any message each one sends comes
	 * before the summary line. Their return values are ignored and this method returns 1. A source
	 * without a player throws at the first call.
	 */
	private static int resetAll(CommandSourceStack source) throws CommandSyntaxException {
		resetMana(source);resetCooldown(source);resetItemCooldown(source);
		source.sendSuccess(()->Component.literal("Mana and every cooldown reset."),false);
		return 1;
	}

	/**
	 * Places a trap spell one block in front of the player's eyes, facing where the player looks,
	 * with the player as owner.
	 */
	private static int addTrap(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player=source.getPlayerOrException();
		Vec3 facing=player.getLookAngle();
		// A look vector of near-zero length cannot be normalised, so +Z is used instead. The
		// threshold 1.0E-6 is compared with the squared length.
		if(facing.lengthSqr()<1.0E-6D)facing=new Vec3(0.0D,0.0D,1.0D);
		facing=facing.normalize();
		// Adding the unit facing vector to the eye position puts the point exactly one block
		// ahead, for example eyes at y=65.62 looking straight down give y=64.62.
		Vec3 position=player.getEyePosition().add(facing);
		Entity entity=IxnetixModEntities.TRAP_SPELL.get().spawn(player.serverLevel(),BlockPos.containing(position),MobSpawnType.MOB_SUMMONED);
		// spawn may return null; the instanceof test rejects both null and an entity of another
		// class in one check.
		if(!(entity instanceof TrapSpellEntity trap)){
			source.sendFailure(Component.literal("Could not place the trap."));
			return 0;
		}
		// spawn positions the entity from a block position, so setPos restores the exact point
		// computed above. Facing and owner are set after spawning, on the live entity.
		trap.setPos(position.x,position.y,position.z);
		trap.setFacing(facing);
		trap.setOwner(player);
		source.sendSuccess(()->Component.literal("Trap placed one block forward."),false);
		return 1;
	}

	/**
	 * null tierOrAttribute or attribute means that word was not typed. forceMagicBroom is true
	 * only on the paths ending in the broom literal.
	 */
	private static int addCombatant(CommandSourceStack source,String tierOrAttribute,String attribute,boolean forceMagicBroom,boolean magicKnight)throws CommandSyntaxException{
		return magicKnight?CloverBanditServerHandler.spawnCommandMagicKnight(source,tierOrAttribute,attribute,forceMagicBroom):
			CloverBanditServerHandler.spawnCommandBandit(source,tierOrAttribute,attribute,forceMagicBroom);
	}

	/**
	 * The argument allows 0..6, the widest range. setSkillLevelForCommand applies the per-skill
	 * limits named in the failure text, so Ki rejects 6 and other skills reject anything above 1.
	 * The id is passed on without the normalisation unlockSkill uses.
	 */
	private static int setSkillLevel(CommandSourceStack source, String skillName, int level) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		if (!CloverProgressionData.setSkillLevelForCommand(player, skillName, level)) {
			source.sendFailure(Component.literal("Invalid skill level. Branch skills: 0-6; Ki: 0-5; other skills: 0-1."));
			return 0;
		}
		// Level 0 also clears the skill's active cooldown state, as removeSkill does.
		if(level==0)CloverSkillCooldownServerHandler.deactivateRemovedSkill(player,skillName);
		CloverProgressionServerHandler.sync(player);
		source.sendSuccess(() -> Component.literal(skillName + " set to level " + level), false);
		return 1;
	}

	private static int setSquad(CommandSourceStack source,String rawName)throws CommandSyntaxException{
		ServerPlayer p=source.getPlayerOrException();
		// Removes quotes, turns underscores into spaces and trims, so "\"some_squad\"" becomes
		// some squad. Canonical names are then matched case-insensitively.
		String name=rawName.replace("\"","").replace("_"," ").trim();
		// A canonical match is assigned by its index and never falls through to the custom path,
		// even when assignCanonicalSquad fails.
		for(int i=0;i<CloverSquadData.CANONICAL_SQUADS.length;i++)if(CloverSquadData.CANONICAL_SQUADS[i].equalsIgnoreCase(name)){
			if(!CloverSquadData.get(p.server).assignCanonicalSquad(p,i)){source.sendFailure(Component.literal("Transfer your captain role or disband your current squad first."));return 0;}
			// Every online player is synced, not only p, so all clients receive the changed
			// membership. The success paths send no message.
			for(ServerPlayer player:p.server.getPlayerList().getPlayers())CloverSquadServerHandler.sync(player);
			return 1;
		}
		// Any name that matches no canonical squad goes to assignCustomSquad; a false result there
		// shares the failure message for unknown names and captains.
		if(CloverSquadData.get(p.server).assignCustomSquad(p,name)){for(ServerPlayer player:p.server.getPlayerList().getPlayers())CloverSquadServerHandler.sync(player);return 1;}
		source.sendFailure(Component.literal("Unknown squad, or you must transfer your captain role before leaving."));return 0;
	}

	/**
	 * Undoes the Yuno presets: removes three magic types by id, clears four Yuno keys from
	 * persistent data, releases a Sylph bond, and turns off the four-leaf and two-grimoire flags.
	 * Other magic and skills are kept.
	 */
	private static int clearYuno(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer p=source.getPlayerOrException();
		for(String id:new String[]{"wind_yuno","spirit_wind","star"}) CloverMagicServerHandler.removeMagic(p,CloverMagicData.findMagicType(id));
		p.getPersistentData().remove("ixnetix_yuno_start");
		p.getPersistentData().remove("ixnetix_yuno_star_awakened");
		p.getPersistentData().remove("ixnetix_yuno_preset");
		p.getPersistentData().remove("ixnetix_yuno_awakening_ticks");
		// Only a Sylph bond is released; a bond with any other spirit stays.
		CloverSpiritData bonds=CloverSpiritData.get(p.server);if(bonds.spirit(p.getUUID())==CloverSpiritData.Spirit.SYLPH)bonds.release(p.getUUID());
		CloverGrimoireSlotHandler.setFourLeaf(p,false);CloverGrimoireSlotHandler.setTwoGrimoires(p,false);
		// The four syncs run after every change so the client receives the cleared state in one
		// pass.
		CloverSpiritServerHandler.sync(p);CloverMagicServerHandler.syncState(p);CloverProgressionServerHandler.sync(p);CloverTransformationServerHandler.syncTransformationState(p);
		source.sendSuccess(()->Component.literal("Yuno's magic, Sylph bond and special grimoire flags removed. Other magic and skill progression retained."),false);
		return 1;
	}

	/**
	 * Resets the player to a minimal Yuno start. It calls clearYuno first, which sends its own
	 * success line, so two messages appear. Then it removes all magic, sets race 0 and royal
	 * status, and unlocks Wind only. Star is left to be awakened later, as the message says.
	 */
	private static int startYuno(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer p=source.getPlayerOrException();
		clearYuno(source);
		CloverMagicServerHandler.removeAllMagic(p);
		CloverMagicServerHandler.setRace(p,0);
		CloverMagicServerHandler.setStatus(p,CloverRaceData.findHumanClass("royal"));
		int wind=CloverMagicData.findMagicType("wind_yuno");
		CloverMagicServerHandler.unlockMagic(p,wind);
		p.getPersistentData().putInt("ixnetix_active_magic_type",wind);
		p.getPersistentData().putBoolean("ixnetix_origin_confirmed",true);
		p.getPersistentData().putBoolean("ixnetix_yuno_start",true);
		p.getPersistentData().remove("ixnetix_yuno_star_awakened");
		// Spell-mask keys are the prefix with the magic index appended. Wind's mask is set to 1,
		// leaving only the lowest bit set; star and spirit_wind are set to 0.
		p.getPersistentData().putInt("ixnetix_discovered_spell_mask_"+wind,1);
		for(String id:new String[]{"star","spirit_wind"})p.getPersistentData().putInt("ixnetix_discovered_spell_mask_"+CloverMagicData.findMagicType(id),0);
		// These skill ids use the compact form without underscores. Each is set to level 0 and its
		// cooldown state cleared, and the results are not checked.
		for(String skill:new String[]{"manaskin","manazone","manasense","manamethod"}){CloverProgressionData.setSkillLevelForCommand(p,skill,0);CloverSkillCooldownServerHandler.deactivateRemovedSkill(p,skill);}
		// Both grimoire writes happen only if the player already holds a grimoire, so without one
		// neither the slot magic nor the four-leaf flag is set here.
		if(CloverGrimoireSlotHandler.hasGrimoire(p)) p.getPersistentData().putInt("ixnetix_grimoire_slot_magic",wind);
		if(CloverGrimoireSlotHandler.hasGrimoire(p)) CloverGrimoireSlotHandler.setFourLeaf(p,true);
		// Starts the grimoire tower mission after the rest of the start state is written; the
		// syncs follow.
		CloverGrimoireTowerMissionServerHandler.startAfterAwakening(p);
		CloverMagicServerHandler.syncState(p);CloverProgressionServerHandler.sync(p);
		source.sendSuccess(()->Component.literal("Yuno start: royal human and Wind. Your Wind grimoire will have four leaves. Visit a new Spade grimoire tower after obtaining it to awaken Star Magic."),false);
		return 1;
	}

	/**
	 * Additive preset: it keeps the player's other magic, unlike startYuno. It sets
	 * ixnetix_yuno_preset and clears ixnetix_yuno_start, so only one of the two preset markers
	 * remains.
	 */
	private static int setYuno(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer p=source.getPlayerOrException();
		p.getPersistentData().putBoolean("ixnetix_yuno_preset",true);
		p.getPersistentData().remove("ixnetix_yuno_start");
		CloverMagicServerHandler.setRace(p,0);CloverMagicServerHandler.setStatus(p,CloverRaceData.findHumanClass("royal"));
		// For each of the three magics, unlocks the magic and then every spell index from 0 to
		// spellCount-1. The per-spell results are ignored, so spells already known cause no
		// failure.
		for(String id:new String[]{"wind_yuno","spirit_wind","star"}){int m=CloverMagicData.findMagicType(id);CloverMagicServerHandler.unlockMagic(p,m);for(int s=0;s<CloverMagicData.spellCount(m);s++)CloverSpellDiscoveryData.unlockSpell(p,m,s);}
		int wind=CloverMagicData.findMagicType("wind_yuno");p.getPersistentData().putInt("ixnetix_active_magic_type",wind);
		p.getPersistentData().putBoolean("ixnetix_origin_confirmed",true);
		// Grants a Wind grimoire and then enables both the four-leaf and the two-grimoire flags;
		// the grimoire is granted before the flags are set.
		CloverGrimoireSlotHandler.grantGrimoire(p,wind);CloverGrimoireSlotHandler.setFourLeaf(p,true);CloverGrimoireSlotHandler.setTwoGrimoires(p,true);
		CloverSpiritData.get(p.server).forceYunoBond(p.getUUID());
		// These skill names contain underscores; unlockSkillForCommand's results are ignored, so
		// skills already unlocked are skipped silently.
		for(String skill:new String[]{"mana_skin","mana_zone","mana_sense","mana_method"})CloverProgressionData.unlockSkillForCommand(p,skill);
		CloverSpiritServerHandler.sync(p);CloverMagicServerHandler.syncState(p);CloverProgressionServerHandler.sync(p);CloverTransformationServerHandler.syncTransformationState(p);
		source.sendSuccess(()->Component.literal("Yuno preset: royal human, Wind, Spirit Wind, Star, all their spells, Sylph, Saint Stage, Spirit Dive, four-leaf and two grimoires. Existing other magic retained."),false);
		return 1;
	}

	/**
	 * The race index from findRace is passed on without validation, and this method sends no
	 * message of its own.
	 */
	private static int setRace(CommandSourceStack source, String raceName) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		int raceType = CloverRaceData.findRace(raceName);
		CloverMagicServerHandler.setRace(player, raceType);
		return 1;
	}

	private static int setStatus(CommandSourceStack source, String statusName) throws CommandSyntaxException {
		// Validates the class index with isValidHumanClass before anything is written; the failure
		// message lists the accepted names.
		int status = CloverRaceData.findHumanClass(statusName);
		if (!CloverRaceData.isValidHumanClass(status)) {
			source.sendFailure(Component.literal("Unknown status: " + statusName + ". Try: " + CloverRaceData.acceptedHumanClasses()));
			return 0;
		}
		// The command result follows setStatus: 1 when it returns true, otherwise 0.
		return CloverMagicServerHandler.setStatus(source.getPlayerOrException(), status) ? 1 : 0;
	}

	/**
	 * A null magic means the equipped grimoire, which the message names as "Equipped grimoire".
	 */
	private static int setGrimoireFourLeaf(CommandSourceStack source, boolean enabled) throws CommandSyntaxException { return setGrimoireFourLeaf(source,enabled,null); }
	private static int setGrimoireFourLeaf(CommandSourceStack source, boolean enabled,String magic) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		// With a magic name, the index from findMagicType picks which owned grimoire to change; a
		// false result covers both a missing grimoire and one that cannot be four-leaf.
		boolean updated=magic==null?CloverGrimoireSlotHandler.setFourLeaf(player,enabled):CloverGrimoireSlotHandler.setFourLeaf(player,CloverMagicData.findMagicType(magic),enabled);
		if(!updated) {
			source.sendFailure(Component.literal("No matching owned grimoire, or that grimoire cannot be four-leaf."));
			return 0;
		}
		source.sendSuccess(() -> Component.literal((magic==null?"Equipped grimoire":magic)+" four-leaf: " + enabled), true);
		return 1;
	}

	private static int setTwoGrimoires(CommandSourceStack source,boolean enabled) throws CommandSyntaxException{
		ServerPlayer player=source.getPlayerOrException();
		// There is no precondition; the flag is set and success is reported whatever the prior
		// value.
		CloverGrimoireSlotHandler.setTwoGrimoires(player,enabled);
		source.sendSuccess(()->Component.literal("Two-grimoire HUD: "+enabled),true);
		return 1;
	}

	/**
	 * label only names the literal. The bare form and center both teleport to yultimvolcanotrial;
	 * outside uses its own key.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> volcanoTeleport(String label){
		return Commands.literal(label)
			.executes(context->CloverExploration.teleport(context.getSource(),"yultimvolcanotrial"))
			.then(Commands.literal("center").executes(context->CloverExploration.teleport(context.getSource(),"yultimvolcanotrial")))
			.then(Commands.literal("outside").executes(context->CloverExploration.teleport(context.getSource(),"yultimvolcanotrial_outside")));
	}

	private static int setGrimoireScale(CommandSourceStack source, float x, float y, float z) throws CommandSyntaxException {
		// The argument bounds already limit each axis to 0.75..1.25. setScale returning false is
		// reported as no grimoire.
		if (!CloverGrimoireSlotHandler.setScale(source.getPlayerOrException(), x, y, z)) {
			source.sendFailure(Component.literal("You do not have a grimoire to scale."));
			return 0;
		}
		// The message shows each value after GrimoireItem.clampScale, which is the scale reported
		// back to the user.
		source.sendSuccess(() -> Component.literal("Grimoire scale: " + GrimoireItem.clampScale(x) + " " + GrimoireItem.clampScale(y) + " " + GrimoireItem.clampScale(z)), true);
		return 1;
	}

	/**
	 * Sets an upgradeable stat on a player or max mana on a mob. With no explicit target,
	 * targetEntity falls back to the source's entity, which under the target branch is the forked
	 * entity.
	 */
	private static int setStat(CommandSourceStack source, String statName, double value, Entity target) throws CommandSyntaxException {
		Entity entity = targetEntity(source, target);
		// Mobs are handled first and support only max mana (see setMobStat).
		if (entity instanceof Mob mob) {
			return setMobStat(source, mob, statName, value);
		}
		if (entity instanceof ServerPlayer player) {
			if ("all".equalsIgnoreCase(statName)) {
				for (int i = 0; i < CloverProgressionData.statCount(); i++) {
					// commandIntValue rounds and clamps the double, so 12.5 is stored as 13.
					CloverProgressionData.setStatValue(player, i, commandIntValue(value));
				}
				CloverProgressionServerHandler.sync(player);
				CloverMagicServerHandler.syncMana(player);
				// The message shows at most 100, as Math.min(100, ...) followed by "/100",
				// whatever was requested.
				source.sendSuccess(() -> Component.literal("All upgradeable stats for " + player.getGameProfile().getName() + " set to " + Math.min(100, commandIntValue(value)) + "/100"), true);
				return 1;
			}
			int index = CloverProgressionData.findStat(statName);
			if (index >= 0) {
				CloverProgressionData.setStatValue(player, index, commandIntValue(value));
				CloverProgressionServerHandler.sync(player);
				CloverMagicServerHandler.syncMana(player);
				// The value is read back after the set, so the message shows what was actually
				// stored rather than the request.
				int newValue = CloverProgressionData.statValue(player, index);
				source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " " + CloverProgressionData.statName(index) + ": " + newValue + " (" + CloverProgressionData.statEffectText(index, newValue) + ")"), true);
				return 1;
			}
			source.sendFailure(Component.literal("Unknown stat: " + statName));
			return 0;
		}
		// An entity that is neither a mob nor a player fails here; the exception for a source with
		// no entity comes earlier, from targetEntity.
		source.sendFailure(Component.literal("Stats can only be set on players or mobs."));
		return 0;
	}

	/**
	 * Player only; it does not go through targetEntity. The double is rounded and clamped once by
	 * commandIntValue before any write.
	 */
	private static int setBaseStat(CommandSourceStack source,String rawName,double value)throws CommandSyntaxException{
		ServerPlayer player=source.getPlayerOrException();int amount=commandIntValue(value);
		// "all" writes every stat and ignores each setter's return value.
		if("all".equalsIgnoreCase(rawName))for(int i=0;i<CloverProgressionData.statCount();i++)CloverProgressionData.setBaseStatValue(player,i,amount);
		else{int stat=CloverProgressionData.findStat(rawName);if(stat<0||!CloverProgressionData.setBaseStatValue(player,stat,amount)){source.sendFailure(Component.literal("Unknown base stat: "+rawName));return 0;}}
		CloverProgressionServerHandler.sync(player);CloverMagicServerHandler.syncMana(player);
		source.sendSuccess(()->Component.literal("Base "+rawName+" for "+player.getGameProfile().getName()+" set to "+amount),true);return 1;
	}

	/**
	 * CloverStatOverrides.set decides what counts as a valid modifier name; a false result is
	 * treated as unknown.
	 */
	private static int setModifier(CommandSourceStack source,String rawName,double value)throws CommandSyntaxException{
		ServerPlayer player=source.getPlayerOrException();
		if(!CloverStatOverrides.set(player,rawName,value)){source.sendFailure(Component.literal("Unknown modifier: "+rawName));return 0;}
		CloverProgressionServerHandler.sync(player);CloverMagicServerHandler.syncMana(player);
		// The reply recomputes the effective value through derivedStatLine, so it shows the result
		// after the override.
		source.sendSuccess(()->Component.literal(player.getGameProfile().getName()+" "+derivedStatLine(player,rawName)),true);
		return 1;
	}

	/**
	 * Reads a stat from a player or max mana from a mob, with the same target fallback as setStat.
	 */
	private static int getStat(CommandSourceStack source, String statName, Entity target) throws CommandSyntaxException {
		Entity entity = targetEntity(source, target);
		if (entity instanceof Mob mob) {
			return getMobStat(source, mob, statName);
		}
		if (entity instanceof ServerPlayer player) {
			// "all" sends two lines: the raw stat values, then the computed multipliers.
			if ("all".equalsIgnoreCase(statName)) {
				StringBuilder stats = new StringBuilder("Stats for ").append(player.getGameProfile().getName()).append(":");
				for (int i = 0; i < CloverProgressionData.statCount(); i++) {
					if (i > 0) {
						stats.append(",");
					}
					stats.append(" ").append(CloverProgressionData.statName(i)).append("=").append(CloverProgressionData.statValue(player, i));
				}
				source.sendSuccess(() -> Component.literal(stats.toString()), false);
				source.sendSuccess(() -> Component.literal(computedStatsLine(player)), false);
				return 1;
			}
			int index = CloverProgressionData.findStat(statName);
			if (index >= 0) {
				int value = CloverProgressionData.statValue(player, index);
				source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " " + CloverProgressionData.statName(index) + ": " + value + " (" + CloverProgressionData.statEffectText(index, value) + ")"), false);
				return 1;
			}
			source.sendFailure(Component.literal("Unknown stat: " + statName));
			return 0;
		}
		source.sendFailure(Component.literal("Stats can only be read from players or mobs."));
		return 0;
	}

	/**
	 * "all" labels each value with statId, while a single read uses statName.
	 */
	private static int getBaseStat(CommandSourceStack source,String rawName)throws CommandSyntaxException{
		ServerPlayer player=source.getPlayerOrException();
		if("all".equalsIgnoreCase(rawName)){
			StringBuilder stats=new StringBuilder("Base stats for ").append(player.getGameProfile().getName()).append(":");
			for(int i=0;i<CloverProgressionData.statCount();i++)stats.append(" ").append(CloverProgressionData.statId(i)).append("=").append(CloverProgressionData.baseStatValue(player,i));
			source.sendSuccess(()->Component.literal(stats.toString()),false);return 1;
		}
		int stat=CloverProgressionData.findStat(rawName);
		if(stat<0){source.sendFailure(Component.literal("Unknown base stat: "+rawName));return 0;}
		source.sendSuccess(()->Component.literal(player.getGameProfile().getName()+" base "+CloverProgressionData.statName(stat)+": "+CloverProgressionData.baseStatValue(player,stat)),false);return 1;
	}
	/**
	 * derivedStatLine returns null both for an unknown name and for a known id it has no case for;
	 * both are reported as unknown.
	 */
	private static int getModifier(CommandSourceStack source,String rawName)throws CommandSyntaxException{
		ServerPlayer player=source.getPlayerOrException();String line=derivedStatLine(player,rawName);
		if(line==null){source.sendFailure(Component.literal("Unknown modifier: "+rawName));return 0;}
		source.sendSuccess(()->Component.literal(player.getGameProfile().getName()+" "+line),false);return 1;
	}
	/**
	 * Sends the progression, mana, magic, transformation and squad lines in that order, then the
	 * computed stats. Origin and grimoire are not included. The player is fetched first so the
	 * last line can use it.
	 */
	private static int getAll(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		getProgression(source);
		getMana(source);
		getMagic(source);
		getTransformations(source);
		getSquad(source);
		source.sendSuccess(() -> Component.literal(computedStatsLine(player)), false);
		return 1;
	}

	/**
	 * Shows current mana next to the maximum from CloverProgressionData.maxMana.
	 */
	private static int getMana(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " Mana: " + CloverMagicServerHandler.getCurrentMana(player) + "/" + CloverProgressionData.maxMana(player)), false);
		return 1;
	}

	/**
	 * The unlocked mask is a long, tested by index through isUnlocked. Names are joined with ", ".
	 * An empty list shows None, and an active index below 0 also shows None.
	 */
	private static int getMagic(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		int active = CloverMagicServerHandler.getActiveMagicType(player);
		long mask = CloverMagicServerHandler.getUnlockedMagicMask(player);
		StringBuilder unlocked = new StringBuilder();
		for (int i = 0; i < CloverMagicData.magicTypeCount(); i++) {
			if (CloverMagicData.isUnlocked(mask, i)) {
				if (!unlocked.isEmpty()) {
					unlocked.append(", ");
				}
				unlocked.append(CloverMagicData.magicName(i));
			}
		}
		source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " Magic: active=" + (active < 0 ? "None" : CloverMagicData.magicName(active)) + "; unlocked=" + (unlocked.isEmpty() ? "None" : unlocked)), false);
		return 1;
	}

	/**
	 * The discovered-transformation mask is an int tested by index through isUnlocked, with the
	 * same join and None rules as getMagic.
	 */
	private static int getTransformations(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		int mask = CloverTransformationDiscoveryData.discoveredMask(player);
		StringBuilder unlocked = new StringBuilder();
		for (int i = 0; i < CloverTransformationData.transformationCount(); i++) {
			if (CloverTransformationData.isUnlocked(mask, i)) {
				if (!unlocked.isEmpty()) {
					unlocked.append(", ");
				}
				unlocked.append(CloverTransformationData.transformationName(i));
			}
		}
		source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " Transformations: " + (unlocked.isEmpty() ? "None" : unlocked)), false);
		return 1;
	}

	/**
	 * Everything is read inside the lambda, so the values are taken when the message is built.
	 */
	private static int getProgression(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " Progression: level=" + CloverProgressionData.level(player) + ", XP=" + CloverProgressionData.xp(player) + ", Yul=" + CloverProgressionData.yul(player) + ", Reputation=" + CloverProgressionData.reputation(player) + ", Merit=" + CloverProgressionData.merit(player) + ", Rank=" + CloverProgressionData.magicKnightRankName(player)), false);
		return 1;
	}

	private static int getOrigin(CommandSourceStack source) throws CommandSyntaxException{
		ServerPlayer player=source.getPlayerOrException();
		int race=CloverProgressionData.race(player);
		// Race 0 is human; other races carry a hybrid human class
		int status=race==0?CloverProgressionData.humanClass(player):CloverProgressionData.hybridHumanClass(player);
		// A class index that isValidHumanClass rejects is shown as None.
		String statusName=CloverRaceData.isValidHumanClass(status)?CloverRaceData.humanClassName(status):"None";
		source.sendSuccess(()->Component.literal(player.getGameProfile().getName()+" Origin: "+CloverRaceData.raceName(race)+", Status="+statusName),false);
		return 1;
	}

	private static int getGrimoire(CommandSourceStack source) throws CommandSyntaxException{
		ServerPlayer player=source.getPlayerOrException();
		source.sendSuccess(()->Component.literal(player.getGameProfile().getName()+" Grimoire: "+(CloverGrimoireSlotHandler.hasGrimoire(player)?"held":"not held")+", Four-leaf="+CloverGrimoireSlotHandler.hasFourLeafGrimoire(player)),false);
		return 1;
	}

	private static int getSquad(CommandSourceStack source)throws CommandSyntaxException{
		// snapshotFor gives one consistent view of membership, role and stars.
		ServerPlayer p=source.getPlayerOrException();var s=CloverSquadData.get(p.server).snapshotFor(p);
		// Outside a squad only the name and None are shown; the role and star fields are read only
		// when inSquad is true.
		String line=s.inSquad()?p.getGameProfile().getName()+" Squad: "+s.squadName()+" ("+CloverSquadData.roleName(s.role())+"), Stars="+s.personalStars()+", Squad Stars="+s.squadStars():p.getGameProfile().getName()+" Squad: None";
		source.sendSuccess(()->Component.literal(line),false);return 1;
	}

	/**
	 * The pool name is passed on unchecked here; the argument limits amount to 0 or more. There is
	 * no message of its own.
	 */
	private static int setPoints(CommandSourceStack source, String poolName, int value) throws CommandSyntaxException {
		CloverProgressionServerHandler.setPointPool(source.getPlayerOrException(), poolName, value);
		return 1;
	}

	/**
	 * level arrives as 1..100 from its argument and is passed on with no message of its own.
	 */
	private static int setLevel(CommandSourceStack source, int value) throws CommandSyntaxException {
		CloverProgressionServerHandler.setLevel(source.getPlayerOrException(), value);
		return 1;
	}

	/**
	 * xp is 0 or more from its argument; the write and any reply are left to setXp.
	 */
	private static int setXp(CommandSourceStack source, int value) throws CommandSyntaxException {
		CloverProgressionServerHandler.setXp(source.getPlayerOrException(), value);
		return 1;
	}

	/**
	 * Yul is 0 or more from its argument; no message is sent here.
	 */
	private static int setYul(CommandSourceStack source, int value) throws CommandSyntaxException {
		CloverProgressionServerHandler.setYul(source.getPlayerOrException(), value);
		return 1;
	}

	/**
	 * Reputation is 0 or more from its argument; no message is sent here.
	 */
	private static int setReputation(CommandSourceStack source, int value) throws CommandSyntaxException {
		CloverProgressionServerHandler.setReputation(source.getPlayerOrException(), value);
		return 1;
	}

	/**
	 * Merit is 0 or more from its argument; setRank also writes merit through the same setter.
	 */
	private static int setMerit(CommandSourceStack source, int value) throws CommandSyntaxException {
		CloverProgressionServerHandler.setMerit(source.getPlayerOrException(), value);
		return 1;
	}

	/**
	 * A rank is set by writing merit equal to that rank's threshold, not by storing the rank
	 * itself. If the threshold were 500, merit becomes exactly 500, and the reported rank follows
	 * from that merit.
	 */
	private static int setRank(CommandSourceStack source, String rankName) throws CommandSyntaxException {
		int rankIndex = CloverProgressionData.findMagicKnightRank(rankName);
		if (rankIndex < 0) {
			source.sendFailure(Component.literal("Unknown Magic Knight rank: " + rankName));
			return 0;
		}
		int merit = CloverProgressionData.magicKnightRankMeritThreshold(rankIndex);
		CloverProgressionServerHandler.setMerit(source.getPlayerOrException(), merit);
		source.sendSuccess(() -> Component.literal("Rank: " + CloverProgressionData.magicKnightRankNameByIndex(rankIndex) + " (" + merit + " Merit)"), true);
		return 1;
	}

	/**
	 * devmode lives in the player's attached variables; markSyncDirty flags them for syncing to
	 * the client.
	 */
	private static int setDevMode(CommandSourceStack source, boolean enabled) throws CommandSyntaxException {
		var data = source.getPlayerOrException().getData(IxnetixModVariables.PLAYER_VARIABLES);
		data.devmode = enabled;
		data.markSyncDirty();
		source.sendSuccess(() -> Component.literal("Dev mode: " + enabled), true);
		return 1;
	}

	/**
	 * A null colorName means no color was typed, which the message describes as the player's magic
	 * color. A false result from startDebug is reported as an unknown color.
	 */
	private static int debugManaPressure(CommandSourceStack source, int percent, String colorName) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		if (!CloverManaPressureServerHandler.startDebug(player, percent, colorName)) {
			source.sendFailure(Component.literal("Unknown Mana Pressure color: " + colorName + ". Use a Minecraft color name or 0xRRGGBB."));
			return 0;
		}
		String color = colorName == null ? "your magic color" : colorName;
		source.sendSuccess(() -> Component.literal("Debug Mana Pressure: " + percent + "% using " + color + " for 15 seconds."), true);
		return 1;
	}

	/**
	 * Runs only through a node that also requires a non-production environment. No message is
	 * sent.
	 */
	private static int open3DAnimator(CommandSourceStack source) throws CommandSyntaxException {
		CloverAnimatorServerHandler.openAnimator(source.getPlayerOrException());
		return 1;
	}


	/**
	 * Without a target, the source's own player is used.
	 */
	private static int startGrimoireAwakening(CommandSourceStack source)throws CommandSyntaxException{
		return startGrimoireAwakening(source,source.getPlayerOrException());
	}
	/**
	 * Takes the player explicitly, so the target argument works from a console with no player of
	 * its own.
	 */
	private static int startGrimoireAwakening(CommandSourceStack source,ServerPlayer player){
		CloverMagicServerHandler.debugStartOriginRoll(player);
		source.sendSuccess(()->Component.literal("Started Grimoire Awakening."),true);
		return 1;
	}

	/**
	 * The greedy animation name is passed on as typed; playAnimation handles unknown names.
	 */
	private static int play3DAnimation(CommandSourceStack source, String animationName) throws CommandSyntaxException {
		CloverAnimatorServerHandler.playAnimation(source.getPlayerOrException(), animationName);
		return 1;
	}

	/**
	 * Works on the server rather than a player, so it runs from any source.
	 */
	private static int startStarFestival(CommandSourceStack source) {
		CloverSquadServerHandler.startStarFestival(source.getServer());
		source.sendSuccess(() -> Component.literal("Started the Star Awards Festival."), true);
		return 1;
	}

	/**
	 * Seconds are converted to ticks at 20 per second, so 30 becomes 600.
	 */
	private static int setStarFestivalTime(CommandSourceStack source, int seconds) {
		CloverSquadServerHandler.setStarFestivalTime(source.getServer(), seconds * 20);
		source.sendSuccess(() -> Component.literal("Star Awards Festival starts in " + seconds + " seconds."), true);
		return 1;
	}

	/**
	 * Server-wide; it needs no player.
	 */
	private static int endBlackMarket(CommandSourceStack source){
		CloverBlackMarketServerHandler.endNow(source.getServer());
		source.sendSuccess(()->Component.literal("Ended the Black Market auctions."),true);return 1;
	}

	/**
	 * Seconds become ticks at 20 per second, so 90 becomes 1800.
	 */
	private static int setBlackMarketTime(CommandSourceStack source,int seconds){
		CloverBlackMarketServerHandler.setTime(source.getServer(),seconds*20);
		source.sendSuccess(()->Component.literal("Black Market auctions end in "+seconds+" seconds."),true);return 1;
	}

	/**
	 * The returned count is the number of registered candidates whose timer changed; seconds
	 * arrive as 1..1800.
	 */
	private static int setEntranceExamTimer(CommandSourceStack source, int seconds) {
		int updated = CloverEntranceExamServerHandler.debugSetTimer(source.getServer(), seconds);
		source.sendSuccess(() -> Component.literal("Entrance Exam starts in " + seconds + " seconds. Updated " + updated + " registered candidate(s)."), true);
		return 1;
	}

	/**
	 * Also reached from the start literal, so start and timer end behave the same way.
	 */
	private static int endEntranceExamTimer(CommandSourceStack source) {
		int started = CloverEntranceExamServerHandler.debugEndTimer(source.getServer());
		source.sendSuccess(() -> Component.literal("Entrance Exam timer ended. Starting " + started + " registered candidate(s)."), true);
		return 1;
	}

	/**
	 * Returns how many registrations or runs were cancelled, and reports that count even when it
	 * is 0.
	 */
	private static int cancelEntranceExam(CommandSourceStack source) {
		int cancelled = CloverEntranceExamServerHandler.debugCancel(source.getServer());
		source.sendSuccess(() -> Component.literal("Cancelled " + cancelled + " Entrance Exam registration(s) or run(s)."), true);
		return 1;
	}

	/**
	 * Resets only the source's player; a false result means there was no exam state to reset.
	 */
	private static int resetEntranceExam(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		if (!CloverEntranceExamServerHandler.debugReset(player)) {
			source.sendFailure(Component.literal(player.getGameProfile().getName() + " has no active Entrance Exam state."));
			return 0;
		}
		source.sendSuccess(() -> Component.literal("Entrance Exam reset for " + player.getGameProfile().getName() + "."), true);
		return 1;
	}

	/**
	 * Builds one line of effective values. Several are found by passing a fixed base through the
	 * player's formula and dividing by it. Mana cost uses 5, so a cost of 4 reads x0.80. Cooldown
	 * and spell XP use 100, so 80 ticks reads x0.80. Mana regen per second is amount × speed
	 * multiplier × 20 / interval ticks; 2 per 40 ticks at x1 gives 1.00/s. Health adds the bonus
	 * to 20.
	 */
	private static String computedStatsLine(ServerPlayer player) {
		return "Computed: Strength=" + multiplier(CloverProgressionData.outgoingPhysicalDamageMultiplier(player))
			+ ", Magic Damage=" + multiplier(CloverProgressionData.outgoingMagicDamageMultiplier(player))
			+ ", Speed=" + multiplier(1.0D + CloverProgressionData.speedBonus(player)+CloverRaceSkillBonuses.movementSpeedBonus(player))
			+ ", Physical Defense=" + multiplier(1.0D + CloverProgressionData.physicalDefenseReduction(player))
			+ ", Magic Defense=" + multiplier(1.0D + CloverProgressionData.magicDefenseReduction(player))
			+ ", Max Mana=" + CloverProgressionData.maxMana(player)
			+ ", Mana Regen=" + format(CloverProgressionData.manaRegenAmount(player) * CloverProgressionData.manaRegenSpeedMultiplier(player) * 20.0D / CloverProgressionData.manaRegenTicks(player)) + "/s"
			+ ", Mana Control=" + CloverProgressionData.effectiveManaControl(player)
			+ ", Mana Cost=" + multiplier(CloverProgressionData.spellManaCost(player, 5) / 5.0D)
			+ ", Cooldown=" + multiplier(CloverProgressionData.spellCooldownTicks(player, 100) / 100.0D)
			+ ", Cast Time=" + multiplier(CloverProgressionData.castTimeMultiplier(player))
			+ ", Mana Output=" + multiplier(CloverProgressionData.manaOutputMultiplier(player))
			+ ", Mana Sense=" + CloverProgressionData.manaSenseRange(player) + " blocks"
			+ ", Health=" + format(20.0D + CloverProgressionData.healthBonus(player)) + " HP"
			+ ", Base Armor=" + format(CloverStatOverrides.baseArmor(player,CloverRaceSkillBonuses.armorBonus(player)))
			+ ", Knockback Resist=" + multiplier(CloverStatOverrides.knockbackResistanceMultiplier(player,CloverRaceSkillBonuses.knockbackResistanceBonus(player)))
			+ ", Mining Speed=" + multiplier(CloverStatOverrides.miningSpeedMultiplier(player,CloverRaceSkillBonuses.miningSpeedMultiplier(player)))
			+ ", Mining Fortune=" + CloverStatOverrides.miningFortune(player,CloverRaceSkillBonuses.baseFortuneLevel(player))
			+ ", Luck=" + format(luckPercent(player)) + "%"
			+ ", Broom Speed=" + multiplier(broomSpeedMultiplier(player))
			+ ", Healing Received=" + multiplier(CloverStatOverrides.healingReceivedMultiplier(player,1D+CloverRaceSkillBonuses.healingBonusPercent(player)/100D))
			+ ", General XP=" + multiplier(CloverStatOverrides.generalXpMultiplier(player,CloverRaceSkillBonuses.adjustedGeneralXp(player,100)/100D))
			+ ", Spell XP=" + multiplier(CloverProgressionData.spellPracticeXp(player, 100) / 100.0D);
	}

	/**
	 * Maps an override name to its id and renders only that stat, using the same formula as
	 * computedStatsLine so both read-outs agree. A name that find does not know returns null, and
	 * so does any id without a case below.
	 */
	private static String derivedStatLine(ServerPlayer player,String rawName){
		int index=CloverStatOverrides.find(rawName);if(index<0)return null;String id=CloverStatOverrides.id(index);
		return switch(id){
			case "mana_cost"->"Mana Cost: "+multiplier(CloverProgressionData.spellManaCost(player,5)/5D);
			case "cooldown"->"Cooldown: "+multiplier(CloverProgressionData.spellCooldownTicks(player,100)/100D);
			case "base_armor"->"Base Armor: +"+format(CloverStatOverrides.baseArmor(player,CloverRaceSkillBonuses.armorBonus(player)));
			case "knockback_resist"->"Knockback Resist: "+multiplier(CloverStatOverrides.knockbackResistanceMultiplier(player,CloverRaceSkillBonuses.knockbackResistanceBonus(player)));
			case "mining_speed"->"Mining Speed: "+multiplier(CloverStatOverrides.miningSpeedMultiplier(player,CloverRaceSkillBonuses.miningSpeedMultiplier(player)));
			case "mining_fortune"->"Mining Fortune: "+CloverStatOverrides.miningFortune(player,CloverRaceSkillBonuses.baseFortuneLevel(player));
			case "luck"->"Luck: "+format(luckPercent(player))+"%";
			case "broom_speed"->"Broom Speed: "+multiplier(broomSpeedMultiplier(player));
			case "healing_received"->"Healing Received: "+multiplier(CloverStatOverrides.healingReceivedMultiplier(player,1D+CloverRaceSkillBonuses.healingBonusPercent(player)/100D));
			case "general_xp"->"General XP: "+multiplier(CloverStatOverrides.generalXpMultiplier(player,CloverRaceSkillBonuses.adjustedGeneralXp(player,100)/100D));
			case "spell_xp"->"Spell XP: "+multiplier(CloverProgressionData.spellPracticeXp(player,100)/100D);
			default->null;
		};
	}

	/**
	 * Returns "all" first when includeAll is true, then the stat ids unchanged. With 3 ids the
	 * array has 4 entries: all followed by the 3.
	 */
	private static String[] menuStatSuggestions(boolean includeAll) {
		String[] ids = CloverProgressionData.statCommandIds();
		String[] suggestions = new String[ids.length + (includeAll ? 1 : 0)];
		int offset = 0;
		if (includeAll) {
			suggestions[offset++] = "all";
		}
		System.arraycopy(ids, 0, suggestions, offset, ids.length);
		return suggestions;
	}

	/**
	 * Returns the same list as menuStatSuggestions(true).
	 */
	private static String[] statGetSuggestions() {
		return menuStatSuggestions(true);
	}

	/**
	 * Slot 0 is "all". Each name follows at index i+1 in the same lower-case, space-to-underscore
	 * form unlockSpell uses, so "A B" becomes a_b.
	 */
	private static String[] transformationCommandIds(){
		String[] ids=new String[CloverTransformationData.transformationCount()+1];ids[0]="all";
		for(int i=0;i<CloverTransformationData.transformationCount();i++)ids[i+1]=CloverTransformationData.transformationName(i).toLowerCase(Locale.ROOT).replace(' ','_');
		return ids;
	}

	// Stat index 4 is max mana, the only stat mobs support
	private static int setMobStat(CommandSourceStack source, Mob mob, String statName, double value) {
		// Any name that findStat does not map to index 4 is rejected, including "all". The value
		// goes through commandIntValue before it is stored.
		if (CloverProgressionData.findStat(statName) != 4) {
			source.sendFailure(Component.literal("Only max_mana can be set on mobs."));
			return 0;
		}
		int maxMana = commandIntValue(value);
		CloverMobManaData.setMaxMana(mob, maxMana);
		source.sendSuccess(() -> Component.literal(mob.getDisplayName().getString() + " Max Mana: " + maxMana), true);
		return 1;
	}

	private static int getMobStat(CommandSourceStack source, Mob mob, String statName) {
		// Reads only max mana; any other name fails, as in setMobStat.
		if (CloverProgressionData.findStat(statName) != 4) {
			source.sendFailure(Component.literal("Only max_mana is available on mobs."));
			return 0;
		}
		int maxMana = CloverMobManaData.maxMana(mob);
		source.sendSuccess(() -> Component.literal(mob.getDisplayName().getString() + " Max Mana: " + maxMana), false);
		return 1;
	}

	/**
	 * Shared by computedStatsLine and derivedStatLine so both report the same broom value.
	 */
	private static double broomSpeedMultiplier(ServerPlayer player){
		return CloverStatOverrides.broomSpeedMultiplier(player,CloverRaceSkillBonuses.broomSpeedMultiplier(player));
	}
	/**
	 * Shared by both stat-line builders so the luck percentage comes from one place.
	 */
	private static double luckPercent(ServerPlayer player){
		return CloverStatServerHandler.totalLuckPercent(player);
	}

	/**
	 * An explicit target wins. Otherwise the source's entity is used, and getEntityOrException
	 * throws for a console or command-block source.
	 */
	private static Entity targetEntity(CommandSourceStack source, Entity target) throws CommandSyntaxException {
		return target != null ? target : source.getEntityOrException();
	}

	/**
	 * NaN and infinities become 0. Other values are rounded, then clamped to 0..Integer.MAX_VALUE,
	 * so 12.5 gives 13, -3 gives 0 and 3.0E10 gives 2147483647.
	 */
	private static int commandIntValue(double value) {
		if (!Double.isFinite(value)) {
			return 0;
		}
		return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, Math.round(value)));
	}

	/**
	 * Whole numbers print without decimals and others use two places, so 3.0 gives "3" and 2.5
	 * gives "2.50".
	 */
	private static String formatCommandValue(double value) {
		return Math.rint(value) == value ? String.valueOf((long) value) : format(value);
	}

	/**
	 * Prefixes x to the two-decimal form, so 1.25 becomes "x1.25".
	 */
	private static String multiplier(double value) {
		return "x" + format(value);
	}

	/**
	 * Converts ticks to seconds at 20 per second and prints two decimals, so 30 ticks becomes
	 * "1.50".
	 */
	private static String seconds(int ticks) {
		return format(ticks / 20.0D);
	}

	/**
	 * Locale.ROOT keeps '.' as the decimal separator whatever the server's default locale.
	 */
	private static String format(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	/**
	 * null becomes an empty string. Case is lowered, and spaces and hyphens become underscores, so
	 * "All" and "ALL" both match all.
	 */
	private static String normalizeCommandId(String value) {
		return value == null ? "" : value.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
	}
}
