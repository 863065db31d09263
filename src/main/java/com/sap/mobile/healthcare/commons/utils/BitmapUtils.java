/*
 * Decodes image bytes into Android Bitmaps, optionally scaled down, from either a Binary entity or
 * a file. The Binary overloads unwrap the data. On a null Binary or null data they log an error
 * and return null. Otherwise they pass the bytes straight to BitmapFactory or to decodeArray.
 * decodeArray and decodeFile share one two-pass scheme: a bounds-only decode reads the image size,
 * a power-of-two sample size is chosen so each side fits a target dimension, and a second full
 * decode applies it. The target is the shorter screen side when a Context is given, otherwise a
 * caller-supplied default.
 */
package com.sap.mobile.healthcare.commons.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;

/**
 * Convenience Class with some utility methods for bitmap handling
 *
 */
public class BitmapUtils {
	
    static final private SAPLogger logger = SAPLogger.getCategoryLogger(BitmapUtils.class);
	  
    /**
     * Converts a Binary object's data to an Android Bitmap
     * 
     * @param binary Binary object to convert
     * @return Bitmap from Binary data
     */
    public static Bitmap binaryToBitmap(Binary binary) {
    	Bitmap bitmap = null;
        if (binary == null) {
            logger.error("Error! Image Binary is null. Cannot create bitmap.");
        } else {
        	byte[] imageData = binary.getData();
        	if (imageData == null) {
        		logger.error("Error! Image Data from Binary is null. Cannot create bitmap.");
            } else {
            	// Decodes at full resolution with no downscaling, unlike the overloads that take a
            	// Context.
            	bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            }
        }
        
        return bitmap;
    }
  
    /**
     * Converts a Binary object's data to an Android Bitmap
     * 
     * @param binary Binary object to convert
     * @return Bitmap from Binary data
     */
    public static Bitmap binaryToBitmap(Binary binary, Context ctx) {
    	Bitmap bitmap = null;
        if (binary == null) {
            logger.error("Error! Image Binary is null. Cannot create bitmap.");
        } else {
        	byte[] imageData = binary.getData();
        	if (imageData == null) {
        		logger.error("Error! Image Data from Binary is null. Cannot create bitmap.");
            } else {
            	// Goes through decodeArray's default fallback of 600, which only matters when ctx
            	// is null.
            	bitmap = decodeArray(imageData, ctx);
            }
        }
        
        return bitmap;
    }
    
    /**
     * targetSize takes effect only when ctx is null, because decodeArray uses the screen size
     * whenever a Context is present.
     */
    public static Bitmap binaryToBitmap(Binary binary,  Context ctx, int targetSize) {
    	Bitmap bitmap = null;
    	if (binary == null) {
    		logger.error("Error! Image Binary is null. Cannot create bitmap.");
    	} else {
    		byte[] imageData = binary.getData();
    		if (imageData == null) {
    			logger.error("Error! Image Data from Binary is null. Cannot create bitmap.");
    		} else {
    			bitmap = decodeArray(imageData, ctx, targetSize);
    		}
    	}
    	
    	return bitmap;
    }
  
    /**
     * Decodes a Bitmap from an array of bytes. If the Bitmap is to big for
     * the current device, the Bitmap will be scaled down.
     * 
     * @param b
     *            The byte[], that contains the Bitmap
     * @param ctx
     *            needed to get screen width and height
     * @return The Bitmap itself
     */
    public static Bitmap decodeArray(byte[] b, Context ctx) {
    	return decodeArray(b, ctx, 600);
    }
    
