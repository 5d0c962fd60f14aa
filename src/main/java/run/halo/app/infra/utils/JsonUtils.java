package run.halo.app.infra.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

public final class JsonUtils {

    /**
     * Reads and writes java.time values, and ignores unknown fields.
     */
    public static final ObjectMapper DEFAULT_JSON_MAPPER = Jackson2ObjectMapperBuilder.json().build();

    private JsonUtils() {
    }
}
