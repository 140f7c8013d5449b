package ru.velsarix.karaoke;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;

import ru.velsarix.karaoke.common.TypefaceSpan;

/**
 * Placeholder Fragment class. To be used by child fragments.
 */
public abstract class PlaceholderFragment extends Fragment {

	private static final String TAG = "PlaceholderFragment";

	/**
	 * Returns a unique name for this fragment.
	 * 
	 * @return
	 */
	public abstract String getUniqueName();

	/**
	 * Called before this fragment will change. Setup variables here for example.
	 */
	public void beforeChange() {
	};

	/**
	 * Ping (reconect) nearby service from child
	 */
	protected void pingNearbyService() {
		// Any Throwable is only logged. This covers a host that is not a NearbyActivity and a
		// service that is not yet bound.
		try {
			if (getActivity() != null) {
				((NearbyActivity)getActivity()).pingService();
			}
		} catch (Throwable ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}

	}

	public void setTitle(String title) {
		// Does nothing when detached. Unlike OldMainActivtiy, there is no fallback to app_font, so
		// an empty action bar font gives a plain title.
		if (getActivity() != null) {
			ActionBar actionBar = getActivity().getActionBar();
			String typeFaceName = getString(R.string.app_actionbar_font);

			if (!TextUtils.isEmpty(typeFaceName)) {
				SpannableString s = new SpannableString(title);
				s.setSpan(new TypefaceSpan(getActivity(), typeFaceName), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (actionBar != null) {
					actionBar.setTitle(s);
				}
			} else {
				if (actionBar != null) {
					actionBar.setTitle(title);
				}
			}

		}
	}

}
