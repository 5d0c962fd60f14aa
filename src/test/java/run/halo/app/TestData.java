/*
 * Builds test fixtures through the extension client and blocks on each write, so the steps of a
 * test run in order.
 */
package run.halo.app;

import java.util.Map;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

public final class TestData {

    public static final String LOCAL_SMS = "{\"enable\":true,\"provider\":\"local\"}";

    public static User createUser(ReactiveExtensionClient client, String name, String phone) {
        var user = new User();
        user.setMetadata(new Metadata());
        user.getMetadata().setName(name);
        user.setSpec(new User.UserSpec());
        user.getSpec().setPhone(phone);
        // Emits the stored copy, which carries version 1 since the new user had none.
        return client.create(user).block();
    }

    public static void saveSmsSettings(ReactiveExtensionClient client, String json) {
        // Fetching first lets repeated calls update the existing map instead of failing create
        // with a duplicate key.
        var configMap = client.fetch(ConfigMap.class, "default-sms-notifier").block();
        var created = configMap == null;
        if (created) {
            configMap = new ConfigMap();
            configMap.setMetadata(new Metadata());
            configMap.getMetadata().setName("default-sms-notifier");
        }
        // The fetched copy already carries the stored version, so the update passes the version
        // check.
        configMap.setData(Map.of("sender", json));
        (created ? client.create(configMap) : client.update(configMap)).block();
    }
}
