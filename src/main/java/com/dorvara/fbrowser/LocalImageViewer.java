/*
 * Decodes the image file at the path in the sourceUrl extra into a bitmap and shows it in a
 * TouchImageView with zoom allowed up to 20. The view is created in code rather than inflated from
 * a layout.
 */
package com.dorvara.fbrowser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

public class LocalImageViewer extends Activity {
	
	TouchImageView viewer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sourceUrl = getIntent().getExtras().getString("sourceUrl");
		// BitmapFactory.decodeFile returns null when the file cannot be decoded.
		Bitmap bm = BitmapFactory.decodeFile(sourceUrl);
		viewer = new TouchImageView(this);
		viewer.setMaxZoom(20);
		viewer.setImageBitmap(bm);
		setContentView(viewer);		
	}

}
