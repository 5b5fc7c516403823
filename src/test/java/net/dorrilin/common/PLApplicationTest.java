/*
 * Checks that, once Robolectric has created the application, PLApplication returns that same
 * application as its context, an open database helper and a non-null tracker.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PLApplicationTest {

    @Test
    public void startsWithItsDatabaseOpen() {
        assertSame(RuntimeEnvironment.getApplication(), PLApplication.getContext());
        assertTrue(PLApplication.getHelper().isOpen());
        assertTrue(PLApplication.getTracker() != null);
    }
}
