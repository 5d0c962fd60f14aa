package run.halo.app.infra.utils;

import java.net.URI;
import java.net.URISyntaxException;

public final class PathUtils {

    private PathUtils() {
    }

    /**
     * True for a URI with a scheme, false for a path and for text that is not a URI.
     */
    public static boolean isAbsoluteUri(String uri) {
        try {
            return new URI(uri).isAbsolute();
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
