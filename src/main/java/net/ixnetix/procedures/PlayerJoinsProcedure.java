/*
 * Gives each player a written guide book on their first login. onPlayerLoggedIn and the public
 * execute(Entity) both lead into the private execute, which checks and sets the firstjoined flag
 * in the player's attached variables before calling giveGuide. giveGuide has no flag check and
 * builds and hands over the book on every call, so callers that want one-time delivery must go
 * through execute.
 */
package net.ixnetix.procedures;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.ixnetix.network.IxnetixModVariables;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * With no bus given, the annotation registers the static handlers on the game event bus, where
 * login events are posted.
 */
@EventBusSubscriber
public class PlayerJoinsProcedure {
	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		// The login event passes itself along, while other callers use the overload that supplies
		// null.
		execute(event, event.getEntity());
	}

	/**
	 * Entry point for code outside the login event, running the same first-join check.
	 */
	public static void execute(Entity entity) {
		execute(null, entity);
	}

	/**
	 * Runs the first-join check; the event may be null when called through the public overload.
	 */
	private static void execute(@Nullable Event event, Entity entity) {
		if (entity == null)
			return;
		// The flag is set and marked for sync before the book is given, so a later login, or a
		// second call in the same session, sees true and gives nothing.
		if (!(entity.getData(IxnetixModVariables.PLAYER_VARIABLES)).firstjoined) {
			{
				IxnetixModVariables.PlayerVariables _vars = entity.getData(IxnetixModVariables.PLAYER_VARIABLES);
				_vars.firstjoined = true;
				_vars.markSyncDirty();
			}
			giveGuide(entity);
		}
	}

	/**
	 * Builds a fresh 33-page written book on each call and gives it to a server-side player,
	 * without checking firstjoined.
	 */
	public static void giveGuide(Entity entity) {
		// Entities that are not a ServerPlayer, including client-side players, get nothing,
		// although execute has already set their firstjoined flag.
		if (entity instanceof ServerPlayer player) {
			// Pages are shown in insertion order, and each is passed through unfiltered, so the
			// filtered and raw text are the same.
			ArrayList<Filterable<Component>> pages = new ArrayList<Filterable<Component>>();
			pages.add(Filterable.passThrough(Component.literal("""
					Welcome to Block Clover!

					This book will help you get started on your journey.""")));
			// The contents page cites page positions in this list. Counting the adds, Getting
			// Started is 3rd, Controls R 6th, How to Upgrade 12th, Unlocking Spells 22nd and
			// Important Information 27th. Inserting or removing a page before any of these shifts
			// them, and the numbers here must then be updated.
			pages.add(Filterable.passThrough(Component.literal("""
					Contents

					Page 3 - Getting Started
					Page 6 - Controls
					Page 12 - How to Upgrade
					Page 22- Unlocking Spells
					Page 27 - Important Information""")));
			// Text blocks strip the common leading indentation, so the tabs before each line do
			// not appear in the book, while blank lines remain as paragraph breaks.
			pages.add(Filterable.passThrough(Component.literal("""
					Getting Started

					When you spawn, you will receive your race or races and your magic attribute or attributes.

					Your first goal is to obtain your grimoire.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Getting Started

					Travel to the Grimoire Tower. Its location is displayed in the corner of your screen.

					Once you arrive, speak to Drouot, the Grimoire Tower Master.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Getting Started

					Drouot will give you your grimoire.

					After receiving it, your long journey to become the Wizard King truly begins.""")));

			// The Controls pages run from position 6 to 11, matching the range the contents page
			// implies before How to Upgrade at 12.
			pages.add(Filterable.passThrough(Component.literal("""
					Controls - R

					Press R to switch to your next spell.

					Hold R to open the spell selection wheel and choose the spell you want to use.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Controls - Z

					Press Z to use your selected spell.

					Hold Z to charge the spell's mana output, which determines its strength.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Controls - Z

					Release Z after charging to begin casting the spell.

					Not every spell can be charged, and some spells may behave differently.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Controls - X

					Press X to switch to Combat Mode. This feature is currently a work in progress.

					Hold X to switch your selected magic type if you possess multiple attributes.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Controls - Skills

					Hold C to select the skill you want to use.

					Press V to use your selected skill.

					Some skills have a Shift variant that changes their properties.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Controls - Other

					Hold H to select one of your discovered transformations.

					You must have the transformation's required magic type selected.

					Press G to open the Grimoire Menu.""")));

			// This is position 12. The pages from here to 21 form the How to Upgrade section, so a
			// page added in this range pushes Unlocking Spells and Important Information further
			// along.
			pages.add(Filterable.passThrough(Component.literal("""
					How to Upgrade

					After receiving your grimoire, open the Grimoire Menu to properly begin your progression.

					Start by claiming the quest for obtaining your grimoire to receive some easy XP.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Squads

					Create a squad or join your friend's squad.

					You can also claim quests for creating or joining a squad to earn additional rewards.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Points

					Spend your stat points inside the Stats Menu.

					Spend your skill points inside the Skills Menu.

					Make sure you spend them carefully.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Black Market

					Visit the Black Market and try bidding on different auctions.

					You may be able to obtain a useful item early in your journey.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Missions

					Open the Missions tab and accept the available normal missions.

					Squad missions are much harder and should only be attempted with a strong squad.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Squad Missions

					Failing a squad mission causes your squad to lose stars.

					Do not accept one unless your squad is properly prepared.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Mission Progress

					New missions become available every 10 minutes.

					Some missions may initially be too difficult, such as defeating a powerful bandit.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Mission Progress

					You may need to obtain equipment, unlock more spells and increase your stats before completing harder missions.

					Missions are the main way to reach higher levels.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Other XP Sources

					Using spells grants a small amount of XP.

					The Star Festival grants a large amount of XP if you finish within the top three.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					The Star Festival

					The Star Festival follows this world's configured schedule. Check the festival countdown and participate when it begins.""")));

			// This is position 22, the Unlocking Spells entry; the section runs to 26.
			pages.add(Filterable.passThrough(Component.literal("""
					Unlocking Spells

					Your grimoire normally begins with only one spell.

					The main way to unlock additional spells is through combat.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Unlocking Spells

					You can unlock spells by using magic or fighting with melee attacks.

					Using spells gives you a much higher chance than fighting with melee attacks.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Low Health

					Your chance of unlocking a spell increases as your health becomes lower.

					The chance becomes significantly higher while fighting or casting spells at low health.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Spell Amount

					Your chance is also affected by the number of spells you already possess.

					Having only one spell gives you a much higher chance of unlocking another one.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Spell Insight

					The Spell Insight stat inside the Mastery Menu increases your chance of acquiring new spells.

					Upgrade it if you want to unlock spells more frequently.""")));

			// This is position 27, the Important Information entry. Every page after it belongs to
			// that section, so adding pages here changes no contents numbers.
			pages.add(Filterable.passThrough(Component.literal("""
					Important Information

					You receive one Mastery Point every 10 levels.

					You receive one Skill Point every 5 levels.

					You receive five Stat Points every level.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Points

					Additional Mastery Points, Skill Points and Stat Points may also be obtained by completing certain quests.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Settings

					Inside the Settings Menu, you can disable the grimoire opening animation and remove the four-leaf grimoire glow.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Settings

					You can also customise the appearance and position of different parts of the user interface.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Black Market

					The Black Market is currently the main way to acquire many of the items added by the mod.""")));

			pages.add(Filterable.passThrough(Component.literal("""
					Unlocking Ki

					You can unlock Ki by speaking to Yami and completing his quest.""")));

			// This is the last page, position 33; pages added after it need no contents update
			// unless they start a new section.
			pages.add(Filterable.passThrough(Component.literal("""
					Final Advice

					Complete missions, improve your stats, unlock new spells and strengthen your squad.

					Surpass your limits and become the Wizard King!""")));
			// A new single book is created on each call, so repeated calls give repeated copies.
			ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
			// The title and author are fixed strings, generation 0 marks an original rather than a
			// copy, and the final true marks the page components as already resolved.
			book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("Block Clover Guide"), "Mod Creator", 0, pages, true));
			// Inventory.add returns false when the book cannot be placed, and the book is then
			// dropped at the player instead so it is not lost.
			if (!player.getInventory().add(book))
				player.drop(book, false);
		}
	}
}
