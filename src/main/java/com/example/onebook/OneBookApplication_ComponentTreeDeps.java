/*
 * Empty final class with no members, holding no state or behavior.
 */
package com.example.onebook;

public final class OneBookApplication_ComponentTreeDeps {
}
