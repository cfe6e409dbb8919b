package com.garvivel.app.profile;

import com.garvivel.clock.Version;

import java.net.URI;
import java.nio.file.Path;
import java.security.cert.Certificate;

/**
 * Describes an edition by its URI, certificate, name, version and path.
 */
public interface Branding {
    /** The default branding object, as a singleton */
    public static final BrandingProvider DEFAULT = BrandingProvider.instance;

    public URI getUri();
    public Certificate getCertificate();
    public String getName();
    public Version getVersion();
    public Path getPath();
}
