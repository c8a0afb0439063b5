package com.calnelor.general.core.extention;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calnelor.general.core.collect.DataStore;
import com.calnelor.general.core.common.compiler.Compiler;
import com.calnelor.general.core.common.compiler.JavassistCompiler;

import io.vavr.Tuple;

import org.junit.jupiter.api.Test;

class ExtensionLoaderTest {

    @SPI("hello")
    public interface Greeter {

        String greet();
    }

    /**
     * Registered as "hello" in the test's META-INF/general.
     */
    public static class FixedGreeter implements Greeter {

        private final String text;

        public FixedGreeter(String text) {
            this.text = text;
        }

        @Override
        public String greet() {
            return text;
        }
    }

    @Test
    void defaultExtensionIsTheOneNamedBySpiAndIsShared() {
        Compiler compiler = ExtensionLoader.getExtensionLoader(Compiler.class).getDefaultExtension();

        assertThat(compiler).isInstanceOf(JavassistCompiler.class)
                .isSameAs(ExtensionLoader.getExtensionLoader(Compiler.class).getDefaultExtension());
    }

    @Test
    void nothingRegisteredGivesNullAndAPlainInterfaceIsRefused() {
        assertThat(ExtensionLoader.getExtensionLoader(DataStore.class).getDefaultExtension()).isNull();
        assertThatThrownBy(() -> ExtensionLoader.getExtensionLoader(Runnable.class))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void constructorArgumentsReachTheExtension() {
        Greeter greeter = ExtensionLoader.getExtensionLoader(Greeter.class)
                .getDefaultExtension(Tuple.of(new Class[]{String.class}, new Object[]{"hi"}));

        assertThat(greeter.greet()).isEqualTo("hi");
    }
}
