/*
 * Turns chat messages into views. Message text is split by QQUtils into Content pieces, and
 * getSpanStrBuilder joins them into one span string with face images at a chosen size and
 * clickable URLs. Image parts become rounded RImageViews filled by ImageLoader. A single eager
 * instance holds the face sizes, the face list, the link color and one scratch Content list that
 * translate fills and then clears, so calls must not overlap.
 */
package rc.letshow.ui.im.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.model.face.FaceInfo;
import rc.letshow.api.model.face.FaceList;
import rc.letshow.api.model.face.entity.Content;
import rc.letshow.api.model.face.entity.ContentType;
import rc.letshow.api.model.face.entity.QQUtils;
import rc.letshow.ui.R;
import rc.letshow.ui.component.LinkClickMethod;
import rc.letshow.ui.component.RImageView;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.StringUtils;
import rc.letshow.util.Util;

public class TextUtils {

  /**
   * Created when the class loads, so the constructor runs then and needs the application context
   * and AppData client data to be ready.
   */
  private static TextUtils mInstance = new TextUtils();
  private FaceList m_faceList;

  private int m_cxFace;
  private int m_cyFace;

  private int mSmall_cxFace;
  private int mSmall_cyFace;

  /**
   * Scratch list shared by every translate call; it is empty between calls because translate
   * clears it after use.
   */
  private List<Content> mContents;

  /**
   * Loading and error placeholders are shown, and images are cached on disk only, not in memory.
   */
  public DisplayImageOptions options = new DisplayImageOptions.Builder()
      .showImageOnLoading(rc.letshow.ui.R.drawable.image_loading)
      .showImageForEmptyUri(rc.letshow.ui.R.drawable.image_load_error)
      .showImageOnFail(rc.letshow.ui.R.drawable.image_load_error).resetViewBeforeLoading(false)
      .cacheInMemory(false).cacheOnDisk(true)
      .build();

  /**
   * Read by MyURLSpan each time it draws, so a new value also changes spans already created when
   * they are next drawn.
   */
  private int linkColor;

  private TextUtils() {
    Context context = AppApplication.getContext();
    m_faceList = AppData.getInstance().getClientData().getFaceList();
    m_cxFace = context.getResources().getDimensionPixelSize(rc.letshow.ui.R.dimen.cxFace);
    m_cyFace = context.getResources().getDimensionPixelSize(R.dimen.cyFace);
    mSmall_cxFace =
        context.getResources().getDimensionPixelSize(rc.letshow.ui.R.dimen.small_cxFace);
    mSmall_cyFace =
        context.getResources().getDimensionPixelSize(rc.letshow.ui.R.dimen.small_cyFace);

    linkColor = context.getResources().getColor(R.color.x_font_blue);

    mContents = new ArrayList<>();
  }

  public static TextUtils getInstance() {
    return mInstance;
  }

  /**
   * Returns this for chaining; because the instance is shared, the color stays in effect for every
   * later caller.
   */
  public TextUtils setLinkColor(int linkColor) {
    this.linkColor = linkColor;
    return this;
  }

  public void replaceFaceIfContain(ChatInfo chatInfo, TextView textView,
      LinearLayout linearLayout, View.OnClickListener photoClickListener) {
    replaceFaceIfContain(chatInfo, textView, linearLayout, photoClickListener, m_cxFace, m_cyFace);
  }

  /**
   * Uses the small face size and passes urlHide true, so URLs stay plain, unclickable text.
   */
  public void replaceSmallFaceIfContain(String text, TextView textView) {
    textView.setText(translate(text, mSmall_cxFace, mSmall_cyFace, true));
  }

  public void replaceFaceIfContain(ChatInfo chatInfo, TextView textView, LinearLayout linearLayout,
      View.OnClickListener photoClickListener, int cxFace, int cyFace) {
    // message type 1 is text, 2 is a single image, anything else is mixed content
    if (chatInfo.getMsg().type == 1) {
      textView.setVisibility(View.VISIBLE);
      linearLayout.setVisibility(View.GONE);
      textView.setText(translate(chatInfo.msgToText(true), cxFace, cyFace, false));
      textView.setMovementMethod(LinkClickMethod.getInstance());
    } else {
      // Only one of textView and linearLayout is visible at a time. The layout is emptied first,
      // so children from an earlier call do not remain.
      linearLayout.setVisibility(View.VISIBLE);
      textView.setVisibility(View.GONE);
      linearLayout.removeAllViews();
      if (chatInfo.getMsg().type == 2) {
        createImageView(chatInfo.getMsg(), linearLayout, photoClickListener);
      } else {
        if (chatInfo.getMsg().mixMsg != null) {
          // Each mixed part whose type is 1 becomes a TextView coloured by the outer message type;
          // every other part type becomes an image view.
          for (ChatInfo.ChatMsg msg : chatInfo.getMsg().mixMsg) {
            if (msg.type == 1) {
              createTextView(chatInfo.type, msg.text, linearLayout);
            } else {
              createImageView(msg, linearLayout, photoClickListener);
            }
          }
        }
      }
    }
  }

