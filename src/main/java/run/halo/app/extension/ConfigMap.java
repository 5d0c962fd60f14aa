/*
 * A named extension holding settings as string key-value pairs.
 */
package run.halo.app.extension;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ConfigMap extends AbstractExtension {

    private Map<String, String> data;
}
