package run.halo.app.extension;

import java.util.Comparator;
import java.util.function.Predicate;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Fetches and writes extensions by type and metadata name. Each write moves the version on; an
 * update must carry the stored version.
 */
public interface ReactiveExtensionClient {

    <E extends AbstractExtension> Mono<E> fetch(Class<E> type, String name);

    /**
     * The comparator may be null.
     */
    <E extends AbstractExtension> Flux<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator);

    <E extends AbstractExtension> Mono<E> create(E extension);

    <E extends AbstractExtension> Mono<E> update(E extension);

    /**
     * Emits the extension that was deleted.
     */
    <E extends AbstractExtension> Mono<E> delete(E extension);
}
