package com.syrevan.EVOCHealthClub.lazyImages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrevan.EVOCHealthClub.library.AulasGrupo;
import com.syrevan.EVOCHealthClub.library.Constants;
import com.syrevan.EVOCHealthClub.library.LayoutUtilities;
import com.syrevan.EVOCHealthClub.library.ListaPlanoTreino;
import com.syrevan.EVOCHealthClub.library.SubPlanoTreino;

/**
 * Loads the pictures of a training plan's exercises, and is the list adapter of exercise
 * pictures: one row per picture URL, with the exercise's name beside it, the picture loaded
 * lazily by an ImageLoader. Without URLs the list is empty.
 */
public class LazyAdapterExeImages extends BaseAdapter {

    private Activity activity;
    private String[] imageUrls;
    private String[] names;
    private ImageLoader imageLoader;

    /**
     * Each exercise of planoTreino (group classes aside) still without a picture gets it from
     * AMAZON_IMAGES_URL + its type's folder + its id + ".png", set on the main thread through
     * setImageExercise, which tells the screens showing it. The rows come from the two arrays
     * (URLs and names, index by index).
     */
    public LazyAdapterExeImages(Activity activity, ListaPlanoTreino planoTreino, String[] imageUrls, String[] names) {
        this.activity = activity;
        this.imageUrls = imageUrls;
        this.names = names;
        this.imageLoader = new ImageLoader(activity.getApplicationContext());
        if (planoTreino == null)
            return;
        for (final SubPlanoTreino exercicio : planoTreino.receberTodosExercicios()) {
            if (exercicio instanceof AulasGrupo || exercicio.getImageExercise() != null)
                continue;
            // The type's folder is its class name with a small first letter: treinoFuncional,
            // cardioFitness, musculacao, alongamentos.
            String tipo = exercicio.getClass().getSimpleName();
            String url = Constants.AMAZON_IMAGES_URL + Character.toLowerCase(tipo.charAt(0)) + tipo.substring(1) + "/" + exercicio.getIdExercicio() + ".png";
            imageLoader.load(url, new ImageLoader.BitmapCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    exercicio.setImageExercise(bitmap);
                }
            });
        }
    }

    @Override
    public int getCount() {
        return imageUrls == null ? 0 : imageUrls.length;
    }

    @Override
    public Object getItem(int position) {
        return imageUrls[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int size = LayoutUtilities.dp2px(activity, 60);
            row.addView(new ImageView(activity), new LinearLayout.LayoutParams(size, size));
            TextView text = new TextView(activity);
            text.setPadding(LayoutUtilities.dp2px(activity, 8), 0, 0, 0);
            row.addView(text);
        }
        ImageView image = (ImageView) row.getChildAt(0);
        TextView text = (TextView) row.getChildAt(1);
        text.setText(names != null && position < names.length ? names[position] : "");
        imageLoader.DisplayImage(imageUrls[position], image);
        return row;
    }
}
