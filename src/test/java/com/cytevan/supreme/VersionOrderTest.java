/*
 * JUnit tests for `VersionOrder.compare`, run under Robolectric, showing its ordering and its
 * rejection of labels that are not versions.
 */
package com.cytevan.supreme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionOrderTest {
    @Test
    public void comparesCoreThenPreRelease() {
        assertEquals(0, VersionOrder.compare("v1.2", "1.2.0+build.7"));
        assertEquals(1, VersionOrder.compare("1.10.0", "1.9.9"));
        assertEquals(1, VersionOrder.compare("1.0.0", "1.0.0-rc.1"));
        assertEquals(-1, VersionOrder.compare("1.0.0-alpha", "1.0.0-alpha.1"));
        assertEquals(-1, VersionOrder.compare("1.0.0-2", "1.0.0-beta"));
        assertEquals(1, VersionOrder.compare("1.0.0-rc.11", "1.0.0-rc.2"));
    }

    @Test
    public void rejectsLabelsThatAreNotVersions() {
        // Both a non-numeric label and null throw rather than returning an order.
        assertThrows(IllegalArgumentException.class, () -> VersionOrder.compare("latest", "1.0"));
        assertThrows(IllegalArgumentException.class, () -> VersionOrder.compare(null, "1.0"));
    }
}
