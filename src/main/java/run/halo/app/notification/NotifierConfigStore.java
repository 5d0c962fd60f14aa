package run.halo.app.notification;

import com.fasterxml.jackson.databind.JsonNode;

import reactor.core.publisher.Mono;

public interface NotifierConfigStore {

    /**
     * The sender settings saved for the named notifier, or empty when there are none.
     */
    Mono<JsonNode> fetchSenderConfig(String notifierName);
}
