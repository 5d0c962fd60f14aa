/*
 * Makes relative links absolute by prefixing the configured external URL; blank links, absolute
 * URIs, or a missing external URL return the link unchanged.
 */
package run.halo.app.infra;

import java.net.URL;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import run.halo.app.infra.utils.PathUtils;

@Component
@RequiredArgsConstructor
public class DefaultExternalLinkProcessor implements ExternalLinkProcessor {

    private final ExternalUrlSupplier externalUrlSupplier;

    @Override
    public String processLink(String link) {
        URL externalLink = externalUrlSupplier.getRaw();
        if (StringUtils.isBlank(link) || externalLink == null || PathUtils.isAbsoluteUri(link)) {
            return link;
        }
        return append(externalLink.toString(), link);
    }

    String append(String externalLink, String link) {
        return StringUtils.removeEnd(externalLink, "/")
            + StringUtils.prependIfMissing(link, "/");
    }
}
