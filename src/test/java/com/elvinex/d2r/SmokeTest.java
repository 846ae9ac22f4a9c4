package com.elvinex.d2r;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Host h = Host.start();
        System.out.println("W=" + h.a.gameSurface().getWidth() + " lib=" + h.a.libraryLoaded() + " valid=" + h.a.gameSurface().getHolder().getSurface().isValid());
        System.out.println(h.screen());
        System.out.println(h.log());
        assertTrue(h.log(), h.started());
    }
}
