/*
 * Client container screen for the barrier generator: buttons send numbered button clicks to the
 * open menu, and each tick the labels are refreshed from the menu's barrier entity. Holding right
 * click charges the barrier by sending a button click once per second. The mouse position for the
 * charge area is taken in render and read in containerTick. The background and labels draw an
 * energy bar, a charge pad, slot frames and a status line whose wording follows the barrier's
 * fields.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.barrier.BarrierEntity;
import net.ixnetix.barrier.BarrierMenu;
import net.ixnetix.barrier.BarrierRegistry;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.lwjgl.glfw.GLFW;

/** Controls for the barrier generator: toggles, radius, and charging by holding right click. */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class BarrierScreen extends AbstractContainerScreen<BarrierMenu> {
    /**
     * Rebuilt in each init; the index in this list matches the flag bit that toggle shows.
     */
    private final List<Button> toggles = new ArrayList<>();
    private Button enable;
    private int chargeTicks;
    /**
     * True from opening until the first tick that sees right click released.
     */
    private boolean initialHold = true;
    /**
     * Recorded in render because containerTick has no pointer argument, so the charge check uses
     * the last drawn position.
     */
    private double mouseX;
    private double mouseY;

    public BarrierScreen(BarrierMenu m, Inventory i, Component t) {
        super(m, i, t);
        // Matches the 280×278 panel that renderBg fills.
        imageWidth = 280;
        imageHeight = 278;
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent e) {
        e.register(BarrierRegistry.MENU.get(), BarrierScreen::new);
    }

    /**
     * Ids used here: 0 enable, 1/2 radius minus/plus, 10–13 flag toggles, 100 charge; nothing is
     * sent without a game mode.
     */
    void send(int id) {
        if (minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the window is resized; without clearing, the list would grow and
        // get(i) would return old buttons.
        toggles.clear();
        enable = addRenderableWidget(Button.builder(Component.literal("Enabled"), b -> send(0)).bounds(leftPos + 184, topPos + 10, 84, 18).build());
        addRenderableWidget(Button.builder(Component.literal("−"), b -> send(1)).bounds(leftPos + 170, topPos + 61, 22, 18).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> send(2)).bounds(leftPos + 246, topPos + 61, 22, 18).build());
        for (int i = 0; i < 4; ++i) {
            int id = i;
            // Two columns 130 px apart and rows 22 px apart: ids 10 and 11 on the first row, 12
            // and 13 on the second.
            toggles.add(addRenderableWidget(Button.builder(Component.empty(), b -> send(10 + id))
                    .bounds(leftPos + 12 + i % 2 * 130, topPos + 87 + i / 2 * 22, 126, 20).build()));
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        BarrierEntity b = menu.barrier;
        enable.setMessage(Component.literal(b.enabled ? "Enabled" : "Disabled"));
        String[] names = {"Block spells", "Block mobs", "Block players", "Block teleport"};
        for (int i = 0; i < 4; ++i) {
            // Bit i of flags is the state of toggle i, so flags 0b0101 shows spells and players
            // ON.
            toggles.get(i).setMessage(Component.literal(names[i] + ": " + ((b.flags & 1 << i) != 0 ? "ON" : "OFF")));
        }
        // Reads the live GLFW state, so a press that began before the screen opened still counts.
        boolean held = GLFW.glfwGetMouseButton(minecraft.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
        if (!held) {
            // Once cleared this never becomes true again, so a second hold must be over the charge
            // pad.
            initialHold = false;
        }
        // While the right click that opened this screen is still held, it charges anywhere. After the
        // mouse reports a release, holding right click only charges over the charge area.
        if (held && (initialHold || (mouseX >= leftPos + 12 && mouseX < leftPos + 171 && mouseY >= topPos + 136 && mouseY < topPos + 166))) {
            // containerTick runs at 20 ticks a second, so a 45-tick hold sends id 100 at ticks 20
            // and 40, about once per second.
            if (++chargeTicks % 20 == 0)
                send(100);
        } else {
            // Any break in the hold restarts the count, so a partial second sends nothing.
            chargeTicks = 0;
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float p, int mx, int my) {
        int x = leftPos, y = topPos;
        g.fill(x - 1, y - 1, x + 281, y + 279, 0xFF4FABB8);
        g.fill(x, y, x + 280, y + 278, 0xFF111E2A);
        g.fill(x, y, x + 280, y + 32, 0xFF203843);
        g.fill(x + 12, y + 48, x + 268, y + 56, 0xFF08121B);
        // The bar is 256 px wide at 100000; energy 25000 fills 64 px.
        g.fill(x + 12, y + 48, x + 12 + (int) (256.0D * menu.barrier.energy / 100000.0D), y + 56, 0xFF54CDD0);
        // The pad covers the same rectangle the hover test uses and lights up while charging.
        g.fill(x + 12, y + 136, x + 171, y + 166, chargeTicks > 0 ? 0xFF2C686F : 0xFF233E4B);
        for (Slot slot : menu.slots) {
            g.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF536B7A);
            g.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF0B1520);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        BarrierEntity b = menu.barrier;
        g.drawString(font, "BARRIER GENERATOR", 12, 15, 0xD8F9FC, false);
        g.drawString(font, "Magic / Shield: " + b.energy + " / 100000", 12, 36, 0x82DADC, false);
        g.drawString(font, "Cost: " + b.cost() + " magic / sec", 12, 65, 0xD1DEE6, false);
        g.drawCenteredString(font, b.radius + " blocks", 219, 67, 0xD1DEE6);
        g.drawCenteredString(font, "Hold RIGHT click to charge", 91, 141, 0xD4F2F3);
        g.drawCenteredString(font, "5% maximum mana / sec", 91, 153, 0xA4C4CC);
        g.drawString(font, "Crystals: +1,000", 182, 164, 0xA4C4CC, false);
        g.drawString(font, "Inventory", 59, 175, 0xA4C4CC, false);
        // The status is chosen in order: active first, then a broken shield still recovering, then
        // enabled but idle, then disabled.
        g.drawCenteredString(font, b.active ? "Barrier active • Redstone output: 15"
                : b.brokenUntil > b.getLevel().getGameTime() ? "Shield broken - recovering"
                : b.enabled ? "Waiting for magic" : "Barrier disabled", 140, 265, b.active ? 0x79E6B0 : 0xC9B991);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float p) {
        mouseX = mx;
        mouseY = my;
        super.render(g, mx, my, p);
        renderTooltip(g, mx, my);
    }
}
