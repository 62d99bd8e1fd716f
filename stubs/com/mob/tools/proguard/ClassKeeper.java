/*
 * Stand-in for the maker's library: a marker interface for classes that obfuscation must keep.
 */
package com.mob.tools.proguard;

public interface ClassKeeper {
}
