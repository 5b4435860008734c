/*
 * The render view: the
 * TextureView that SimpleMiraVideo draws the stream into (layout mira_video); SimpleMiraVideo's
 * layout proxy places it over the video's area.
 */
package com.example.miravideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class MySurfaceView extends TextureView {

    public MySurfaceView(Context context) {
        super(context);
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
