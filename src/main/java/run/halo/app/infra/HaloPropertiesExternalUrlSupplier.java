/*
 * Reads the optional halo.external-url property once at startup and hands it out; Spring converts
 * the text to a URL, and without the property the value is null.
 */
package run.halo.app.infra;

import java.net.URL;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HaloPropertiesExternalUrlSupplier implements ExternalUrlSupplier {

    private final URL externalUrl;

    public HaloPropertiesExternalUrlSupplier(
        @Value("${halo.external-url:#{null}}") URL externalUrl) {
        this.externalUrl = externalUrl;
    }

    @Override
    public URL getRaw() {
        return externalUrl;
    }
}
