package run.halo.app.extension;

import lombok.Data;

@Data
public class Metadata {

    private String name;

    /**
     * Moved on by each write of the extension client; an update must carry the stored one.
     */
    private Long version;
}
