package run.halo.app.infra;

public interface ExternalLinkProcessor {

    /**
     * Puts the external URL in front of a relative link.
     */
    String processLink(String link);
}
