/*
 * Drawing and lookup helpers for user badges. Several methods compose bitmaps on a Canvas from
 * resources or given bitmaps: level plates, fan badges, singer tags and red-pack codes. Others
 * turn a level number into a drawable resource id by building a name and resolving it through
 * Utils.getStaticIntValue with a fallback id. setupNameAndLv ties these together, placing rich,
 * MVP or VIP and fan-level icons in front of a user name in a TextView. No state is kept; beyond
 * their arguments, the methods read only resources, the application context and, for role lookups,
 * the current user's sex.
 */
package rc.letshow.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;

import rc.letshow.AppApplication;
import rc.letshow.common.utils.Utils;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.component.simplifyspan.SimplifySpanBuilder;
import rc.letshow.ui.component.simplifyspan.unit.ImageUnit;
import rc.letshow.ui.component.simplifyspan.unit.TextUnit;

public class UiUtils {
    private static final String TAG = "UiUtils";

    private UiUtils() {
    }

    /**
     * Copies icon into a new ARGB_8888 bitmap and writes txt in white, centered in iconRect. The
     * text size starts at the rect height and drops by one pixel per pass until the measured width
     * plus one fits the rect width, so long labels shrink rather than overflow sideways.
     */
    public static Bitmap createActiveBitmap(Bitmap icon, Rect iconRect, String txt) {
        int bw = icon.getWidth();
        int bh = icon.getHeight();
        Bitmap newbmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        // Marks the bitmap as 320 dpi (xhdpi), so it is scaled as such when drawn.
        newbmp.setDensity(320);
        Canvas cv = new Canvas(newbmp);
        Rect newDst = new Rect(0, 0, bw, bh);
        cv.drawBitmap(icon, newDst, newDst, null);
        int h = iconRect.height();
        int w = iconRect.width();
        float textSize = h;

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);
        // Reads back the size the Paint actually holds, so the loop decrements from that value.
        textSize = textPaint.getTextSize();
        Paint.FontMetrics fm = null;
        // shrink the text until it fits into the icon rect
        do {
            fm = textPaint.getFontMetrics();
            int txtw = (int) textPaint.measureText(txt) + 1;
            if (txtw > w) {
                textSize = textSize - 1;
                textPaint.setTextSize(textSize);
            } else {
                break;
            }
        } while (true);


