/*
 * Describes one image drawn in place of a placeholder or matching text, using the text "img" when
 * no placeholder is given. Constructors take either a Bitmap or a drawable resource id, and a
 * resource id is decoded once through BitmapFactory during construction. The gravity and
 * convertMode fields assigned here are inherited from BaseSpecialUnit. Most setters return this,
 * so options can be chained after construction; setClickable and setBitmap return void.
 */
package rc.letshow.ui.component.simplifyspan.unit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import rc.letshow.util.ResourceUtils;

public class ImageUnit extends BaseSpecialUnit {
    private static final String DEF_IMG_PLACEHOLDER = "img";

    private Bitmap bitmap;
    /**
     * Fixed draw size; width and height both stay 0 when a constructor without them is used, until
     * setWidth or setHeight is called.
     */
    private int width;//固定宽度
    private int height;//固定高度
    private int paddingLeft;//这边只添加两边的padding
    private int paddingRight;

    private int bgColor;//绘制图片背景
    /**
     * Starts at 1 (unscaled), and setScale clamps negative input to 0, so this field never holds a
     * negative number.
     */
    private float scale = 1F; //Bitmap scale
    private boolean isClickable;


    public ImageUnit(String placeholderOrContent, Bitmap bitmap) {
        super(placeholderOrContent);
        this.bitmap = bitmap;
    }

    public ImageUnit(String placeholderOrContent, Bitmap bitmap, int width, int height) {
        super(placeholderOrContent);
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    /**
     * The only constructor that sets gravity directly; the others keep the inherited value until
     * setGravity is called.
     */
    public ImageUnit(String placeholderOrContent, Bitmap bitmap, int width, int height, int gravity) {
        super(placeholderOrContent);
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.gravity = gravity;
    }

    public ImageUnit(Bitmap bitmap) {
        this(DEF_IMG_PLACEHOLDER, bitmap);
    }

    public ImageUnit(Bitmap bitmap, int width, int height) {
        this(DEF_IMG_PLACEHOLDER, bitmap, width, height);
    }

    /**
     * Decodes resId with the app Resources at construction time; BitmapFactory.decodeResource
     * returns null when the resource cannot be decoded, and that null is stored as the bitmap.
     */
    public ImageUnit(int resId, int width, int height) {
        this(DEF_IMG_PLACEHOLDER
                , BitmapFactory.decodeResource(ResourceUtils.getResources(), resId)
                , width
                , height);
    }

    public ImageUnit(int resId) {
        this(DEF_IMG_PLACEHOLDER, BitmapFactory.decodeResource(ResourceUtils.getResources(), resId));
    }

    public ImageUnit(Bitmap bitmap, int width, int height, int gravity) {
        this(DEF_IMG_PLACEHOLDER, bitmap, width, height, gravity);
    }

    public ImageUnit setBgColor(int bgColor) {
        this.bgColor = bgColor;
        return this;
    }

    public ImageUnit setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ImageUnit setConvertMode(int mode) {
        this.convertMode = mode;
        return this;
    }

    public boolean isClickable() {
        return isClickable;
    }

    /**
     * Unlike the option setters above, this returns void and so cannot be chained.
     */
    public void setClickable(boolean clickable) {
        isClickable = clickable;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ImageUnit setWidth(int width) {
        this.width = width;
        return this;
    }

    public ImageUnit setHeight(int height) {
        this.height = height;
        return this;
    }

    public int getBgColor() {
        return bgColor;
    }

    public ImageUnit setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
        return this;
    }

    public ImageUnit setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
        return this;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Example: setScale(-0.5F) stores 0F and setScale(2F) stores 2F; NaN is not less than 0, so it
     * is stored unchanged.
     */
    public ImageUnit setScale(float scale) {
        if (scale < 0)
            scale = 0F;
        this.scale = scale;
        return this;
    }
}
