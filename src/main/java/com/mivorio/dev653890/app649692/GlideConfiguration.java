package com.mivorio.dev653890.app649692;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a
{	
	@Override
	public final void a(GlideBuilder builder)
	{
		// Prefers 32-bit ARGB_8888 decoding, using more memory than RGB_565.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
