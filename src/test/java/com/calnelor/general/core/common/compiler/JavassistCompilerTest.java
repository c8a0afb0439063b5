package com.calnelor.general.core.common.compiler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calnelor.general.core.collect.DataStore;
import com.calnelor.general.core.util.ElasticJob;

import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class JavassistCompilerTest {

    private final Compiler compiler = new JavassistCompiler();

    @Test
    @SuppressWarnings("unchecked")
    void compiledClassWorks() throws ReflectiveOperationException {
        Class<?> type = compiler.compile(String.join("\n",
                "package com.calnelor.general.core.common.compiler;",
                "import java.util.List;",
                "import java.util.ArrayList;",
                "public class Counter implements java.util.function.Supplier {",
                "  private List items = new ArrayList();",
                "  public Counter(String first) { items.add(first); }",
                "  public Object get() { return \"items:\" + items.size(); }",
                "}"), getClass().getClassLoader());

        Supplier<Object> counter = (Supplier<Object>) type.getConstructor(String.class).newInstance("a");
        assertThat(type.getName()).isEqualTo("com.calnelor.general.core.common.compiler.Counter");
        assertThat(counter.get()).isEqualTo("items:1");
    }

    @Test
    void sourceThatDoesNotCompileIsRefused() {
        assertThatThrownBy(() -> compiler.compile("public interface Nothing {}", getClass().getClassLoader()))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> compiler.compile("public class Broken { public int get() { return unknown; } }",
                getClass().getClassLoader())).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void emptyImplementationDoesNothing() {
        DataStore store = compiler.createEmptyImpl(DataStore.class);
        store.del("a", "b");
        ElasticJob<?> job = compiler.createEmptyImpl(ElasticJob.class);
        job.execute(messages -> {
            throw new AssertionError("never called");
        });

        assertThat(store.setMap("a", Map.of("k", 1))).isZero();
        assertThat(store.getMap("a")).isNull();
        assertThat(store.incrementAndGet("a")).isZero();
    }
}
