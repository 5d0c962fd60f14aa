/*
 * Checks the external-link processor with an external URL that ends in a slash. Relative links,
 * with or without a leading slash, are joined to that base with no doubled slash and no space
 * encoding. Absolute URLs, mailto links and blank strings come back unchanged.
 */
package run.halo.app.infra;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(properties = "halo.external-url=https://example.com/blog/")
class DefaultExternalLinkProcessorTest {

    @Autowired
    ExternalLinkProcessor processor;

    @Test
    void prependsExternalUrlToRelativeLinks() {
        assertThat(processor.processLink("/posts/1")).isEqualTo("https://example.com/blog/posts/1");
        assertThat(processor.processLink("posts/a b")).isEqualTo("https://example.com/blog/posts/a b");
        assertThat(processor.processLink("https://other.org/x")).isEqualTo("https://other.org/x");
        assertThat(processor.processLink("mailto:a@b.org")).isEqualTo("mailto:a@b.org");
        assertThat(processor.processLink(" ")).isEqualTo(" ");
        // When the supplier holds null, there is no base to prepend, so even a relative link is
        // returned as given.
        assertThat(new DefaultExternalLinkProcessor(new HaloPropertiesExternalUrlSupplier(null))
            .processLink("/posts/1")).isEqualTo("/posts/1");
    }
}