    /**
     * Returns null when b is null; otherwise returns whatever the second decode yields, which
     * BitmapFactory leaves null for data it cannot decode.
     */
    public static Bitmap decodeArray(byte[] b, Context ctx, int defaultTargetDimension) {
        Bitmap bMap = null;
        if (b != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            BitmapFactory.Options optionsForSizeDetection = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills
            // outWidth and outHeight, so the size is known before memory for the image is
            // committed.
            optionsForSizeDetection.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bis, null, optionsForSizeDetection);
            int targetDimension = 0;
            if (ctx != null) {
            	int w = ctx.getResources().getDisplayMetrics().widthPixels;
            	int h = ctx.getResources().getDisplayMetrics().heightPixels;
            	// The shorter screen side is used so the image fits in either orientation; a
            	// 1080x1920 display gives 1080.
            	targetDimension = Math.min(w, h);
            } else {
            	targetDimension = defaultTargetDimension;
            }
            int iInSampleSizeW = 1, iInSampleSizeH = 1;
            int iOrgWidth = optionsForSizeDetection.outWidth;
            int iOrgHeight = optionsForSizeDetection.outHeight;
            // Halving until the side is no more than the target keeps each factor a power of two;
            // with target 600, a width of 3000 goes 1500, 750, 375 and gives 8, and a height of
            // 2000 goes 1000, 500 and gives 4.
            while (iOrgWidth > targetDimension) {
                iOrgWidth = iOrgWidth / 2;
                iInSampleSizeW = iInSampleSizeW * 2;
            }
            while (iOrgHeight > targetDimension) {
                iOrgHeight = iOrgHeight / 2;
                iInSampleSizeH = iInSampleSizeH * 2;
            }
            
            // The larger factor is taken so both sides fit; the 3000x2000 example uses 8 and
            // decodes to about 375x250, while an image already within the target keeps 1 and loads
            // at full size.
            int iInSampleSize = Math.max(iInSampleSizeW, iInSampleSizeH);
            BitmapFactory.Options optionsLoadImage = new BitmapFactory.Options();
            optionsLoadImage.inSampleSize = iInSampleSize;
            
            // A fresh stream over the same bytes is needed because the bounds pass has already
            // read through the first one.
            bMap = BitmapFactory.decodeStream(new ByteArrayInputStream(b), null, optionsLoadImage);
            
            // Details are logged only when FINE is enabled and decoding succeeded, so the string
            // building is skipped otherwise.
            if (logger.isLoggable(Level.FINE) && bMap != null) {
            	logger.debug("Decoding Image");
            	logger.debug("- Width:            " + optionsForSizeDetection.outWidth);
            	logger.debug("- Height:           " + optionsForSizeDetection.outHeight);
            	logger.debug("- Target Dimension: " + targetDimension);
            	logger.debug("- Width Scale:      " + iInSampleSizeW);
            	logger.debug("- Height Scale:     " + iInSampleSizeH);
            	logger.debug("- Max Scale:        " + iInSampleSize);
            	logger.debug("- Decoded width:    " + bMap.getWidth());
            	logger.debug("- Decoded height:   " + bMap.getHeight());
            }
        }
        return bMap;
    }
    
    /**
     * Same as decodeArray. If the Bitmap is too big for
     * the current device, the Bitmap will be scaled by factor two until it
     * is smaller than the screen.
     * 
     * @param f
     *            The file, that contains the image
     * @param ctx
     *            needed to get screen width and height
     * @return The Bitmap itself
     * @throws FileNotFoundException
     *             If the file was not found
     */
    public static Bitmap decodeFile(File f, Context ctx) throws IOException {
    	return decodeFile(f, ctx, 600);
    }
    
    /**
     * Same scaling as decodeArray but reads the file twice; a null file returns null, and a
     * missing file surfaces as a FileNotFoundException, an IOException, from the FileInputStream
     * constructor.
     */
    public static Bitmap decodeFile(File f, Context ctx, int defaultTargetDimension)
    		throws IOException {
        Bitmap b = null;
        if (f != null) {
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.Options optionsForSizeDetection = new BitmapFactory.Options();
            optionsForSizeDetection.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, optionsForSizeDetection);
            // The bounds stream is closed here and the file is reopened below, since the first
            // stream has already been consumed.
            fis.close();
            
            int targetDimension = 0;
            if (ctx != null) {
            	int w = ctx.getResources().getDisplayMetrics().widthPixels;
            	int h = ctx.getResources().getDisplayMetrics().heightPixels;
            	targetDimension = Math.min(w, h);
            } else {
            	targetDimension = defaultTargetDimension;
            }
            int iInSampleSizeW = 1, iInSampleSizeH = 1;
            int iOrgWidth = optionsForSizeDetection.outWidth;
            int iOrgHeight = optionsForSizeDetection.outHeight;
            while (iOrgWidth > targetDimension) {
                iOrgWidth = iOrgWidth / 2;
                iInSampleSizeW = iInSampleSizeW * 2;
            }
            while (iOrgHeight > targetDimension) {
                iOrgHeight = iOrgHeight / 2;
                iInSampleSizeH = iInSampleSizeH * 2;
            }
            
            int iInSampleSize = Math.max(iInSampleSizeW, iInSampleSizeH);
            fis = new FileInputStream(f);
            BitmapFactory.Options optionsLoadImage = new BitmapFactory.Options();
            optionsLoadImage.inSampleSize = iInSampleSize;
            b = BitmapFactory.decodeStream(fis, null, optionsLoadImage);
            fis.close();
            
            if (logger.isLoggable(Level.FINE) && b != null) {
            	logger.debug("Decoding Image (from File)");
            	logger.debug("- Width:            " + optionsForSizeDetection.outWidth);
            	logger.debug("- Height:           " + optionsForSizeDetection.outHeight);
            	logger.debug("- Target Dimension: " + targetDimension);
            	logger.debug("- Width Scale:      " + iInSampleSizeW);
            	logger.debug("- Height Scale:     " + iInSampleSizeH);
            	logger.debug("- Max Scale:        " + iInSampleSize);
            	logger.debug("- Decoded width:    " + b.getWidth());
            	logger.debug("- Decoded height:   " + b.getHeight());
            }
        }
        // Null when f is null or when the second decode produces no bitmap.
        return b;
    }

}
