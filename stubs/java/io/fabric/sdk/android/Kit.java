/*
 * Stand-in for the Fabric SDK (not served by any registry): what Fabric.with is given.
 */
package io.fabric.sdk.android;

public interface Kit {
}
