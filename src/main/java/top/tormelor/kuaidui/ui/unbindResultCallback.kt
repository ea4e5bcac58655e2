/*
 * Holds a (Boolean, String) callback whose body ignores both arguments.
 */
package top.tormelor.kuaidui.ui

val unbindResultCallback: (Boolean, String) -> Unit = { ok, msg -> }
