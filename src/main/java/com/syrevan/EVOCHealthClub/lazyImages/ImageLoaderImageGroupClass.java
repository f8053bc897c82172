package com.syrevan.EVOCHealthClub.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;

import com.syrevan.EVOCHealthClub.VirtualGymListClassesActivity.ClassesItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Loads a group class picture once and hands it to every class of the week that uses it.
 */
public class ImageLoaderImageGroupClass extends ImageLoader {

    public ImageLoaderImageGroupClass(Context context) {
        super(context);
    }

    /**
     * Downloads url (or takes it from the cache) and sets it as the picture of every class in
     * aulasDaSemana whose nome_imagem is imageName.
     */
    public void DisplayImage(String url, final LinkedHashMap<String, ArrayList<ClassesItem>> aulasDaSemana, final String imageName) {
        load(url, new BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                for (ArrayList<ClassesItem> aulas : aulasDaSemana.values()) {
                    for (ClassesItem aula : aulas) {
                        if (imageName.equals(aula.nome_imagem))
                            aula.imagem = bitmap;
                    }
                }
            }
        });
    }
}
