package com.sap.mobile.healthcare.commons.capture.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sap.mobile.healthcare.commons.R;

public class PhotoActivity extends Activity {
	
	private ImageView imageView;
    
	//workaround used as HW acc. capable image view is limited if image bigger then 2048 px. 
	//TODO: do doc lookup and constant check for different platforms/devices. 
	private static final int MAX_TEXTURE_SIZE = 2048; 
	
	/**
	 * Static so the caller can hand over the bitmap before starting this activity; it is replaced
	 * by the scaled copy when downscaled.
	 */
	public static Bitmap image;
	
	@Override
    public void onCreate(Bundle bundle) {
		
    	super.onCreate(bundle);
    	
    	setContentView(R.layout.photo_activity);
    	
    	imageView = (ImageView)findViewById(R.id.image);

    	if(image != null) {
    		
    		if(image.getWidth() > MAX_TEXTURE_SIZE || image.getHeight() > MAX_TEXTURE_SIZE) {
    			// Fits the longer side to 2048 while keeping the aspect ratio, e.g. 4096x3072
    			// becomes 2048x1536.
    			float scale = (float)MAX_TEXTURE_SIZE / ((float)(Math.max(image.getWidth(), image.getHeight()) * 1.0f));
    			Bitmap tmp = Bitmap.createScaledBitmap(image, (int)(image.getWidth() * scale), (int)(image.getHeight() * scale), false); 
    			image = tmp;
    			
    			System.gc();
    			
    		}
    		
			imageView.setImageBitmap(image);
		}
    	
    }
	
	public void dismiss(View v) {
		finish();
	}
}
