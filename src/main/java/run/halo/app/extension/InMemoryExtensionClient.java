/*
 * Implements the extension client over a map from type to a map from name to JSON tree. Every read
 * converts stored JSON into a new object, and writes serialize the argument, so handed-out objects
 * never share state with the store. Create and update both go through write, which runs its check
 * and the version bump inside one atomic compute on the name.
 */
package run.halo.app.extension;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import static run.halo.app.infra.utils.JsonUtils.DEFAULT_JSON_MAPPER;

/**
 * Keeps extensions in memory per type and name as JSON, so each caller works on its own copy.
 */
@Component
public class InMemoryExtensionClient implements ReactiveExtensionClient {

    /**
     * Writes key this by the argument's runtime class, reads by the class asked for.
     */
    private final Map<Class<?>, Map<String, JsonNode>> store = new ConcurrentHashMap<>();

    @Override
    public <E extends AbstractExtension> Mono<E> fetch(Class<E> type, String name) {
        // A missing name makes read return null, which fromCallable turns into an empty Mono.
        return Mono.fromCallable(() -> read(extensions(type).get(name), type));
    }

    @Override
    public <E extends AbstractExtension> Flux<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        return Flux.defer(() -> {
            var found = Flux.fromIterable(extensions(type).values())
                .map(json -> read(json, type))
                .filter(predicate);
            // With a null comparator the order is the hash map's iteration order, which is not
            // defined.
            return comparator == null ? found : found.sort(comparator);
        });
    }

    @Override
    public <E extends AbstractExtension> Mono<E> create(E extension) {
        return write(extension, stored -> {
            // stored is the current entry read back as an object, or null when the name is free.
            if (stored != null) {
                throw new DuplicateKeyException(extension.getMetadata().getName() + " exists");
            }
        });
    }

    @Override
    public <E extends AbstractExtension> Mono<E> update(E extension) {
        return write(extension, stored -> {
            // A missing entry fails too, so update never creates. Versions must be equal: stored 2
            // against a caller's 1 fails, and null equals only null.
            if (stored == null || !Objects.equals(stored.getMetadata().getVersion(),
                extension.getMetadata().getVersion())) {
                throw new OptimisticLockingFailureException(
                    extension.getMetadata().getName() + " has been changed");
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends AbstractExtension> Mono<E> delete(E extension) {
        // Emits the removed entry as an object, or empty when no entry had that name.
        var type = (Class<E>) extension.getClass();
        return Mono.fromCallable(
            () -> read(extensions(type).remove(extension.getMetadata().getName()), type));
    }

    /**
     * Stores a copy with the next version once the check passes against the stored one.
     */
    @SuppressWarnings("unchecked")
    private <E extends AbstractExtension> Mono<E> write(E extension, Consumer<E> check) {
        var type = (Class<E>) extension.getClass();
        // compute is atomic per key in ConcurrentHashMap, so two writers of one name cannot both
        // pass the check. A check that throws leaves the entry unchanged and fails the Mono.
        return Mono.fromCallable(() -> read(extensions(type).compute(
            extension.getMetadata().getName(), (name, stored) -> {
                check.accept(read(stored, type));
                ObjectNode json = DEFAULT_JSON_MAPPER.valueToTree(extension);
                // The tree gets one more than the argument's version: null stores 1, and an update
                // carrying 1 stores 2. The emitted copy has the new version, the argument keeps
                // the old one, so callers must fetch again before another update.
                var version = extension.getMetadata().getVersion();
                ((ObjectNode) json.get("metadata")).put("version", version == null ? 1 : version + 1);
                return json;
            }), type));
    }

    private Map<String, JsonNode> extensions(Class<?> type) {
        // Creates the per-type map on first use, so an unknown type reads as empty.
        return store.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    private static <E> E read(JsonNode json, Class<E> type) {
        // Null passes through, so missing entries end up as empty Monos.
        return json == null ? null : DEFAULT_JSON_MAPPER.convertValue(json, type);
    }
}
