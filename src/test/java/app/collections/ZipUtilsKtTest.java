/*
 * Checks that ZipUtilsKt.zip pairs items by position and stops at the shorter list, so the third
 * number has no pair.
 */
package app.collections;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

public class ZipUtilsKtTest {
    @Test
    public void pairsUpToTheShorter() {
        List<?> pairs = ZipUtilsKt.zip(Arrays.asList(1, 2, 3), Arrays.asList("a", "b"));
        assertEquals(Arrays.asList(new Pair<>(1, "a"), new Pair<>(2, "b")), pairs);
    }
}
