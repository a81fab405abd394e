// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

public interface Component extends Message, FormattedText {
    Style getStyle();
    ComponentContents getContents();
    List<Component> getSiblings();

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = consumer.accept(style, getContents().text());
        if (r.isPresent()) return r;
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> r = consumer.accept(getContents().text());
        if (r.isPresent()) return r;
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    default MutableComponent copy() {
        MutableComponent c = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component sibling : getSiblings()) c.append(sibling.copy());
        return c;
    }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }
    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
    static MutableComponent keybind(String name) { return MutableComponent.create(new KeybindContents(name)); }

    /** Components as JSON text, in the shape the chat format uses (text / translate / keybind, style keys, extra). */
    class Serializer {
        private Serializer() {}

        /**
         * The registries argument is ignored here and in fromJson, whereas Minecraft encodes and
         * decodes through its component codec using those registries.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) { return toJsonTree(component).toString(); }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            return json == null ? null : fromJsonTree(JsonParser.parseString(json));
        }

        private static JsonElement toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.getContents();
            if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.key());
                if (t.fallback() != null) o.addProperty("fallback", t.fallback());
                if (t.args().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.args()) with.add(arg instanceof Component ac ? toJsonTree(ac) : new JsonPrimitive(String.valueOf(arg)));
                    o.add("with", with);
                }
            } else if (contents instanceof KeybindContents k) {
                o.addProperty("keybind", k.name());
            } else {
                o.addProperty("text", contents.text());
            }
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.boldFlag() != null) o.addProperty("bold", s.boldFlag());
            if (s.italicFlag() != null) o.addProperty("italic", s.italicFlag());
            if (s.underlinedFlag() != null) o.addProperty("underlined", s.underlinedFlag());
            if (s.strikethroughFlag() != null) o.addProperty("strikethrough", s.strikethroughFlag());
            if (s.obfuscatedFlag() != null) o.addProperty("obfuscated", s.obfuscatedFlag());
            if (s.getInsertion() != null) o.addProperty("insertion", s.getInsertion());
            if (s.getFont() != null) o.addProperty("font", s.getFont().toString());
            if (s.getClickEvent() != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.getClickEvent().getAction().getSerializedName());
                e.addProperty("value", s.getClickEvent().getValue());
                o.add("clickEvent", e);
            }
            // Only show_text hover events are written, so any other hover event is silently
            // dropped; Minecraft also writes show_item and show_entity hover events.
            if (s.getHoverEvent() != null && s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT) != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", "show_text");
                e.add("contents", toJsonTree(s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT)));
                o.add("hoverEvent", e);
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : c.getSiblings()) extra.add(toJsonTree(sibling));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent fromJsonTree(JsonElement e) {
            if (e.isJsonPrimitive()) return literal(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    MutableComponent c = fromJsonTree(part);
                    if (out == null) out = c;
                    else out.append(c);
                }
                return out == null ? empty() : out;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (o.has("with")) for (JsonElement a : o.getAsJsonArray("with")) args.add(a.isJsonPrimitive() ? a.getAsString() : fromJsonTree(a));
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback, args.toArray()));
            } else if (o.has("keybind")) {
                c = keybind(o.get("keybind").getAsString());
            } else {
                c = literal(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) s = s.withInsertion(o.get("insertion").getAsString());
            if (o.has("font")) s = s.withFont(ResourceLocation.parse(o.get("font").getAsString()));
            if (o.has("clickEvent")) {
                JsonObject ce = o.getAsJsonObject("clickEvent");
                String action = ce.get("action").getAsString();
                // If the action name matches no constant, the style is left without a click event,
                // whereas Minecraft's codec rejects the JSON with an exception.
                for (ClickEvent.Action a : ClickEvent.Action.values())
                    if (a.getSerializedName().equals(action)) s = s.withClickEvent(new ClickEvent(a, ce.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject he = o.getAsJsonObject("hoverEvent");
                // Any other hover action, such as show_item or show_entity, is skipped here, while
                // Minecraft decodes those too.
                if ("show_text".equals(he.get("action").getAsString()) && he.has("contents"))
                    s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJsonTree(he.get("contents"))));
            }
            c.setStyle(s);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.append(fromJsonTree(x));
            return c;
        }
    }
}
