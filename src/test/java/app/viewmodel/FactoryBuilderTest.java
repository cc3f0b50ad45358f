/*
 * Checks two things. FactoryBuilder's factory builds view models from initializers keyed by Kotlin
 * class, where a later initializer for the same class replaces the earlier one and an unregistered
 * class is refused. MutableExtras can be copied and then extended without touching the source.
 */
package app.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import org.junit.Test;

import kotlin.jvm.JvmClassMappingKt;

public class FactoryBuilderTest {
    static class Counter extends ViewModel {
        final Object seed;

        Counter(Object seed) {
            this.seed = seed;
        }
    }

    static class Other extends ViewModel {
    }

    /**
     * An empty anonymous subclass gives a key of its own, so the same instance has to be used to
     * put and to get.
     */
    private static final CreationExtras.Key<String> NAME = new CreationExtras.Key<String>() {
    };

    @Test
    public void createsTheRegisteredModelWithTheLastInitializer() {
        FactoryBuilder builder = new FactoryBuilder();
        builder.addInitializer(JvmClassMappingKt.getKotlinClass(Counter.class), extras -> new Counter("first"));
        builder.addInitializer(JvmClassMappingKt.getKotlinClass(Counter.class),
                extras -> new Counter(((CreationExtras) extras).get(NAME)));
        ViewModelProvider.Factory factory = builder.build();

        MutableExtras extras = new MutableExtras();
        extras.put(NAME, "second");
        // The second initializer reads NAME from the extras passed to create. Getting "second"
        // proves both that it replaced the first and that the extras reach it.
        assertEquals("second", ((Counter) factory.create(Counter.class, extras)).seed);
        assertThrows(IllegalArgumentException.class, () -> factory.create(Other.class, extras));
    }

    @Test
    public void mutableExtrasCopyAndExtend() {
        MutableExtras first = new MutableExtras();
        first.put(NAME, "team");
        MutableExtras copy = new MutableExtras(first);
        CreationExtras.Key<Integer> number = new CreationExtras.Key<Integer>() {
        };
        // The copy starts with the source's entries, and adding here must leave first without the
        // new key, as the last assertion checks.
        copy.put(number, 7);

        assertSame("team", copy.get(NAME));
        assertEquals(Integer.valueOf(7), copy.get(number));
        assertEquals(null, first.get(number));
    }
}
