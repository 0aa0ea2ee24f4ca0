package com.bradetec.azzalzalah;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	@Override
    public final void a(final f_2 builder) {
		// Prefer decoding images as ARGB_8888, keeping alpha and full color depth.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
