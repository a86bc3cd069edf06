package com.galbeno.library.assist;

import android.view.View;

/**
 * load  apng file callback;
 */
public interface ApngImageLoaderCallback {

	/**
	 * called when load apng finish
	 *
	 * @param success  check if apng file is right
	 * @param uri      apng file uri
	 * @param imageView imageView will display
	 */
	void onLoadFinish(boolean success, String uri, View imageView);

}
