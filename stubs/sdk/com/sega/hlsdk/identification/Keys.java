// Stand-in for the analytics SDK (HLSDK), with only the members this project calls.
package com.sega.hlsdk.identification;

/** Supplies the identifiers: Registration.register runs generateKeyIdentifiers, which calls registerIdentifiers. */
public abstract class Keys {
    public abstract void generateKeyIdentifiers();

    protected void registerIdentifiers(final String id, final boolean isAdvertisingId) {
        Registration.identifierRegistered(id, isAdvertisingId);
    }
}
