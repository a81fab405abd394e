/*
 * Splits TOTAL basis points, where 10,000 is 100.00%, across spells after one is set to a
 * requested value. Locked entries keep their old values. The rest share what remains in proportion
 * to their old values, or equally if those are all zero, and points lost to integer division go
 * one each to the largest remainders.
 */
package net.ixnetix.magic;

import java.util.Arrays;
import java.util.BitSet;

/** Largest-remainder allocation of the fixed 100.00% budget. */
public final class CloverMagicPercentages {
    public static final int TOTAL = 10_000;

    public static int[] distribute(int[] existing, int editedIndex, int requested) {
        // Same allocation with no entries locked.
        return distribute(existing, editedIndex, requested, new BitSet());
    }

    /** Distributes basis points while preserving all requested locks. */
    public static int[] distribute(int[] existing, int editedIndex, int requested, BitSet locked) {
        var values = new int[existing.length];
        var remainingTotal = TOTAL - requested;
        var remainingSpells = values.length;
        var remainingWeight = Arrays.stream(existing).sum();
        // A negative editedIndex edits nothing, but requested still comes off the budget; with no
        // edit and all weights zero, every entry returns as 0.
        if (editedIndex >= 0) {
            values[editedIndex] = requested;
            remainingWeight -= existing[editedIndex];
            remainingSpells--;
        } else if (remainingWeight == 0) {
            return values;
        }
        for (int index = locked.nextSetBit(0); index >= 0; index = locked.nextSetBit(index + 1)) {
            values[index] = existing[index];
            remainingTotal -= existing[index];
            remainingWeight -= existing[index];
            remainingSpells--;
        }
        // Throws when the locked values plus requested exceed 10,000, or when nothing is left
        // unlocked to take a nonzero remainder.
        if (remainingTotal < 0 || remainingSpells == 0 && remainingTotal != 0) {
            throw new IllegalArgumentException("Percentage exceeds the unlocked budget");
        }
        var denominator = remainingWeight == 0 ? remainingSpells : remainingWeight;
        var remainders = new int[values.length];
        int assigned = remainingTotal;
        for (int index = 0; index < existing.length; index++) {
            if (index == editedIndex || locked.get(index)) {
                remainders[index] = -1;
                continue;
            }
            // Example: {5000,3000,2000} with index 0 edited to 4000 shares 6000 by weight 5000,
            // giving 3600 and 2400.
            int numerator = remainingTotal * (remainingWeight == 0 ? 1 : existing[index]);
            values[index] = numerator / denominator;
            remainders[index] = numerator % denominator;
            assigned -= values[index];
        }
        // The strict > gives ties to the lowest index: {0,1,1,1} with index 0 edited to 0 gives
        // 3333 each with remainder 1, and index 1 gets the spare point, 3334.
        while (assigned-- > 0) {
            int highest = 0;
            for (int index = 1; index < remainders.length; index++) {
                if (remainders[index] > remainders[highest]) highest = index;
            }
            values[highest]++;
            remainders[highest] = -1;
        }
        return values;
    }
}
