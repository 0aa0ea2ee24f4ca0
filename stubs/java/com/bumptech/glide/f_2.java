/*
 * Stand-in for Glide's builder: g is the decode format that images are decoded in.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {

    public DecodeFormat g = DecodeFormat.DEFAULT;
}
