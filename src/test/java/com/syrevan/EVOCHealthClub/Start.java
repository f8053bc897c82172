/*
 * Opens the login activity at a fixed screen size, prints every visible text or hint in its view
 * tree and saves the drawn screen as a PNG under target. The test asserts nothing: it reports what
 * the first screen shows.
 */
package com.syrevan.EVOCHealthClub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The program's start (see README): the stand-in server, then the login screen, written out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window, so the decor view has been measured and has a size before it is drawn.
        VirtualGymMainLoginActivity login = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().visible().get();
        View root = login.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen " + login.getClass().getSimpleName() + " shows:\n" + texts);
        // The qualifiers fix a 360x640 dp screen at xhdpi, which is 2x density, so the full window
        // is 720x1280 pixels; NATIVE graphics mode makes draw() paint real pixels into this
        // bitmap.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is invisible or gone ends the walk for its whole subtree, so text inside a
        // hidden container is never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // An empty field shows its hint, so the hint is reported in place of the empty text; a
            // view with neither adds no line.
            CharSequence shown = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (shown != null && shown.length() > 0) texts.append("  ").append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
