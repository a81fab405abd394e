/*
 * Holds the client's selected regalia form, starting at PROJECTILE and replaced by each received
 * payload.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverRegalia;
import net.ixnetix.network.CloverRegaliaPayload;

public final class CloverBarrierForms {
    static CloverRegalia.Form selected = CloverRegalia.Form.PROJECTILE;

    public static void receive(CloverRegaliaPayload payload) {
        selected = payload.form();
    }
}
