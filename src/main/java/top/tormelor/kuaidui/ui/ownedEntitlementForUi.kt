/*
 * Refreshes the entitlement through EntitlementGate with the given Context and returns the
 * Boolean.
 */
package top.tormelor.kuaidui.ui

import android.content.Context

suspend fun ownedEntitlementForUi(ctx: Context): Boolean {
    return EntitlementGate.refresh(ctx)
}
