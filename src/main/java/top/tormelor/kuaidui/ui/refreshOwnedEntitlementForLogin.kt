/*
 * Refreshes the entitlement with the fragment's context, so requireContext throws if the fragment
 * is detached.
 */
package top.tormelor.kuaidui.ui

suspend fun refreshOwnedEntitlementForLogin(fragment: MineFragment): Boolean {
    return EntitlementGate.refresh(fragment.requireContext())
}
