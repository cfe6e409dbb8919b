/*
 * Holds the shared instance that Branding.DEFAULT exposes and produces Branding objects;
 * getEdition builds a fresh Edition on every call instead of reusing one, so two calls return
 * distinct objects.
 */
package com.garvivel.app.profile;

import com.garvivel.branding.Edition;

public final class BrandingProvider {
    /** The default branding object, as a singleton */
    static final BrandingProvider instance = new BrandingProvider();

    //=======================================================================================
    // Implementation
    //=======================================================================================
    private BrandingProvider() {}

    public static Branding getEdition() { return new Edition(); }
}