        // This baseline puts the text box's vertical center on the rect's center, with both halves
        // using integer division. Example: h = 40, fm.top = -36 and fm.bottom = 9 give txth = 45
        // and y = 20 + 22 + top - 9 = top + 33.
        int txth = (int) (fm.bottom - fm.top);
        float y = h / 2 + txth / 2 + iconRect.top - fm.bottom;
        // The x value is the rect's center because the paint is center-aligned.
        cv.drawText(txt, w / 2 + iconRect.left, y, textPaint);
        return newbmp;
    }

    /**
     * Draws a fan badge: a filled left square holding fansLevel, and a 2 px framed box holding the
     * group name, or the generic fans string when the name is empty. logo only chooses the height:
     * 30 px when 0, 48 px otherwise. Text size is 3.1/5 of the height (18.6 or 28.8 px), and the
     * width is label width + 10 + height. Levels of 0 or below are drawn as 1.
     */
    public static Bitmap createFansLevelBitmap(Context context, int logo, int fansLevel, String fansGroupName) {
        String label = TextUtils.isEmpty(fansGroupName) ? context.getString(R.string.fans) : fansGroupName;
        int height;
        if (fansLevel <= 0)
            fansLevel = 1;
        if (logo == 0) {
            height = 30;
        } else {
            height = 48;
        }
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float textSize = 3.1f * height / 5;
        textPaint.setTextSize(textSize);
        float fontSize = textPaint.measureText(label);
        int labelGap = 10;
        int bw = (int) (fontSize + labelGap + height);
        Bitmap newbmp = Bitmap.createBitmap(bw, height, Bitmap.Config.ARGB_8888);
        newbmp.setDensity(320);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float off = (fm.bottom - fm.top) / 2;
        // Baseline that centers the text vertically. height / 2 is integer division, 15 for the 30
        // px badge.
        float txty = off - fm.bottom + height / 2;
        int levelTextColor = Color.parseColor("#3b6b63");
        int green = Color.parseColor("#589b90");
        int color = Color.parseColor("#589b90");

        Canvas cv = new Canvas(newbmp);

        RectF ordinaryRect = new RectF();
        Path border = new Path();

        // The path first holds the inner rounded box to the right of the square, inset 2 px, and
        // clipping with DIFFERENCE excludes it. Filling the outer rounded box added next then
        // paints the square and a frame but leaves the label area transparent. restore() lifts the
        // clip before any text is drawn.
        cv.save();
        ordinaryRect.left = height;
        ordinaryRect.top = 2;
        ordinaryRect.right = bw - 2;
        ordinaryRect.bottom = height - 2;
        float radius = 3;
        float r = radius;
        border.addRoundRect(ordinaryRect, r, r, Path.Direction.CW);
        cv.clipPath(border, Region.Op.DIFFERENCE);
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        ordinaryRect.left = 0;
        ordinaryRect.top = 0;
        ordinaryRect.right = bw;
        ordinaryRect.bottom = height;
        float r2 = 4;
        float[] radii = new float[]{r2, r2, r2, r2, r2, r2, r2, r2};
        border.addRoundRect(ordinaryRect, radii, Path.Direction.CW);
        cv.drawPath(border, textPaint);
        cv.restore();

        textPaint.setColor(levelTextColor);
        // The level is centered horizontally in the height-wide square at the left.
        cv.drawText(String.valueOf(fansLevel), height / 2, txty, textPaint);

        textPaint.setColor(green);
        // Centers the label in the space right of the square, shifted 2 px left to stay inside the
        // frame.
        cv.drawText(label, cv.getWidth() - (bw - height) / 2 - 2, txty, textPaint);
        return newbmp;
    }

    /**
     * Formats a gram count with the largest fitting unit. Under 1000 it gives whole grams, e.g.
     * 999 gives "999g", and negatives also land here. Under 1,000,000 it gives kilograms,
     * otherwise tonnes, both with two decimals: 1500 gives "1.50kg" and 2,345,678 gives "2.35t".
     * DecimalFormat uses the default locale's symbols, so the decimal separator can differ.
     */
    public static String formatWeightUnit(long weight) {
        if (weight < 1000) {
            return String.format(Locale.getDefault(), "%dg", weight);
        } else {
            DecimalFormat df = new DecimalFormat("0.00");
            double w = weight;
            if (weight < 1000000) {
                return df.format(w / 1000) + "kg";
            }
            return df.format(w / 1000000) + "t";
        }
    }

    /**
     * Composes a user level plate from a background for each block of five levels plus a digit
     * overlay for the position within the block. level is clamped to 1..60, so lv runs 0..59,
     * giving backgrounds 0..11 and overlays 0..4. For example, level 23 gives lv 22,
     * user_level_bg_4 and user_level_num_2. The last background and overlay ids are passed as
     * fallbacks for the name lookup.
     */
    public static Bitmap createUserLvBitmap(Context context, int level) {
        if (level <= 0) {
            level = 1;
        }
        if (level > 60) {
            level = 60;
        }
        int lv = level - 1;
        String bgName = "user_level_bg_" + (lv / 5);
        int bgDrawId = Utils.getStaticIntValue(R.drawable.class, bgName, R.drawable.user_level_bg_11);
        String levelName = "user_level_num_" + lv % 5;
        int levelDrawId = Utils.getStaticIntValue(R.drawable.class, levelName, R.drawable.user_level_num_4);

        Resources res = context.getResources();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bgBitmap = BitmapFactory.decodeResource(res, bgDrawId);
        Bitmap newbmp = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newbmp);
        cv.drawBitmap(bgBitmap, 0, 0, paint);
        Bitmap lvBitmap = BitmapFactory.decodeResource(res, levelDrawId);
        // The overlay is aligned to the bottom-right corner of the background.
        cv.drawBitmap(lvBitmap, cv.getWidth() - lvBitmap.getWidth(), cv.getHeight() - lvBitmap.getHeight(), paint);
        return newbmp;
    }

    /**
     * Builds a singer level tag for levels 1..999 and returns null outside that range. The tier
     * (1-50, 51-100, 101-150, above 150) picks the background, tag icon and digit-image prefix.
     * The tag sits at an x offset chosen by digit count. The digits are laid out in a separate
     * bitmap, then centered in the space between the tag and a right margin.
     */
    public static Drawable createSingerLvDrawable(Context context, int singerLv) {
        if (singerLv <= 0 || singerLv > 999) {
            return null;
        }
        char[] charArrary = String.valueOf(singerLv).toCharArray();
        String strPrefix = "singer_lv_tag";
        int bgtagDrawable = R.drawable.singer_lv_tag1;
        int bgDrawable = R.drawable.singer_lv_bg1;
        // Both arrays are indexed by digit count minus one, giving the tag's x offset and the
        // right margin for 1-, 2- and 3-digit levels. Level 75, for example, uses 9 and 6.
        int[] offsets = {10, 9, 6};
        int[] numsOffsets = {7, 6, 4};
        if (singerLv <= 50) {
            strPrefix += "1_";
        } else if (singerLv <= 100) {
            strPrefix += "2_";
            bgtagDrawable = R.drawable.singer_lv_tag2;
            bgDrawable = R.drawable.singer_lv_bg2;
        } else if (singerLv <= 150) {
            strPrefix += "3_";
            bgtagDrawable = R.drawable.singer_lv_tag3;
            bgDrawable = R.drawable.singer_lv_bg3;
        } else {
            strPrefix += "4_";
            bgtagDrawable = R.drawable.singer_lv_tag4;
            bgDrawable = R.drawable.singer_lv_bg4;
        }


        Resources res = context.getResources();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bgBitmap = BitmapFactory.decodeResource(res, bgDrawable);
        Bitmap bitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bitmap);
        cv.drawBitmap(bgBitmap, 0, 0, paint);

        Bitmap tagBitmap = BitmapFactory.decodeResource(res, bgtagDrawable);
        cv.drawBitmap(tagBitmap, offsets[charArrary.length - 1], 5, paint);
        Bitmap[] bitmapArray = new Bitmap[charArrary.length];
        int i = 0;
        int totalWidth = 0;
        // Each digit is decoded from the tier-prefixed image named after its char, with
        // singer_lv_tag1_0 as the fallback id. A 7 in tier 2, for example, uses singer_lv_tag2_7.
        for (i = charArrary.length - 1; i >= 0; i--) {
            char c = charArrary[i];
            int d = R.drawable.singer_lv_tag1_0;
            d = Utils.getStaticIntValue(R.drawable.class, strPrefix + c, d);
            bitmapArray[i] = BitmapFactory.decodeResource(res, d);
            totalWidth += bitmapArray[i].getWidth();
        }
        int offset = 0;
        Bitmap numsBitmap = Bitmap.createBitmap(totalWidth, bitmapArray[0].getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv_num = new Canvas(numsBitmap);
        // The loop walks from the last digit and draws each at totalWidth minus the width used so
        // far. The last digit therefore ends flush right, and the digits keep their reading order.
        for (i = bitmapArray.length - 1; i >= 0; i--) {
            offset += bitmapArray[i].getWidth();
            cv_num.drawBitmap(bitmapArray[i], totalWidth - offset, 0, paint);
        }

        offset = offsets[charArrary.length - 1] + tagBitmap.getWidth();
        int space = bgBitmap.getWidth();
        int tmp = numsOffsets[charArrary.length - 1];
        // Centers the digits in the gap from the tag's right edge to the right margin. The strip
        // sits 4 px above the bottom edge.
        space = (space - tmp - offset - totalWidth) / 2;
        cv.drawBitmap(numsBitmap, offset + space, bgBitmap.getHeight() - numsBitmap.getHeight() - 4, paint);
        return new BitmapDrawable(res, bitmap);
    }

    /**
     * Resolves treasure_icon<lvId> by name, with treasure_icon50 as the fallback id. No range
     * check is made.
     */
    public static int getRichLvId(int lvId) {
        String name = "treasure_icon" + lvId;
        int resId = Utils.getStaticIntValue(R.drawable.class, name, R.drawable.treasure_icon50);
        return resId;
    }

    /**
     * Resolves rc_mvp_<lvId>, falling back to rc_mvp_102. setupNameAndLv only passes 100, 101 or
     * 102.
     */
    public static int getMvpLvId(int lvId) {
        String name = "rc_mvp_" + lvId;
        int resId = Utils.getStaticIntValue(R.drawable.class, name, R.drawable.rc_mvp_102);
        return resId;
    }

    /**
     * Caps the level at 25 before resolving honor<lvId>, with honor1 as the fallback. Values below
     * 1 are not clamped.
     */
    public static int getVipLvId(int lvId) {
        if (lvId > 25) {
            lvId = 25;
        }
        String name = "honor" + lvId;
        int resId = Utils.getStaticIntValue(R.drawable.class, name, R.drawable.honor1);
        return resId;
    }

    /**
     * Normalizes lvId through getNearRole, then resolves role_<sex>_<lv> with defaultId as the
     * fallback. For example, lvId 88 with sex 2 gives role_2_100.
     */
    public static int getRoleLvId(int lvId, int sex, int defaultId) {
        int lv = getNearRole(lvId);
        String name = "role_" + sex + "_" + lv;
        int resId = Utils.getStaticIntValue(R.drawable.class, name, defaultId);
        return resId;
    }

    /**
     * Reads the sex from the current user's info in UserInfoManager, so getMyInfo() must return a
     * profile.
     */
    public static int getRoleLvId(int lvId, int defaultId) {
        int sex = UserInfoManager.getInstance().getMyInfo().getSex();
        return getRoleLvId(lvId, sex, defaultId);
    }

    /**
     * Same lookup, with role_1_25 as the fallback id.
     */
    public static int getRoleLvId(int lvId) {
        int sex = UserInfoManager.getInstance().getMyInfo().getSex();
        return getRoleLvId(lvId, sex, R.drawable.role_1_25);
    }

    /**
     * Collapses several level codes onto one image: 0, 25 and 50 map to 25; 66, 88 and 100 map to
     * 100; 1000 maps to 255. 150, 175, 200, 255 and 300 map to themselves, as does any unlisted
     * value.
     */
    private static int getNearRole(int lwId) {
        int role = 0;
        switch (lwId) {
            case 0:
            case 25:
            case 50:
                role = 25;
                break;
            case 66:
            case 88:
            case 100:
                role = 100;
                break;
            case 150:
                role = 150;
                break;
            case 175:
                role = 175;
                break;
            case 200:
                role = 200;
                break;
            case 1000:
            case 255:
                role = 255;
                break;
            case 300:
                role = 300;
                break;
            default:
                role = lwId;
                break;
        }
        return role;
    }

    /**
     * Draws a code onto a mutable copy of background: the logo, followed by one glyph bitmap per
     * char of code taken from charsMap, so every char needs an entry there. The logo-plus-glyphs
     * block is as tall as the taller of the two plus 1. It is centered on the background and used
     * as a clip rect, so nothing is drawn outside it.
     */
    public static Bitmap createGiftRedPack(Bitmap background, Bitmap titleLogo, Map<Character, Bitmap> charsMap, String code) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);

        int bgW = background.getWidth();
        int bgH = background.getHeight();
        // The copy must be mutable because a Canvas can only draw into a mutable bitmap. The
        // caller's background is left untouched.
        Bitmap bmp = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas cv = new Canvas(bmp);
        Bitmap[] charBitmaps = new Bitmap[code.length()];
        int textwidth = 0;
        int textheight = 0;
        for (int i = 0; i < charBitmaps.length; i++) {
            char s = code.charAt(i);
            charBitmaps[i] = charsMap.get(s);
            textwidth += charBitmaps[i].getWidth();
            textheight = Math.max(textheight, charBitmaps[i].getHeight());
        }

        RectF clipRect = new RectF();
        int logoWidth = titleLogo.getWidth();
        int logoHeight = titleLogo.getHeight();

        int clip_width = logoWidth + textwidth;
        int clip_height = Math.max(logoHeight, textheight) + 1;
        clipRect.set(0, 0, clip_width, clip_height);
        int cal_offsetx = (bgW - clip_width) / 2;
        int cal_offsety = (bgH - clip_height) / 2;
        clipRect.offset(cal_offsetx, cal_offsety);
        cv.clipRect(clipRect);

        RectF logoRect = new RectF(0, 0, logoWidth, logoHeight);
        logoRect.offset(clipRect.left, clipRect.top + (clipRect.height() - titleLogo.getWidth()) / 2);
        cv.drawBitmap(titleLogo, null, logoRect, paint);

        // Glyphs start at the logo's right edge. Each is centered vertically on the whole
        // background, and the next one advances by its width.
        float offsetx = logoRect.right;
        for (int i = 0; i < charBitmaps.length; i++) {
            cv.drawBitmap(charBitmaps[i], offsetx, (bgH - charBitmaps[i].getHeight()) / 2, paint);
            offsetx += charBitmaps[i].getWidth();
        }

        return bmp;
    }

    /**
     * Fills tv with badge images followed by the trimmed name and returns the same view. The
     * treasure icon comes first when richLv >= 0. Next is the MVP icon when mvpLv is 100, 101 or
     * 102, otherwise the VIP icon when vipLv > 0. Last is a 30 px fan badge when fansLv > 0. Each
     * icon gets 2 dp of right padding.
     */
    public static TextView setupNameAndLv(TextView tv, String name, int richLv, int mvpLv, int vipLv, int fansLv, String fansGroupName) {
        ImageUnit finalUnit = null;
        int imgPaddingRight = Util.dip2px(AppApplication.getContext(), 2);
        SimplifySpanBuilder builder = new SimplifySpanBuilder(AppApplication.getContext(), tv);
        ImageUnit richUnit;
        if (richLv >= 0) {
            richUnit = new ImageUnit(getRichLvId(richLv)).setGravity(2).setPaddingRight(imgPaddingRight);
            builder.append(richUnit);
            finalUnit = richUnit;
        }

        if (mvpLv == 100 || mvpLv == 101 || mvpLv == 102) {
            richUnit = new ImageUnit(getMvpLvId(mvpLv)).setGravity(2).setPaddingRight(imgPaddingRight);
            builder.append(richUnit);
            finalUnit = richUnit;
        } else if (vipLv > 0) {
            richUnit = new ImageUnit(getVipLvId(vipLv)).setGravity(2).setPaddingRight(imgPaddingRight);
            builder.append(richUnit);
            finalUnit = richUnit;
        }

        if (fansLv > 0) {
            richUnit = new ImageUnit(createFansLevelBitmap(AppApplication.getContext(), 0, fansLv, fansGroupName)).setGravity(2).setPaddingRight(imgPaddingRight);
            builder.append(richUnit);
            finalUnit = richUnit;
        }

        // Widens the gap after the last icon to 3.5 dp to separate the badges from the name. With
        // no icons, nothing changes.
        if (finalUnit != null) {
            finalUnit.setPaddingRight(Util.dip2px(AppApplication.getContext(), 3.5f));
        }
        // The name is appended only when AppUtils.isEmpty reports it non-empty, so badges can
        // appear on their own.
        if (!AppUtils.isEmpty(name)) {
            builder.append(new TextUnit(name.trim()).setGravity(2));
        }
        tv.setText(builder.build());
        return tv;
    }
}
