package net.ixnetix.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.ixnetix.item.GrimoireItem;
import net.ixnetix.network.CloverMagicServerHandler;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.loading.Console;
import org.lwjgl.glfw.GLFW;

/**
 * The mouse and keyboard of the screen tests: clicks at GUI positions, the widgets by their label,
 * and the hit areas the mod's own screens keep from their last frame (their names are read from
 * the screen, as the screen itself reads them on a click).
 */
final class ScreenInput {
	private ScreenInput() {
	}

	static Minecraft mc() {
		return Minecraft.getInstance();
	}

	/** One frame of the screen with the mouse at that GUI position. */
	static void render(Screen screen, int mouseX, int mouseY) {
		screen.render(new GuiGraphics(mc(), mc().renderBuffers().bufferSource()), mouseX, mouseY, 0.0F);
	}

	/** A left click (press and release) at that GUI position; true when the screen took it. */
	static boolean click(Screen screen, double x, double y) {
		boolean taken = screen.mouseClicked(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
		screen.mouseReleased(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
		return taken;
	}

	static AbstractWidget widget(Screen screen, String labelStart) {
		for (GuiEventListener child : screen.children())
			if (child instanceof AbstractWidget widget && widget.getMessage().getString().startsWith(labelStart)) return widget;
		return fail("no widget '" + labelStart + "' on " + screen.getClass().getSimpleName());
	}

	/** Clicks the middle of the widget whose label starts so. */
	static void press(Screen screen, String labelStart) {
		AbstractWidget widget = widget(screen, labelStart);
		assertTrue(click(screen, widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0), labelStart);
	}

	/** Clicks the middle of a hit area the screen kept (left/top/right/bottom or x/y/w/h), scaled as the screen scales its clicks. */
	static void clickArea(Screen screen, Object area, double scale) {
		Integer left = number(area, "left");
		double x = left != null ? (left + number(area, "right")) / 2.0 : number(area, "x") + number(area, "w") / 2.0;
		double y = left != null ? (number(area, "top") + number(area, "bottom")) / 2.0 : number(area, "y") + number(area, "h") / 2.0;
		assertTrue(click(screen, x * scale, y * scale), "the click on " + area + " is taken");
	}

	/** The record's int component of that name, or null when it has none. */
	private static Integer number(Object record, String accessor) {
		try {
			Method method = record.getClass().getDeclaredMethod(accessor);
			method.setAccessible(true);
			return (Integer) method.invoke(record);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object field(Object owner, String name) {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		return fail("no field " + name);
	}

	static Object call(Object owner, String name, Object... args) {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
				method.setAccessible(true);
				try {
					return method.invoke(owner, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		return fail("no method " + name);
	}

	/** The origin roll that opens by itself for a new player a second after joining. */
	static CloverOriginRollScreen originRoll(Console console) {
		for (int i = 0; i < 100 && !(mc().screen instanceof CloverOriginRollScreen); i++) console.tick(1);
		return assertInstanceOf(CloverOriginRollScreen.class, mc().screen, "the origin roll opens for a new player");
	}

	/** A new player's origin roll opens by itself on joining; Skip takes the rolled origin. */
	static void skipOriginRoll(Console console) {
		press(originRoll(console), "Skip");
		console.tick(1);
	}

	/** Holds the key down for that many client ticks. */
	static void hold(Console console, String key, int ticks) {
		KeyMapping.get(key).press();
		for (int i = 0; i < ticks; i++) console.clientTick();
	}

	/** Lets go of every key; the client sees it on its next tick. */
	static void release(Console console) {
		KeyMapping.releaseAll();
		console.clientTick();
	}

	/** Puts a grimoire of the player's magic in the inventory; the grimoire slot takes it on the next tick. */
	static void giveGrimoire(Console console) {
		console.player().getInventory().add(GrimoireItem.createForMagicType(CloverMagicServerHandler.getActiveMagicType(console.player())));
		console.tick(1);
	}

	/** Opens the grimoire with its key; the first time, confirms the grimoire scale on its slider. */
	static CloverGrimoireScreen openGrimoire(Console console) {
		mc().setScreen(null);
		console.clientTick();
		console.pressKey("key.ixnetix.grimoire_menu");
		CloverGrimoireScreen grimoire = assertInstanceOf(CloverGrimoireScreen.class, mc().screen);
		render(grimoire, 0, 0);
		if ((boolean) field(grimoire, "firstScaleSetup")) {
			clickArea(grimoire, field(grimoire, "grimoireScaleSlider"), bookScale(grimoire));
		}
		render(grimoire, 0, 0);
		return grimoire;
	}

	static double bookScale(CloverGrimoireScreen grimoire) {
		return (double) call(grimoire, "localBookScale");
	}

	static String page(CloverGrimoireScreen grimoire) {
		Object page = field(grimoire, "page");
		assertNotNull(page);
		return page.toString();
	}
}
