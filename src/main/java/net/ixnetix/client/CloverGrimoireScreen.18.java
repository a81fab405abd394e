package net.ixnetix.client;
import net.ixnetix.item.GrimoireItem;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverSquadActionPayload;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class CloverGrimoireScreen extends Screen {
    private int selectedSpellMagicType;
    private int selectedSpellIndex;
    private String squadNameDraft = "";
    private String squadChatDraft = "";
    private boolean squadChatFocused;

	private boolean isLightMagic(int magicType) {
		return validMagicType(magicType) && "light".equals(CloverMagicData.magicId(magicType));
	}

	private boolean isLightningMagic(int magicType) {
		return validMagicType(magicType) && "lightning".equals(CloverMagicData.magicId(magicType));
	}

	private boolean isTimeMagic(int magicType) {
		return validMagicType(magicType) && "time_julius".equals(CloverMagicData.magicId(magicType));
	}

	private boolean isMereoleonaFireMagic(int magicType) {
		return validMagicType(magicType) && "fire_mereoleona".equals(CloverMagicData.magicId(magicType));
	}

	private boolean isOwnFourLeafGrimoire(int magicType) {
		return CloverGrimoireSlotClientState.hasGrimoire()
				&& CloverGrimoireSlotClientState.magicType() == magicType
				&& CloverGrimoireSlotClientState.fourLeaf();
	}

	private ItemStack grimoireStackForMagic(int magicType) {
		boolean ownFourLeaf = isOwnFourLeafGrimoire(magicType);
		return grimoireStackForMagic(magicType, ownFourLeaf);
	}

	private ItemStack grimoireStackForMagic(int magicType, boolean fourLeaf) {
		// Ordinary grimoires always glow, while four-leaf ones follow the client glow setting.
		return GrimoireItem.createForMagicType(magicType, fourLeaf, !fourLeaf || CloverGrimoireSlotClientState.fourLeafGlow(), 1.0F, 1.0F, 1.0F);
	}

	private String grimoireFormText(boolean fourLeaf, boolean second) {
		if (second) {
			return fourLeaf ? "Four-Leaf Slot" : "Grimoire Slot";
		}
		if (CloverGrimoireSlotClientState.selected()) {
			return fourLeaf ? "Four-Leaf Equipped" : "Slot Equipped";
		}
		if (CloverGrimoireSlotClientState.hasGrimoire()) {
			return fourLeaf ? "Four-Leaf Slot" : "Grimoire Slot";
		}
		return "Entity or Held";
	}

	private String selectedSpellName(int magicType) {
		// For a magic that is not active, show its first listed spell instead of the tracked
		// selection.
		if (magicType != CloverMagicClientState.activeMagicType()) {
			return CloverClientSettings.listedSpellCount(magicType) > 0
					? CloverMagicData.spellName(magicType, 0)
					: "None";
		}
		return CloverMagicClientState.selectedSpellName();
	}

	private String formatNumber(int value) {
		// Negative values show as 0. For example, 1234567 becomes "1,234,567" with the default
		// locale's grouping.
		return String.format("%,d", Math.max(0, value));
	}

	private String squadNameValue() {
		String cleaned = cleanSquadName(squadNameDraft);
		return cleaned.isBlank() ? defaultSquadName() : cleaned;
	}

	private void submitSquadChat() {
		String message = squadChatDraft.trim();
		if (message.isBlank()) {
			return;
		}
		// The draft is cleared and focus is kept only after a non-blank message is sent.
		PacketDistributor.sendToServer(new CloverSquadActionPayload(21, -1, message));
		squadChatDraft = "";
		squadChatFocused = true;
	}

	private String defaultSquadName() {
		net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
		String name = minecraft.player == null ? "New" : minecraft.player.getName().getString();
		return cleanSquadName(name + "'s Squad");
	}

	private String cleanSquadName(String name) {
		if (name == null) return "";
		// Bars and line breaks become spaces before the trim, so the stored name never holds them.
		String cleaned = name.replace('|', ' ').replace('\n', ' ').replace('\r', ' ').trim();
		// A single replace only halves each run of spaces, so loop until none remain. For example,
		// four spaces become two, then one.
		while (cleaned.contains("  ")) {
			cleaned = cleaned.replace("  ", " ");
		}
		// Truncating to 28 can leave a trailing space, so trim again. For example, a cut that ends
		// at "Black Bulls " becomes "Black Bulls".
		return cleaned.length() > 28 ? cleaned.substring(0, 28).trim() : cleaned;
	}

	private boolean isSquadNameChar(char codePoint) {
		// Squad names allow only printable ASCII without '|', which matches what cleanSquadName
		// strips.
		return codePoint >= ' ' && codePoint < 127 && codePoint != '|';
	}

	private boolean isSquadChatChar(char codePoint) {
		// Chat allows any non-control character except DEL and '§', Minecraft's formatting prefix.
		return codePoint >= ' ' && codePoint != 127 && codePoint != '§';
	}

	private String reputationStanding(int reputation) {
		// The thresholds are checked from highest to lowest, so the first match wins.
		if (reputation >= 10_000) return "Kingdom Hero";
		if (reputation >= 5_000) return "Royal Knight";
		if (reputation >= 2_500) return "Trusted";
		if (reputation >= 1_000) return "Recognized";
		if (reputation >= 250) return "Known";
		return "Unknown";
	}

	private int unlockedMagicCount() {
		int count = 0;
		for (int i = 0; i < CloverMagicData.magicTypeCount(); i++) {
			int magicType = CloverMagicData.alphabeticalMagicTypeAt(i);
			if (CloverMagicClientState.isUnlocked(magicType)) count++;
		}
		return count;
	}

	/**
	 * This walks the same alphabetical order as unlockedMagicCount and returns -1 when the index
	 * is negative or past the end.
	 */
	private int unlockedMagicAt(int index) {
		if (index < 0) return -1;
		int count = 0;
		for (int i = 0; i < CloverMagicData.magicTypeCount(); i++) {
			int magicType = CloverMagicData.alphabeticalMagicTypeAt(i);
			if (!CloverMagicClientState.isUnlocked(magicType)) continue;
			if (count == index) return magicType;
			count++;
		}
		return -1;
	}

	private int spellRows(Layout layout) {
		// For example, a height of 400 gives (400-205)/16 = 12 rows, and there are never fewer
		// than 4.
		return Math.max(4, (layout.bottom - layout.top - 205) / 16);
	}

	private int squadMemberRows(Layout layout) {
		if (CloverSquadClientState.inSquad() && CloverSquadClientState.canManageMembers()) {
			// Managers get 2 to 4 member rows to make room for invites, and everyone else gets 3
			// to 7. For example, a height of 300 gives (300-115)/31 = 5.
			return Math.max(2, Math.min(4, (layout.bottom - layout.top - 210) / 31));
		}
		return Math.max(3, Math.min(7, (layout.bottom - layout.top - 115) / 31));
	}

	private int squadInviteRows(Layout layout) {
		int inviteY = squadInviteY(layout);
		// This leaves 18 px for the invite header and reserves 54 px at the bottom. For example,
		// 120 px available gives 6 rows, capped to 4.
		int available = layout.bottom - 54 - (inviteY + 18);
		return Math.max(1, Math.min(4, available / 20));
	}

	private int squadInviteY(Layout layout) {
		int y = layout.top + 46;
		// This must stay in step with squadMemberListRect, so the invite header sits 21 px below
		// the member list's bottom edge.
		return y + 18 + squadMemberRows(layout) * 31 + 21;
	}

	private Rect squadMemberListRect(Layout layout) {
		int leftX = layout.left + 18;
		int y = layout.top + 46;
		int leftWidth = layout.centerX - leftX - 18;
		int rows = squadMemberRows(layout);
		return new Rect(leftX, y + 18, leftX + leftWidth, y + 18 + rows * 31);
	}

	private Rect squadInviteListRect(Layout layout) {
		if (!CloverSquadClientState.inSquad() || !CloverSquadClientState.canManageMembers()) return Rect.EMPTY;
		int leftX = layout.left + 18;
		int leftWidth = layout.centerX - leftX - 18;
		int inviteY = squadInviteY(layout);
		int rows = squadInviteRows(layout);
		return new Rect(leftX, inviteY + 18, leftX + leftWidth, inviteY + 18 + rows * 20);
	}

	private int magicListRows(Layout layout) {
		return Math.max(5, (layout.bottom - layout.top - 88) / 20);
	}

	private void clampSpellSelection() {
		// An out-of-range magic type falls back to the grimoire's type before counting spells.
		if (!validMagicType(selectedSpellMagicType)) selectedSpellMagicType = grimoireMagicType();
		int count = CloverClientSettings.listedSpellCount(selectedSpellMagicType);
		if (count <= 0) {
			selectedSpellIndex = 0;
			return;
		}
		// selectedSpellIndex holds a spell index, not a cycle position. If it is not in the cycle,
		// fall back to the first cycled spell, and clamp a negative result to 0.
		if (CloverClientSettings.cycleIndexOf(selectedSpellMagicType, selectedSpellIndex) < 0) {
			selectedSpellIndex = Math.max(0, CloverClientSettings.cycleSpellAt(selectedSpellMagicType, 0));
		}
	}

	private static boolean validMagicType(int magicType) {
		return magicType >= 0 && magicType < CloverMagicData.magicTypeCount();
	}

	private final CloverSocialPanel socialPanel = new CloverSocialPanel();

	private enum Page {
        OVERVIEW("Overview"),
        INVENTORY("Inventory"),
        STATS("Stats"),
        MASTERY("Mastery"),
        SKILLS("Skills"),
        SPELLS("Spells"),
        QUESTS("Quests"),
        MISSIONS("Missions"),
        EVENTS("Events"),
        BLACK_MARKET("Black Market"),
		SQUAD("Squad"),
		PARTY("Party"),
		CODEX("Work in Progress"),
		KINGDOMS("Kingdoms"),
		BONDS("Bonds"),
		SETTINGS("Settings");

		private final String label;

		Page(String label) { this.label = label; }
	}

	private record Layout(int left, int top, int right, int bottom, int centerX) {
		private static final Layout EMPTY = new Layout(0, 0, 0, 0, 0);
	}

	private record Rect(int left, int top, int right, int bottom) {
		private static final Rect EMPTY = new Rect(0, 0, 0, 0);

		/**
		 * The bounds are half-open, so EMPTY contains no point.
		 */
		boolean contains(double x, double y) { return x >= left && x < right && y >= top && y < bottom; }
		int width() { return right - left; }
		int height() { return bottom - top; }
	}

	private record MainStat(String label, String value, double baseValue, double currentValue, boolean lowerIsBetter) {}

	private record UpgradeButton(Rect rect, int category, int tree, int index) {}

	private record MissionButton(Rect rect, int mission, int action) {}

	private record MissionTabButton(Rect rect, int tab) {}

	private record QuestButton(Rect rect, int quest, int action) {}

	private record SquadButton(Rect rect, int action, int mission, String targetUuid) {}

	private record CodexButton(Rect rect, int action, int value) {}

	private record SettingsButton(Rect rect, int action) {}

	private record InventoryButton(Rect rect, int action, int slot) {}

	private record BlackMarketButton(Rect rect, int listing, int amount) {}

	private record SpellDetailButton(Rect rect, boolean transformation, int index) {}

	private record SpellDetailEntry(boolean transformation, int index, String name, ItemStack item) {}
}
