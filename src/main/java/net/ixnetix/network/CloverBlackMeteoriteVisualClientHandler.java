/*
 * Hands each visual payload unchanged to the client effects code, through a static method only.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverBlackMeteoriteEffects;

public final class CloverBlackMeteoriteVisualClientHandler {
  /**
   * Private so no instances can be created.
   */
  private CloverBlackMeteoriteVisualClientHandler() {
  }

  public static void handle(CloverBlackMeteoriteVisualPayload payload) {
    CloverBlackMeteoriteEffects.handle(payload);
  }
}
