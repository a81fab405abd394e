/*
 * Shows one named power's status entry from CloverBondClientState as a detail page. The
 * constructor picks the title suffix with the same name tests that render later uses to choose a
 * layout. render looks the entry up again on every frame and draws one of three layouts: a
 * contract page for the three twin names, a training-requirement page for devil powers other than
 * Liebe, or a compatibility page with a percentage, a bar and milestone bonuses. Until a matching
 * entry exists, only the backdrop and the Back button appear. Closing returns to the screen that
 * opened this one.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverBondStatusPayload;
import net.ixnetix.progression.CloverBondPower;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Detail screen showing the bond, union or contract information for one named power. */
public final class CloverBondPowerScreen extends Screen {
    private final Screen parent;
    private final String name;

    public CloverBondPowerScreen(Screen parent, String name) {
        // Twin names take the contract suffix first. Other names go to the union suffix when
        // CloverBondPower.devil accepts the key derived from the name, and to bond compatibility
        // otherwise.
        super(Component.literal(name + (twin(name) ? " - Devil contract"
                : CloverBondPower.devil(CloverBondPower.key(name)) ? " - Union progression"
                : " - Bond compatibility")));
        this.parent = parent;
        this.name = name;
    }

    /**
     * Exact, case-sensitive match against three fixed names, so any other spelling falls through
     * to the later layouts.
     */
    private static boolean twin(String name) {
        return name.equals("Lilith") || name.equals("Naamah") || name.equals("Twin Devil Union");
    }

    private boolean twin() {
        return twin(name);
    }

    private CloverBondStatusPayload.Entry entry() {
        // Linear scan that keeps the first entry whose name matches. It yields null when the
        // client state has no such entry yet, and render then draws no text.
        return CloverBondClientState.entries().stream().filter(e -> e.name().equals(name)).findFirst().orElse(null);
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .bounds(width / 2 - 70, height - 30, 140, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Solid fills drawn here form the only backdrop, because renderBackground is overridden
        // empty. The inner panel is 332 px wide around the centre.
        g.fill(0, 0, width, height, 0xFF171B24);
        g.fill(width / 2 - 166, 20, width / 2 + 166, height - 44, 0xFF232B39);
        CloverBondStatusPayload.Entry e = entry();
        // Called before the null check so the Back button still draws while the entry is missing.
        super.render(g, mouseX, mouseY, partial);
        if (e == null) {
            return;
        }
        int x = width / 2 - 150;
        int y = 35;
        g.drawCenteredString(font, title, width / 2, y, 0xFFFFFF);
        y += 25;
        if (twin()) {
            // Twin Devil Union states a 1-minute base duration, while Lilith and Naamah state 5
            // minutes.
            String duration = name.equals("Twin Devil Union") ? "1 minute" : "5 minutes";
            for (String paragraph : new String[]{e.status(),
                    e.description(),
                    e.ability(),
                    e.objective(),
                    duration + " base duration. Transformation Mastery extends it. 3-minute shared cooldown."}) {
                // Each paragraph wraps at 300 px, which matches the column starting at width/2 -
                // 150. Lines advance 12 px, with 5 px extra between paragraphs.
                for (FormattedCharSequence line : font.split(Component.literal(paragraph), 300)) {
                    g.drawString(font, line, x, y, 0xCCCCCC);
                    y += 12;
                }
                y += 5;
            }
            return;
        }
        // Devil powers show only their training requirement. Liebe is excluded here and drops to
        // the compatibility layout below.
        if (CloverBondPower.devil(e.powerKey()) && !e.name().equals("Liebe")) {
            for (FormattedCharSequence line : font.split(Component.literal(e.trainingRequirement()), 300)) {
                g.drawString(font, line, x, y, 0xCCCCCC);
                y += 12;
            }
            return;
        }
        int percent = e.selectedPower();
        // Integer division counts whole 10% steps. For example, 37% gives 3 milestones, so Liebe
        // shows +15% damage, +300 reserve and +9% regeneration, and other powers show +15% damage
        // and +30% mana regeneration.
        int milestones = percent / 10;
        g.drawCenteredString(font, "Compatibility: " + percent + "%", width / 2, y, 0xFFFFFF);
        y += 18;
        // The bar fill is the percentage as a fraction, so 37 becomes 0.37.
        CloverResourceBarRenderer.drawHorizontal(g, x, y, 300, 12, percent / 100.0F);
        y += 28;
        // Liebe gets its own union text. Other powers share one template, in which Leviathan's
        // first line replaces the spirit-stage milestones.
        String[] lines = e.name().equals("Liebe")
                ? new String[]{
                "25%: DU | 50%: TDU | 100%: mastered Union",
                "+" + milestones * 5 + "% Anti-Magic damage | +" + milestones * 100 + " reserve",
                "+" + milestones * 3 + "% Anti-Magic regeneration",
                "100%: DU/TDU last 25% longer and drain 20% less.",
                "Earn bond through Anti-Magic hits, spell cancellation and hostile victories. Stronger enemies reward more.",
                "20 points = 1%. Max 40/minute; 20-60 per enemy. No Magic Bullet, dummy or empty-cast progress.",
                e.trainingRequirement()
        }
                : new String[]{
                e.name().equals("Leviathan") ? "Valkyrie Dress: Dragon Form"
                        : "25%: Spirit Dive   |   50%: Full Spirit Dive   |   100%: Saint Stage",
                "+" + milestones * 5 + "% matching-attribute damage",
                "+" + CloverBondPower.manaBonusForPercent(percent) + " mana   |   +" + milestones * 10 + "% mana regeneration",
                "The mana reserve applies to every attribute. Damage and regeneration require matching magic.",
                e.trainingRequirement(),
                "20 practice points = 1% bond. Up to 20-60 points per enemy and 40 per minute. Magic Bullets and dummies give no progress."
        };
        // This layout packs lines tighter than the twin page: 11 px per line and 6 px between
        // paragraphs.
        for (String paragraph : lines) {
            for (FormattedCharSequence line : font.split(Component.literal(paragraph), 300)) {
                g.drawString(font, line, x, y, 0xCCCCCC);
                y += 11;
            }
            y += 6;
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
    }

    @Override
    public void onClose() {
        // Reopens the parent screen instead of closing every screen.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while this screen is open.
        return false;
    }
}
