package run.halo.app.security.jackson2;

import com.fasterxml.jackson.databind.module.SimpleModule;

import org.springframework.security.jackson2.SecurityJackson2Modules;

/**
 * For this program's own security types in a session; it has none yet. Like Spring Security's
 * modules, it enables their default typing on the mapper.
 */
public class HaloSecurityJackson2Module extends SimpleModule {

    @Override
    public void setupModule(SetupContext context) {
        SecurityJackson2Modules.enableDefaultTyping(context.getOwner());
    }
}
