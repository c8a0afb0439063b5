package com.calnelor.general.core.switchs;

import static org.assertj.core.api.Assertions.assertThat;

import com.ctrip.framework.apollo.mockserver.EmbeddedApollo;
import com.calnelor.general.core.TestSupport;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Jobs 9 and 10: switches per tenant, flipped through Apollo without restart.
 */
class SwitchApolloTest {

    static final String ENABLE = "xforce.gen-tool.switcher.all-electric.enable";

    static final List<Set<String>> CHANGES = new CopyOnWriteArrayList<>();

    /**
     * apollo-mockserver's config service, on a local port.
     */
    static class ConfigService extends EmbeddedApollo {

        void start() throws Throwable {
            before();
        }

        void stop() {
            after();
        }
    }

    static {
        // remote mode: the client asks the config service
        System.clearProperty("env");
    }

    static final ConfigService apollo = new ConfigService();

    static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() throws Throwable {
        apollo.start();
        apollo.addOrModifyProperty("application", ENABLE, "false");
        apollo.addOrModifyProperty("application", "xforce.gen-tool.switcher.all-electric.enable-tenant-ids", "1001");
        apollo.addOrModifyProperty("application", "xforce.gen-tool.switcher.all-electric-verify.enable-tenant-ids", "1001");
        context = new SpringApplicationBuilder(TestSupport.App.class).web(WebApplicationType.NONE)
                .listeners(event -> {
                    if (event instanceof EnvironmentChangeEvent) {
                        CHANGES.add(((EnvironmentChangeEvent) event).getKeys());
                    }
                }).run();
    }

    @AfterAll
    static void stop() {
        context.close();
        apollo.stop();
    }

    @Test
    void switchOpensOnlyForListedTenantsUntilApolloEnablesIt() throws InterruptedException {
        SwitchService switches = context.getBean(SwitchService.class);
        assertThat(switches.open(SwitchTypeEnum.ALL_ELECTRIC, 1001L)).isTrue();
        assertThat(switches.closed(SwitchTypeEnum.ALL_ELECTRIC, 5L)).isTrue();
        assertThat(switches.open(SwitchTypeEnum.ALL_ELECTRIC, null)).isFalse();
        // no enable flag: only the listed tenants
        assertThat(switches.open(SwitchTypeEnum.ALL_ELECTRIC_VERIFY, 1001L)).isTrue();
        assertThat(switches.open(SwitchTypeEnum.ALL_ELECTRIC_VERIFY, 5L)).isFalse();

        apollo.addOrModifyProperty("application", "other.key", "1");
        for (int i = 0; i < 100 && null == context.getEnvironment().getProperty("other.key"); i++) {
            Thread.sleep(100);
        }
        assertThat(context.getEnvironment().getProperty("other.key")).isEqualTo("1");
        assertThat(CHANGES).isEmpty();

        apollo.addOrModifyProperty("application", ENABLE, "true");
        for (int i = 0; i < 100 && switches.closed(SwitchTypeEnum.ALL_ELECTRIC, 5L); i++) {
            Thread.sleep(100);
        }
        assertThat(switches.open(SwitchTypeEnum.ALL_ELECTRIC, 5L)).isTrue();
        assertThat(CHANGES).containsExactly(Set.of(ENABLE));
    }
}
