package ru.velsarix.karaoke.fragments.gallery;

import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.velsarix.karaoke.AppTestBase;
import ru.velsarix.karaoke.BarMenuItem;
import ru.velsarix.karaoke.NavigationDrawerFragment;
import ru.velsarix.karaoke.OldMainActivtiy;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.fragments.gallery.info.BarInfoFragment;

import static org.junit.Assert.*;

public class GalleryTest extends AppTestBase {

	@Test
	public void drawerInfo() throws Exception {
		startSite();
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, ru.velsarix.karaoke.nearby.NearbyService.class),
				Robolectric.buildService(ru.velsarix.karaoke.nearby.NearbyService.class).create().get().onBind(null));
		OldMainActivtiy activity = Robolectric.buildActivity(OldMainActivtiy.class).setup().get();
		ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		drawer.performItemClick(null, 2, 2);
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoDinamicHolderFragment);
		InfoDinamicHolderFragment holder = (InfoDinamicHolderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		waitFor(() -> holder.mAppPagerAdapter.getCount() == 2);
		System.out.println("TABS " + holder.m_TabLayout.getTabCount() + " " + holder.m_TabLayout.getTabAt(0).getText() + " " + holder.m_TabLayout.getTabAt(1).getText());
		waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BarInfoFragment && f.getView() != null
				&& ((GridView) f.getView().findViewById(R.id.gridView1)).getCount() > 0));
		for (Object o : activity.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + o);
		BarInfoFragment page = (BarInfoFragment) activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BarInfoFragment).findFirst().get();
		GridView grid = page.getView().findViewById(R.id.gridView1);
		for (int i = 0; i < grid.getCount(); i++) {
			BarMenuItem it = (BarMenuItem) grid.getItemAtPosition(i);
			System.out.println("ITEM " + it.getTitle() + " " + it.getPreviewImgSrc() + " " + it.imageWidth + "x" + it.imageHeight);
		}
	}
}
