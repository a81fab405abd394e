// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level;

public class GameRules {
    public static class BooleanValue {
    }
    public enum Category {
        ;
    }
    public interface GameRuleTypeVisitor {
    }
    public static class IntegerValue {
    }
    public static class Key {
    }
    public static class Type {
    }
    public static class Value {
    }
}
