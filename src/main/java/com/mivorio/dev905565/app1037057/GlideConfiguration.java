package com.mivorio.dev905565.app1037057;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer 32-bit ARGB bitmaps when decoding images
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
