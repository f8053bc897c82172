package com.syrevan.EVOCHealthClub.lazyImages;

import android.content.Context;

/**
 * The lazy loader of the employees' (instructors') photos, with a cache of its own apart from the
 * members' photos.
 */
public class ImageLoaderImageProf extends ImageLoader {

    public ImageLoaderImageProf(Context context) {
        super(context);
    }
}
