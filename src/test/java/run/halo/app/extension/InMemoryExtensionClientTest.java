/*
 * Exercises the in-memory client's copy and version rules on one user. Changes to a fetched object
 * reach the store only through update, an update from an older copy fails, creating an existing
 * name fails, and delete emits the last stored state.
 */
package run.halo.app.extension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;

import run.halo.app.TestData;
import run.halo.app.core.extension.User;

class InMemoryExtensionClientTest {

    @Test
    void changesCountOnlyThroughUpdateOfTheStoredVersion() {
        var client = new InMemoryExtensionClient();
        var user = TestData.createUser(client, "u", "13800000000");
        var first = client.fetch(User.class, "u").block();
        // Both copies carry version 1; after the update below the store holds 2, which makes stale
        // out of date.
        var stale = client.fetch(User.class, "u").block();

        first.getSpec().setPhone("13900000000");
        // Editing the fetched object alone leaves the stored phone unchanged.
        assertThat(client.fetch(User.class, "u").block().getSpec().getPhone()).isEqualTo("13800000000");
        client.update(first).block();
        assertThat(client.fetch(User.class, "u").block().getSpec().getPhone()).isEqualTo("13900000000");

        assertThatThrownBy(() -> client.update(stale).block())
            .isInstanceOf(OptimisticLockingFailureException.class);
        // user is the object create emitted, still named u.
        assertThatThrownBy(() -> client.create(user).block()).isInstanceOf(DuplicateKeyException.class);
        assertThat(client.delete(user).block().getSpec().getPhone()).isEqualTo("13900000000");
        assertThat(client.fetch(User.class, "u").blockOptional()).isEmpty();
    }
}
