/*
 * Declares no members of its own and holds no state or behaviour.
 */
package ru.welvetec.android;

public final class WelveTecApp_ComponentTreeDeps {
}
