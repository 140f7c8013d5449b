/*
 * Supplies the pages of the dynamic category holder from CoreFactory's bar menu fragment, built
 * from the tab arguments. getInstance packs the title and folder into arguments that onCreate
 * reads back.
 */
package ru.velsarix.karaoke.fragments.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.velsarix.karaoke.CoreFactory;

public class MenuDinamicHolderFragment extends BaseDinamicHolderFragment {

    @Override
    protected Fragment instantiateGalleryFragment(Bundle args) {
        return CoreFactory.getBarMenuFragmentInstance(args);
    }

    public static  MenuDinamicHolderFragment  getInstance(String title, String folder) {
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(FOLDER_KEY, folder);
        MenuDinamicHolderFragment fragment = new MenuDinamicHolderFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
