/*
 * Backs the notifier config store with the extension client, looking up the ConfigMap named after
 * the notifier.
 */
package run.halo.app.notification;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Reads the JSON text under "sender" of the ConfigMap named after the notifier.
 */
@Component
@RequiredArgsConstructor
public class DefaultNotifierConfigStore implements NotifierConfigStore {

    private final ReactiveExtensionClient client;

    @Override
    public Mono<JsonNode> fetchSenderConfig(String notifierName) {
        // A missing ConfigMap or a missing sender key gives an empty Mono, because mapNotNull
        // drops the null. Text that is not JSON fails the Mono, since readTree runs inside
        // fromCallable.
        return client.fetch(ConfigMap.class, notifierName)
            .mapNotNull(configMap -> configMap.getData().get("sender"))
            .flatMap(json -> Mono.fromCallable(() -> JsonUtils.DEFAULT_JSON_MAPPER.readTree(json)));
    }
}
