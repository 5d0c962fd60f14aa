package run.halo.app.infra;

import java.net.URL;

public interface ExternalUrlSupplier {

    /**
     * The external URL as configured, or null when none is.
     */
    URL getRaw();
}
