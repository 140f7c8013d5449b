/*
 * Handles version-1 menu requests with an empty method, so nothing is downloaded or saved.
 */
package ru.velsarix.karaoke.downloadservice;

import android.content.Intent;

public class DownloadImagesService_v01{

	protected void onHandleIntent(Intent intent) {
	}

}
