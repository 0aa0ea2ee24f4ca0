/*
 * Configures Glide to prefer 32-bit ARGB_8888 decoding for loaded images and adds no extra
 * components.
 */
package com.bradetec.azzalzalah;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(final Context context, final Glide glide) {
	}
}
