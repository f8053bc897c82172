/*
 * MediaController that ignores any requested timeout and always calls the parent with 0, which in
 * Android's MediaController means no auto-hide, so the controls stay until hide() is called.
 */
package com.syrevan.EVOCHealthClub.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class MyMediaController extends MediaController {

    public MyMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    public MyMediaController(Context context) {
        super(context);
    }

    // Mantém os controlos sempre visíveis
    @Override
    public void show(int timeout) {
        super.show(0);
    }
}
