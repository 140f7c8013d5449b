/*
 * Supplies BarInfoFragment pages to the dynamic category holder, each built by
 * Fragment.instantiate from the tab arguments. getInstance packs the title and folder into
 * arguments that onCreate reads back.
 */
package ru.velsarix.karaoke.fragments.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.velsarix.karaoke.fragments.gallery.info.BarInfoFragment;

public class InfoDinamicHolderFragment extends BaseDinamicHolderFragment {

    @Override
    protected Fragment instantiateGalleryFragment(Bundle args) {
        return Fragment.instantiate(getActivity(), BarInfoFragment.class.getName(), args);
    }

    public static InfoDinamicHolderFragment getInstance(String title, String folder) {
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(FOLDER_KEY, folder);
        InfoDinamicHolderFragment fragment = new InfoDinamicHolderFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
