package run.halo.app.extension;

import lombok.Data;

/**
 * An object kept by the extension client under its type and metadata name.
 */
@Data
public abstract class AbstractExtension {

    private Metadata metadata;
}
