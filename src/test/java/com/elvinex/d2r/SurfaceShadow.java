package com.elvinex.d2r;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's surface: a SurfaceView whose holder has a real Surface (an ImageReader's) of the view's size. */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {
    @RealObject SurfaceView real;
    private Holder holder;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        if (holder == null) holder = new Holder();
        return holder;
    }

    /** Tells the callbacks that the surface exists with the view's size, as a device does after layout. */
    void create() {
        Holder h = (Holder) getHolder();
        for (SurfaceHolder.Callback c : h.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            c.surfaceCreated(h);
            c.surfaceChanged(h, android.graphics.PixelFormat.RGBA_8888, real.getWidth(), real.getHeight());
        }
    }

    final class Holder extends FakeSurfaceHolder {
        private final Surface surface = android.media.ImageReader.newInstance(
                Math.max(1, real.getWidth()), Math.max(1, real.getHeight()),
                android.graphics.PixelFormat.RGBA_8888, 2).getSurface();

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public android.graphics.Rect getSurfaceFrame() {
            return new android.graphics.Rect(0, 0, real.getWidth(), real.getHeight());
        }
    }
}
