// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK, not served by any registry): the type of the
// kits handed to Fabric.with. Written from the app's callers; not the Fabric source.
package io.fabric.sdk.android;

public abstract class Kit {

    /** Name used when the kit is logged. */
    public abstract String getIdentifier();
}
