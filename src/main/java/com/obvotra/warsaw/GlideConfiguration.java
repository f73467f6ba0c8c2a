package com.obvotra.warsaw;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Every builder passed in gets g set to PREFER_ARGB_8888.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
