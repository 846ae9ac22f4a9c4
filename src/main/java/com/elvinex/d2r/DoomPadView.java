package com.elvinex.d2r;

import android.content.Context;

/** The pad of builds without D3: D3PadView's pad (a FrontMenu.Pad view) under another name. */
class DoomPadView extends D3PadView {
    DoomPadView(Context c) {
        super(c);
    }
}
