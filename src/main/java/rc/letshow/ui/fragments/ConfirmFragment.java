/*
 * Shows a title, a message and a confirm button, whose three texts come from the arguments built
 * by creatIns. Views are looked up in onViewCreated and filled in onActivityCreated, which runs
 * later; a missing key shows as an empty string. The click listener may be set before or after the
 * view exists. It is stored and then applied in onViewCreated, or applied at once if the button
 * already exists.
 */
package rc.letshow.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import rc.letshow.ui.R;

/**
 * 带标题的信息展示Fragment
 */
public class ConfirmFragment extends BaseFragment {

    private TextView tvTextTitle;
    private TextView tvText;
    private Button btnConfirm;
    private View.OnClickListener listener;

    public static ConfirmFragment creatIns(String title, String text, String confirmText) {
        ConfirmFragment fragment = new ConfirmFragment();
        Bundle bundle = new Bundle();
        bundle.putString("textTitle", title);
        bundle.putString("text", text);
        bundle.putString("confirmText", confirmText);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_confirm, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        tvTextTitle = (TextView) view.findViewById(R.id.tv_text_title);
        tvText = (TextView) view.findViewById(R.id.tv_text);
        btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        // Applies a listener that setConfirmListener stored before the view was created.
        if (listener != null) {
            btnConfirm.setOnClickListener(listener);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments, the views keep the texts from the layout.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            tvTextTitle.setText(bundle.getString("textTitle", ""));
            tvText.setText(bundle.getString("text", ""));
            btnConfirm.setText(bundle.getString("confirmText", ""));
        }
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.listener = listener;
        // Before onViewCreated the button is still null, so only the stored field is set and
        // onViewCreated applies it later.
        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(listener);
        }
    }
}
