/*
 * The apply-to-family page (FamiliesActivity
 * opens it for a result): the family of EXTRA_FAMILY with the bind period to choose, run by
 * BindFamilyPageHandler through the act_bind_family binding.
 */
package rc.letshow.ui;

import android.databinding.DataBindingUtil;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;

import rc.letshow.ui.databinding.ActBindFamilyBinding;
import rc.letshow.ui.model.FamilyInfo;
import rc.letshow.ui.viewmodles.BindFamilyPageHandler;

public class BindFamilyActivity extends BaseActivity {

    /** The FamilyInfo to apply to (Parcelable). */
    public static final String EXTRA_FAMILY = "family";

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        FamilyInfo family = getIntent().getParcelableExtra(EXTRA_FAMILY);
        // DataBindingUtil.setContentView both inflates act_bind_family and returns its binding, so
        // no separate setContentView call is needed.
        ActBindFamilyBinding binding = DataBindingUtil.setContentView(this, R.layout.act_bind_family);
        // The same FamilyInfo object feeds the layout's familyInfo variable and the handler, which
        // also receives this activity.
        binding.setFamilyInfo(family);
        binding.setBindFamilyHandler(new BindFamilyPageHandler(this, family));
        // The photo is loaded into ivFamily by ImageLoader rather than through the binding.
        ImageLoader.getInstance().displayImage(family.getPhoto(), binding.ivFamily);
    }
}
