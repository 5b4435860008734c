/*
 * Base activity that wraps subclass layouts in a shell with a title bar. onActivityCreate installs
 * act_parent; the setContentView overrides put the subclass content into its frame and then look
 * up the title views. It also offers view helpers, a lazily made TaskTools bound to a loading view
 * for commands, failure handling that shows the response message, and back handling that defers to
 * a parent activity. Title setters need setContentView to have run first, since the title views
 * are found there.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rc.letshow.util.AppUtils;
import rc.letshow.util.Response;
import rc.letshow.util.TaskTools;

public class ParentActivity extends BaseActivity implements TaskTools.OnResponseHandler {

    protected TextView tvLeft;
    protected TextView tvTitle;
    protected TextView tvRight;
    protected RelativeLayout barTitle;

    protected FragmentActivity context;
    protected FrameLayout contentView;
    private View root;
    private TaskTools mTaskTools;

    public ParentActivity() {
        // context is this activity, kept as a FragmentActivity for the view and inflater helpers.
        context = this;
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        // The shell is installed, and its frame and title bar looked up, before
        // super.onActivityCreate, so both exist when subclasses then call setContentView.
        super.setContentView(R.layout.act_parent);
        contentView = (FrameLayout) findById(R.id.content);
        barTitle = (RelativeLayout) findById(R.id.bar_title);
        super.onActivityCreate(savedInstanceState);

    }

    public void setRootView(int res) {
        // Replaces the whole window content and bypasses the shell; contentView and barTitle keep
        // pointing at the earlier views.
        super.setContentView(res);
    }

    @Override
    public void setContentView(int resid) {
        // Inflating with contentView as root attaches the layout inside the frame, under the title
        // bar.
        LayoutInflater.from(this).inflate(resid, contentView);
        initTitle();
    }

    @Override
    public void setContentView(View view) {
        contentView.addView(view);
        initTitle();
    }

    private void initTitle(){
        tvLeft = findById(R.id.tv_title_left);
        tvTitle = findById(R.id.tv_title_title);
        tvRight = findById(R.id.tv_title_right);
        // The left title item acts as back.
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void showTitleBar(boolean show) {
        if (show) {
            barTitle.setVisibility(View.VISIBLE);
            // getHeight returns the laid-out height, so before the first layout pass this padding
            // is 0.
            contentView.setPadding(0, barTitle.getHeight(), 0, 0);
        } else {
            barTitle.setVisibility(View.GONE);
            contentView.setPadding(0, 0, 0, 0);
        }
    }

    protected void showLeft(boolean show) {
        tvLeft.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void showRight(boolean show) {
        tvRight.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitle(int titleId) {
        tvTitle.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    protected void setLeftText(int stringId) {
        // Resource ids are positive, so zero or a negative value clears the text.
        if (stringId <= 0)
            tvLeft.setText("");
        else
            tvLeft.setText(stringId);
    }

    protected void setRightText(int stringId) {
        if (stringId <= 0)
            tvRight.setText("");
        else
            tvRight.setText(stringId);
    }

    protected void addLoginLoadingView() {
        // Inflates the loading layout into the window's content root, on top of the shell.
        ViewGroup vg = (ViewGroup) findById(android.R.id.content);
        LayoutInflater.from(context).inflate(R.layout.layout_login_loading, vg);
    }

    private View loading;

    protected void setLoading(View loading) {
        this.loading = loading;
    }

    protected void showLoading(boolean show) {
        // Without an explicit setLoading, the view with id login_loading is looked up. If none
        // exists, the call does nothing.
        if (loading == null) {
            loading = findById(R.id.login_loading);
        }
        if (loading != null) {
            loading.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public TaskTools cmd(String id) {
        return getTaskTools().cmd(id);
    }

    protected TaskTools getTaskTools() {
        // Created on first use. The loading view is bound only at creation, so a later setLoading
        // does not reach this TaskTools.
        if (mTaskTools == null) {
            mTaskTools = TaskTools.create();
            if (loading == null) {
                loading = findById(R.id.login_loading);
            }
            mTaskTools.setLoadingView(loading);
        }
        return mTaskTools;
    }

    protected void setLeftIcon(int resId){
        tvLeft.setCompoundDrawablesWithIntrinsicBounds(resId,0,0,0);
    }

    protected void setRightIcon(int resId){
        tvRight.setCompoundDrawablesWithIntrinsicBounds(0,0,resId,0);
    }

    protected void show(int viewId) {
        findById(viewId).setVisibility(View.VISIBLE);
    }

    protected void gone(int viewId) {
        findById(viewId).setVisibility(View.GONE);
    }

    protected void invisible(int viewId) {
        findById(viewId).setVisibility(View.INVISIBLE);
    }

    protected void bind(int viewId, Object value) {
        AppUtils.bindView(findById(viewId), value);
    }

    protected <T extends View> T findById(int viewId) {
        return AppUtils.findById(context, viewId);
    }

    @Override
    public void onSuccess(int command, Response res) {}

    @Override
    public void onFaild(int command, Response res) {
        res.showMessage();
    }

    @Override
    public void onBackPressed() {
        // When this activity is hosted inside another activity, back is passed to that one instead
        // of finishing this one.
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityDestroy() {
        // TaskTools is cleared and dropped before the base destroy runs, so a later getTaskTools
        // would build a new one.
        if (mTaskTools != null) {
            mTaskTools.clear();
            mTaskTools = null;
        }

        super.onActivityDestroy();
    }
}
