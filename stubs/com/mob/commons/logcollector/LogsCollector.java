/*
 * Stand-in for the maker's library: what a product's log collector tells about the product.
 */
package com.mob.commons.logcollector;

public abstract class LogsCollector {

	protected abstract int getSDKVersion();

	protected abstract String getSDKTag();
}
