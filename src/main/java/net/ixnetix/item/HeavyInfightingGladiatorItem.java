/*
 * A GladiatorSwordItem subtype that declares no members of its own.
 */
package net.ixnetix.item;

public class HeavyInfightingGladiatorItem extends GladiatorSwordItem {
}
