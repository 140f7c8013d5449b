/*
 * Contract for a host that keeps submitted form values as name-value pairs and exposes its
 * Activity and Context.
 */
package ru.velsarix.karaoke.fragments;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;

public interface IHtmlOutInterface {
	void saveFormValues(List<NameValuePair> formValues);
	Activity getActivity();
	Context getContext();
}
