// Stand-in for Fabric (crash reporting service): a kit the app hands to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
