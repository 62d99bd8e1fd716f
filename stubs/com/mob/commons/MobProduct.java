/*
 * Stand-in for the maker's library: what a product tells its shared services about itself.
 */
package com.mob.commons;

public interface MobProduct {

	String getProductTag();

	int getSdkver();
}
