/*
 * Callback receiving a view's four edges plus its width and height.
 */
package com.example.miravideo;

import android.view.View;

public interface IMiraVideoLayoutProxy {
    void onLayout(View view,int left, int top, int right, int bottom,int width, int height);
}
