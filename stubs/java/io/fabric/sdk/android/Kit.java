// Stand-in for Fabric's Kit type, which no registry here serves: Fabric and its kits came only
// from Fabric's own repository, now closed. Here a kit is just something Fabric.with can record.
package io.fabric.sdk.android;

/**
 * A component handed to {@link Fabric#with}. It carries no behaviour of its own.
 */
public abstract class Kit {
}