  /**
   * The result is never null here, because mContents itself is never null. Clearing the list after
   * building keeps pieces from this string out of the next call.
   */
  public CharSequence translate(String str, int cxFace, int cyFace, boolean urlHide) {
    QQUtils.createMsgContent(str, mContents);
    CharSequence translateStr = getSpanStrBuilder(mContents, cxFace, cyFace, urlHide);
    mContents.clear();
    return translateStr;
  }

  public void createTextView(int type, String text, LinearLayout linearLayout) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    // Top and bottom margins are 3dp, converted to pixels for the layout params.
    params.topMargin = params.bottomMargin = Util.dip2px(linearLayout.getContext(), 3);
    TextView textView = new TextView(linearLayout.getContext());
    // Type 1 gets white text and any other type gets black.
    if (type == 1) {
      textView.setTextColor(ResourceUtils.getColor(R.color.x_font_white));
    } else {
      textView.setTextColor(ResourceUtils.getColor(R.color.x_font_black));
    }

    // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a second
    // time.
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        ResourceUtils.getResources().getDimensionPixelSize(R.dimen.middle_font));
    textView.setMovementMethod(LinkClickMethod.getInstance());
    textView.setText(translate(text, m_cxFace, m_cyFace, false));

    linearLayout.addView(textView, params);
  }

  /**
   * The message is stored as the view's tag, so one shared click listener can tell which image was
   * tapped. The text field of msg is the image URI given to ImageLoader.
   */
  public void createImageView(ChatInfo.ChatMsg msg, LinearLayout linearLayout,
      View.OnClickListener photoClickListener) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = params.bottomMargin = Util.dip2px(linearLayout.getContext(), 3);
    RImageView imageView = new RImageView(linearLayout.getContext());
    imageView.setCornerRadiiDP(3, 3, 3, 3);
    imageView.setTag(msg);
    imageView.setOnClickListener(photoClickListener);
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    ImageLoader.getInstance().displayImage(msg.text, imageView, options);
    linearLayout.addView(imageView, params);
  }

  public SpannableStringBuilder getSpanStrBuilder(List<Content> elements, int cxFace, int cyFace) {
    return getSpanStrBuilder(elements, cxFace, cyFace, false);
  }

  /**
   * Returns null for a null list and skips null entries. Text pieces get URL spans unless urlHide
   * is set or no URL is found. Face pieces become images when their id is in the face list, and
   * fall back to their raw text otherwise. Pieces of any other type add nothing.
   */
  public SpannableStringBuilder getSpanStrBuilder(List<Content> elements, int cxFace, int cyFace,
      boolean urlHide) {
    if (elements == null) {
      return null;
    }
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

    for (int i = 0; i < elements.size(); i++) {
      Content elemObj = elements.get(i);
      if (elemObj == null) {
        continue;
      }

      if (elemObj.m_nType == ContentType.CONTENT_TYPE_TEXT) {
        List<String> urls = StringUtils.getUrls(elemObj.m_strText);
        if (urlHide || AppUtils.isEmpty(urls)) {
          spannableStringBuilder.append(elemObj.m_strText);
        } else {
          SpannableString spannableString = new SpannableString(elemObj.m_strText);
          for (String url : urls) {
            // The span goes on the first occurrence of each URL. For example, in "see a.com" the
            // URL "a.com" gives start 4 and end 9.
            int start = elemObj.m_strText.indexOf(url);
            int end = start + url.length();
            // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the span's end is taken into the
            // link.
            spannableString.setSpan(new MyURLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
          }
          spannableStringBuilder.append(spannableString);
        }
      } else {
        if (elemObj.m_nType == ContentType.CONTENT_TYPE_FACE) {
          FaceInfo faceInfo = m_faceList.getFaceInfoById(elemObj.m_nFaceId);
          if (faceInfo != null) {
            spannableStringBuilder.append(Util.getSysFace(AppApplication.getContext(), faceInfo, cxFace, cyFace));
          } else {
            spannableStringBuilder.append(elemObj.m_strText);
          }
        }
      }
    }

    return spannableStringBuilder;
  }

  /**
   * Non-static so that it can read the outer linkColor at draw time.
   */
  private class MyURLSpan extends ClickableSpan {

    private String mUrl;

    MyURLSpan(String url) {
      this.mUrl = url;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      super.updateDrawState(ds);
      ds.setColor(linkColor);
      ds.setUnderlineText(true);
    }

    @Override
    public void onClick(View widget) {
      // A tap posts a ClientEvent with code 1047 and the URL on the default EventBus, rather than
      // opening the link itself.
      EventBus.getDefault().post(new ClientEvent(1047, mUrl));
    }
  }
}
