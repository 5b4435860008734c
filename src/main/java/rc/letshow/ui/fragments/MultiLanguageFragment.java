/*
 * The language setting, shown in
 * FragmentHolderActivity with OK on the title bar: the app's languages with the current one
 * checked; OK applies the checked one to the resources, saves it (Configure, which posts ShowEvent
 * 2084 on a change, on which the open screens are made again in it) and closes.
 */
package rc.letshow.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.model.Language;
import rc.letshow.util.AppUtils;

/**
 * A single-choice list whose rows follow the languages array one to one, so a checked row index is
 * also the array index. The title bar's OK reaches it through onParentViewClick.
 */
public class MultiLanguageFragment extends BaseFragment implements FragmentHolderActivity.FragmentHolderEvent {
    /**
     * The order here is the order of the rows; each entry pairs a display string resource with the
     * code saved and compared against AppData.getLang.
     */
    private final Language[] languages = {
            new Language(R.string.lang_en, "en"), new Language(R.string.lang_tw, "tw"),
            new Language(R.string.lang_zh, "zh"), new Language(R.string.lang_ru, "ru")};
    /**
     * Kept so that onParentViewClick can read the checked row.
     */
    private ListView list;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        List<String> labels = new ArrayList<>();
        // Read once when the view is built; a change made elsewhere while the page is open is not
        // reflected.
        String current = AppData.getInstance().getLang();
        list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        for (Language language : languages) {
            labels.add(getString(language.displayRes));
        }
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, labels));
        for (int i = 0; i < languages.length; i++) {
            // The match ignores case, so a stored "EN" still checks the "en" row; when nothing
            // matches, no row is checked.
            if (languages[i].lang.equalsIgnoreCase(current)) {
                list.setItemChecked(i, true);
            }
        }
        return list;
    }

    @Override
    public void onParentViewClick(View view) {
        // INVALID_POSITION when no row is checked, for example when the current language is not in
        // the array.
        int checked = list.getCheckedItemPosition();
        if (checked != ListView.INVALID_POSITION) {
            String lang = languages[checked].lang;
            // The resources are switched first, then the choice is saved through Configure, and
            // then the contact list is told about the change.
            AppUtils.changeLanguage(lang);
            Configure.ins().setApplicationLanguage(lang);
            ContactListManager.ins().onAppLangChanged();
        }
        // The holder activity is closed in every case, including when nothing was checked or the
        // language did not change.
        getActivity().finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // False leaves every key, including back, to the activity's default handling.
        return false;
    }
}
