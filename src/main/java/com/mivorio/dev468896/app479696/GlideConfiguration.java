/*
 * Configures Glide, when loaded as a module, to prefer full 32-bit ARGB_8888 bitmaps when decoding
 * images, and registers no extra components.
 */
package com.mivorio.dev468896.app479696;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public final void registerComponents(Context context, Glide glide) {
  }
}
