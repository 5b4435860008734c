/*
 * Inflates the family page layout through data binding and attaches a MyFamilyPageHandler, built
 * with this activity, as the layout's handler.
 */
package rc.letshow.ui;

import android.databinding.DataBindingUtil;
import android.os.Bundle;

import rc.letshow.ui.databinding.ActMyFamilyBinding;
import rc.letshow.ui.viewmodles.MyFamilyPageHandler;

public class MyFamilyActivity extends BaseActivity{

    private ActMyFamilyBinding actMyFamilyBinding;
    private MyFamilyPageHandler myFamilyPageHandler;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // The binding exists only after this call, so the handler is attached afterwards.
        actMyFamilyBinding = DataBindingUtil.setContentView(this, R.layout.act_my_family);
        myFamilyPageHandler = new MyFamilyPageHandler(this);
        actMyFamilyBinding.setHandler(myFamilyPageHandler);
    }
}
