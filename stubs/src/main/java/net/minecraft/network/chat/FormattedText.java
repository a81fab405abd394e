// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    FormattedText EMPTY = () -> "";

    String getString();

    default <T> Optional<T> visit(ContentConsumer<T> consumer) { return consumer.accept(getString()); }
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) { return consumer.accept(style, getString()); }

    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
