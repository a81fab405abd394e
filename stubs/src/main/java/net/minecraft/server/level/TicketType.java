// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.core.BlockPos;

/** A reason for keeping chunks loaded; all chunks stay loaded here. */
public class TicketType<T> {
    public static final TicketType<BlockPos> PORTAL = create("portal", Vec3iComparator.INSTANCE, 300);

    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) { return new TicketType<>(name, comparator, 0L); }
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int timeout) { return new TicketType<>(name, comparator, timeout); }

    @Override
    public String toString() { return name; }

    private enum Vec3iComparator implements Comparator<BlockPos> {
        INSTANCE;

        @Override
        public int compare(BlockPos a, BlockPos b) {
            int c = Integer.compare(a.getY(), b.getY());
            if (c == 0) c = Integer.compare(a.getZ(), b.getZ());
            return c == 0 ? Integer.compare(a.getX(), b.getX()) : c;
        }
    }
}
