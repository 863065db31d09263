/*
 * Shows one image of a series fullscreen with zoom, pan and contrast/brightness editing, and lets
 * the user move through the series by swiping or by tapping a thumbnail strip, under either an
 * all-images or a key-images tab. onCreate reads the serialized data object from the launching
 * intent and derives the key-image subset. onPostCreate then builds the preview strip, selects the
 * tab and loads the chosen image. Every image change goes through setSelection, which cancels any
 * running AsyncImageFetchingTask and starts a new one on the pooled executor. The task shows a
 * spinner, recycles the previous bitmap, fetches and decodes a scaled binary off the UI thread,
 * and hands the result to setActiveBitmap. The shared state is `images` (an alias for either
 * `allImages` or `keyImages`), `selectedImage` (an index into that list) and `currentImage` (the
 * bitmap on screen).
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.fullscreen;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.ApplicationController;
import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.utils.BitmapUtils;
import com.sap.mobile.healthcare.commons.utils.ScreenUtils;
import com.sap.mobile.healthcare.emr.ui.facets.images.ImagesFacet;
import com.sap.mobile.healthcare.emr.ui.facets.images.ImagesViewActivity;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.ClientImage;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.TouchImageView;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.TouchImageViewEditListener;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.TwoWayAdapterView;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.TwoWayGridView;
import com.sap.mobile.healthcare.emr.ui.facets.images.playback.ImagesPlaybackActivity;
import com.sap.mobile.healthcare.emr.ui.facets.images.playback.ImagesPlaybackDataObject;
import com.sap.mobile.healthcare.emr.ui.facets.images.singleseries.ImagesSingleSeriesAdapter;
import com.sap.mobile.healthcare.emr.ui.facets.images.utils.ImageUtils;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImageSeries;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the edit listener that receives contrast/brightness text from the TouchImageView, and as
 * the click listener for thumbnails in the preview gallery.
 */
public class ImagesFullscreenActivity extends ImagesViewActivity implements TouchImageViewEditListener, TwoWayAdapterView.OnItemClickListener {
	
    /**
     * Upper bound on decoded bitmap size passed to binaryToBitmap; it also replaces non-positive
     * or larger facet limits in onPreExecute.
     */
    public static final int MAX_TEXTURE_SIZE          = 2048;
	
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(ImagesFullscreenActivity.class);
	
	/**
	 * Bitmap currently on screen. It is recycled before the next load and in onDestroy, so it must
	 * not be drawn or read after it has been replaced.
	 */
	private Bitmap                  currentImage       = null;

    /**
     * At most one fetch is tracked; setSelection cancels the previous one before starting another.
     */
    private AsyncImageFetchingTask  currentTask        = null;
    private TouchImageView 			touchImageView;
    private TextView				imageEditInfoViewTitle;
    /**
     * Overlay that receives the raw touches; see its touch listener in onCreate.
     */
    private ImageView               flingView          = null;

    private Patient                 patient;
    private ImageSeries             imageSeries;

    /**
     * Index into `images` (the current list), not into `allImages`, so its meaning changes when
     * the tab switches.
     */
    private int                     selectedImage;
    private ImagesService           imagesService;
    private BrandingManager         brandingManager;

    /**
     * `images` always refers to one of the other two lists and is switched by the tab callbacks;
     * `allImages` and `keyImages` are computed once in getIntentData.
     */
    private List<ClientImage>		images, allImages, keyImages;
    private boolean                 showKeyImages;
    /**
     * When true, the next tab callback changes only the list and filter, not the loaded image; it
     * is consumed by the first callback, which is the initial tab selection in onPostCreate.
     */
    private boolean                 respectCurrentSelectionOnKeyImagesSwitch;

    private View                    spinnerView;

    private TextView				imageBrightnessTextView, imageContrastTextView;
    private View					imageEditToolsInfoView;
    private View					imageEditStateInfoView;

    /** Preview Components **/
    private RelativeLayout          previewHeaderSectionView;
    private ImageButton             previewToggleButton;
    private TextView                previewHeaderText;
    private TwoWayGridView          previewGallery;
    private ImagesSingleSeriesAdapter previewGalleryAdapter;
    /**
     * When true, the next thumbnail click only updates the header text and skips loading; it is
     * cleared by that click.
     */
    private boolean                 userSelectedInFullScreen;
    /**
     * Starts false, so setupPreview opens with the strip hidden.
     */
    private boolean                  previewShown = false;
    
    private GestureDetector         gestureDetector;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Set before anything else so that the first tab callback, whenever it fires, sees the
        // flag.
        this.respectCurrentSelectionOnKeyImagesSwitch = true;

		super.onCreate(savedInstanceState);

        // Must run before containsKeyImages below and before onPostCreate, since both read the
        // lists it fills.
        this.getIntentData();
		
		Application application = getApplication();
		
		// The branding manager is read from ApplicationController, so the activity stops
		// immediately when the application does not implement it.
		if ( !(application instanceof ApplicationController) ) {
			throw new RuntimeException("Error! The application that ImagesFullScreenActivity is running inside of does not implement ApplicationController interface. Make sure it does.");
		}

        ApplicationController applicationController = (ApplicationController) getApplication();
        this.brandingManager = applicationController.getBrandingManager();

        this.setContentView(R.layout.images_fullscreen);

        this.spinnerView = this.findViewById(R.id.spinner_view);
        this.spinnerView.setVisibility(View.GONE);

		final View mainView = this.findViewById(R.id.fullScreenActivityViewLayout);
		
		if ( mainView != null ) {
			// Low-profile mode dims the system bars while the image is shown.
			int flag = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			mainView.setSystemUiVisibility(flag);
		}

        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.fullScreenActivityViewLayout);

        this.touchImageView = (TouchImageView) this.findViewById(R.id.imageview);
        this.touchImageView.setTouchImageViewEditListener(this);

        this.flingView = (ImageView) this.findViewById(R.id.fling_view);

        this.imageEditStateInfoView = this.findViewById( R.id.imageEditStateInfoView );
		this.imageEditInfoViewTitle = (TextView) this.findViewById( R.id.imageToolsInfoViewTitle );
		this.imageEditInfoViewTitle.setText(R.string.images_info_view_title);
        this.imageContrastTextView = (TextView) this.findViewById( R.id.imageContrastInfo );
        this.imageBrightnessTextView = (TextView) this.findViewById( R.id.imageBrightnessInfo );
        this.imageEditToolsInfoView = this.findViewById( R.id.imageEditToolsInfoView );

        // Decides how the overlay treats each gesture. onDown returns true when the image is not
        // zoomed. When it is zoomed, onDown returns true only for touches in the outer 18% on each
        // side. Example: for width 1000, checkWidth is 180, so x < 180 or x > 820 is consumed. A
        // false result from onDown makes the overlay's onTouch return false for the down event, so
        // the overlay gets no further events from that gesture and interior drags stay with the
        // zoomed image.
        this.gestureDetector = new GestureDetector(this.getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {

                boolean consumeEvent = true;
                if (touchImageView.isZoomed()) {
                    if (flingView != null) {
                        int checkWidth = (int) (flingView.getWidth() * 0.18);
                        consumeEvent = event.getX() < checkWidth || event.getX() > flingView.getWidth() - checkWidth;
                    } else {
                        consumeEvent = false;
                    }
                }

                return consumeEvent;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean handled = false;
                // Flings are ignored while image editing is active, so a drag used for editing is
                // not turned into an image change.
                if (!touchImageView.getIsImageEditingActive()) {
                    int swipeDistance = (int) (e2.getX() - e1.getX());
                    // Minimum swipe is 1.8% of the overlay width (width 1000 → 18 px). The swipe
                    // must also be faster horizontally than vertically.
                    final int SWIPE_MIN_DISTANCE = (int) (flingView.getWidth() * 0.18 * 0.1);
                    if (Math.abs(swipeDistance) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > Math.abs(velocityY)) {
                        // Positive X velocity is a left-to-right swipe, which goes to the previous
                        // image.
                        if (velocityX > 0) {
                            prevImage();
                        } else {
                            nextImage();
                        }
                        handled = true;
                    }
                }

                return handled;
            }
        });

        this.flingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every event reaches the TouchImageView first, whether or not the gesture
                // detector consumes it, so zoom, pan and editing keep working under the overlay.
                touchImageView.dispatchTouchEventToListener(motionEvent);
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        // The key-images tab is added only when at least one image is flagged as a key image.
        if ( this.containsKeyImages(this.images) ) {
			this.addKeyImagesTab();
		}
	}
	
	/**
	 * Throws NullPointerException when the intent lacks the data object, and the debug lines call
	 * toString on patient, series and service, so all three must be non-null. `images` and
	 * `allImages` start as the same list reference, while `keyImages` is a new list.
	 */
	private void getIntentData() {
		// Read Desired Activity Intent From Incoming Intent
		Intent activityStartIntent = this.getIntent();
		ImagesFullScreenDataObject fdo = (ImagesFullScreenDataObject) activityStartIntent.getSerializableExtra("fullscreen_data_object");

        this.imageSeries      = fdo.getImageSeries();
        this.patient          = fdo.getPatient();
        this.selectedImage    = fdo.getSelectedImageIndex();
        this.imagesService    = ImagesFacet.getImagesService();
        this.images			  = fdo.getImages();
        this.allImages		  = fdo.getImages();
        this.keyImages 		  = this.createKeyImages(this.allImages);
        this.showKeyImages	  = fdo.getShowKeyImages();

        logger.debug("Patient:          " + this.patient.toString());
        logger.debug("ImageSeries:      " + this.imageSeries.toString());
        logger.debug("ImagesService:    " + this.imagesService.toString());
        logger.debug("ImageDescriptors: " + this.images);
        logger.debug("SelectedImage:    " + this.selectedImage);
        logger.debug("Show Key Images:  " + this.showKeyImages);
        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_edit_options, menu);
	    
	    return true;
	}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	  
	     // Editing on/off is read from the state info view's visibility rather than a flag. On
	     // switch-off, that view turns GONE only when its fade-out ends.
	     if ( item.getItemId() == R.id.images_edit_lock ) {
	    	//Toggle the Icon of the item
	    	 if ( this.imageEditStateInfoView.getVisibility() == View.VISIBLE ) {
	    		 item.setIcon( R.drawable.contrast_brightness );
		    	 this.touchImageView.setIsImageEditingActive(false);
		    	 this.animateImageEditStateInfoView();
		    	 item.setTitle(R.string.images_edit_lock_title);
		    	 this.imageEditToolsInfoView.setVisibility(View.GONE);
	    	 } else {
	    		 this.touchImageView.setIsImageEditingActive(true);
	    		 item.setIcon( R.drawable.contrast_brightness_active );
	    		 // Alpha is zeroed before the view is made visible so that it fades in over one
	    		 // second instead of flashing.
	    		 this.imageEditStateInfoView.setAlpha(0);
	    		 this.imageEditStateInfoView.setVisibility(View.VISIBLE);
	    		 this.imageEditStateInfoView.animate().setDuration(1000).alpha(1);
	    		 item.setTitle(R.string.images_no_edit_lock_title);
	    		 this.animateImageToolsInfoView();
	    	 }
	     } else if ( item.getItemId() == R.id.images_playback ) {
			 // Playback receives the current list, so it plays only key images while that tab is
			 // active.
			 String description = this.imageSeries.getDescription() != null ? this.imageSeries.getDescription() : this.getString(R.string.images_untitled);
	    	 ImagesPlaybackDataObject pdo = new ImagesPlaybackDataObject(description, this.images);

	    	 Intent imagesPlaybackIntent = new Intent(this, ImagesPlaybackActivity.class);
	    	 imagesPlaybackIntent.putExtra("images_playback_data_object", pdo);
	    	 this.startActivity(imagesPlaybackIntent);

	     }
	       
	     // Every item, including the two handled above, is also passed to the superclass.
	     return super.onOptionsItemSelected(item);
	 } 
	 
	 /**
	  * Keeps the original order, so a key image's index in this list generally differs from its
	  * index in `allImages`.
	  */
	 private List<ClientImage> createKeyImages(List<ClientImage> allImages) {
		 List<ClientImage> keyImages = new ArrayList<ClientImage>();
		 for( ClientImage image : allImages ) {
			 if ( image.isKeyImage() ) {
				 keyImages.add(image);
			 }
		 }
		 
		 return keyImages;
	 }
	 
	 /**
	  * The bitmap may be null when a fetch failed, which leaves the view empty. The zoom is reset
	  * so that each new image starts unzoomed.
	  */
	 public void setActiveBitmap( Bitmap bitmap ) {
		currentImage = bitmap;
		touchImageView.setImageBitmap(bitmap);
		touchImageView.resetZoom();
	 }
	
	/**
	 * Returns false for an empty list and stops at the first key image found.
	 */
	private boolean containsKeyImages(List<ClientImage> imageDescriptors) {
        boolean containsKeyImages = false;
        
		for ( ClientImage image : imageDescriptors ) {
			if ( image.isKeyImage() ) {
				containsKeyImages = true;
                break;
			}
		}

        return containsKeyImages;
	}
		
	/**
	 * Order matters here. The preview must exist before the tab callbacks touch its adapter, and
	 * the tab must be chosen before setSelection so that `selectedImage` indexes the right list.
	 * Because the tab callback consumes respectCurrentSelectionOnKeyImagesSwitch without loading,
	 * the final setSelection loads the index from the intent exactly once.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
        // Setup Preview Elements
        this.setupPreview();

		// Make sure proper Tab is selected...
		if ( this.showKeyImages ) {
			this.selectKeyImagesTab();
		} else {
			this.selectAllImagesTab();
		}

        this.setSelection(this.selectedImage);
	}

    /**
     * Does nothing at the last image; there is no wrap-around.
     */
    private void nextImage() {
       if ( this.selectedImage < this.images.size() - 1 ) {
           this.selectedImage++;
           this.setSelection(this.selectedImage);
       }
    }

    /**
     * Does nothing at the first image.
     */
    private void prevImage() {
        if ( this.selectedImage > 0 ) {
            this.selectedImage--;
            this.setSelection(this.selectedImage);
        }
    }

    /**
     * Out-of-range positions are ignored, which covers an empty list. Every caller passes
     * `selectedImage`, so the header and the loaded image refer to the same entry. The header
     * shows the sequence number plus one, for example sequence 0 → "#1".
     */
    private void setSelection( int pos ) {
        if ( 0 <= pos && pos < this.images.size() ) {

            if ( this.currentTask != null && !this.currentTask.isCancelled() ) {
                this.currentTask.cancel(true);
                this.currentTask = null;
            }

            ClientImage image = this.images.get(pos);

            this.currentTask = new AsyncImageFetchingTask();
            // Only the ClientImage's underlying Image is handed to the background task.
            this.currentTask.executeOnExecutor( PooledAsyncTask.getThreadPoolExecutor(), image.getImage() );

            int displayedImageNumber = this.images.get(this.selectedImage).getSequenceNumber() + 1;
            this.updatePreviewHeaderText( displayedImageNumber );
        }

    }
	
	@Override
	protected void onPause() {
		// Releases the orientation lock that onResume sets, so other screens may rotate freely.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Locks the screen to the orientation it has on resume while the image is viewed.
		this.setRequestedOrientation( ScreenUtils.getScreenOrientation(this) );
	}
	
	@Override
	protected void onDestroy() {
        logger.debug("Releasing resources...");
        // Frees the pixel memory of the last displayed bitmap; loads in progress recycle earlier
        // bitmaps themselves.
        if ( this.currentImage != null ) {
            this.currentImage.recycle();
            this.currentImage = null;
        }

        super.onDestroy();
    }

	/**
	 * Takes an Image and produces a decoded Bitmap, or null on failure, for setActiveBitmap.
	 */
	private final class AsyncImageFetchingTask extends PooledAsyncTask<Image, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			spinnerView.setVisibility(View.VISIBLE);
            touchImageView.setVisibility(View.GONE);

			// The view's reference is cleared before recycling so that it never draws a recycled
			// bitmap.
			if ( currentImage!=null ) {
                touchImageView.setImageBitmap(null);
				currentImage.recycle();
				currentImage = null;
			}

            // Limits that are zero or below fall back to MAX_TEXTURE_SIZE, and larger ones are
            // capped at it. For example, 0 → 2048 and 4096 → 2048.
            int maximumImageWidth  = ImagesFacet.getMaximumImageWidth();
            int maximumImageHeight = ImagesFacet.getMaximumImageHeight();
            if ( maximumImageWidth  <=0 ) maximumImageWidth  = MAX_TEXTURE_SIZE;
            if ( maximumImageHeight <=0 ) maximumImageHeight = MAX_TEXTURE_SIZE;

            if ( maximumImageWidth  > MAX_TEXTURE_SIZE ) maximumImageWidth  = MAX_TEXTURE_SIZE;
            if ( maximumImageHeight > MAX_TEXTURE_SIZE ) maximumImageHeight = MAX_TEXTURE_SIZE;

            logger.debug("Max Image Width:  " + maximumImageWidth);
            logger.debug("Max Image Height: " + maximumImageHeight);
		}

		@Override
		protected Bitmap doInBackground(Image... paramsArray) {
			Bitmap result = null;
			
			// With no argument, null is returned, and onPostExecute then shows an empty view.
			if ( paramsArray.length <= 0 ) {
				logger.error("Error! No displayedImages to load...");
				return null;
			}
			
			if ( paramsArray.length > 1 ) {
				logger.warn("Warning! More than one image. Loading first one only...");
			}
			
			Image image = paramsArray[0];
			
			try {
                int maximumImageWidth  = ImagesFacet.getMaximumImageWidth();
                int maximumImageHeight = ImagesFacet.getMaximumImageHeight();

                // The server is asked for a binary scaled to the facet's maximum dimensions, and
                // decoding is additionally bounded by MAX_TEXTURE_SIZE.
                Binary binary = ImageUtils.requestImageBinaryScaled(imagesService, image, maximumImageWidth, maximumImageHeight);
                result = BitmapUtils.binaryToBitmap(binary, null, MAX_TEXTURE_SIZE);
			} catch (ServiceException e) {
				logger.error("Error! There was a problem while fetching image series for group.", e);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) 
		{
            // Reverses the visibility swap made in onPreExecute.
            touchImageView.setVisibility(View.VISIBLE);
			spinnerView.setVisibility(View.GONE);
			setActiveBitmap(result);
		}
		
	}
	
	/**
	 * Produces "name  |  description", or just the description when the patient has no name label.
	 * A missing description becomes the untitled string.
	 */
	@Override
	protected String getActionBarTitle()
	{
		String patientLabel = this.patient.getNameLabel();
		String description = this.imageSeries.getDescription() != null ? this.imageSeries.getDescription() : this.getString(R.string.images_untitled);
		StringBuilder builder = new StringBuilder();
		if ( patientLabel != null ) {
			builder.append(patientLabel).append("  |  ");
		}
		builder.append(description);
		return builder.toString();
	}
	
	/**
	 * The index is kept although the list changes, so it now points into keyImages. If it is
	 * beyond that list, for example index 5 with two key images, setSelection loads nothing.
	 */
	@Override
	protected void onKeyImagesSelected() {
        logger.debug("Key Images Selected.");
		this.images = this.keyImages;
        if ( this.previewGalleryAdapter != null ) {
            this.previewGalleryAdapter.setFilter(ImagesSingleSeriesAdapter.ImageFilter.KEY_IMAGES);
        }
		this.showKeyImages = true;
        if ( this.respectCurrentSelectionOnKeyImagesSwitch ) {
            this.respectCurrentSelectionOnKeyImagesSwitch = false;
        } else {
            this.setSelection(this.selectedImage);
        }
	}
	
	/**
	 * Unlike the key-images switch, this resets the selection to the first image.
	 */
	@Override
	protected void onAllImagesSelected() {
        logger.debug("All Images Selected.");
        this.images = this.allImages;
        if ( this.previewGalleryAdapter != null ) {
            this.previewGalleryAdapter.setFilter(ImagesSingleSeriesAdapter.ImageFilter.ALL_IMAGES);
        }
		this.showKeyImages = false;
        if ( this.respectCurrentSelectionOnKeyImagesSwitch ) {
            this.respectCurrentSelectionOnKeyImagesSwitch = false;
        } else {
            this.selectedImage = 0;
            this.setSelection(this.selectedImage);
        }

	}

	/**
	 * Returning false stops the base class from choosing a tab, leaving that to onPostCreate.
	 */
	@Override
	protected boolean performDefaultTabSelection() {
		// Tab selection is done in onPostCreate instead
		return false;
	}

	/**
	 * The edit listener supplies already formatted text, which is shown as is.
	 */
	@Override
	public void onContrastChanged(String contrast) {
		this.imageContrastTextView.setText(contrast);
	}

	@Override
	public void onBrightnessChanged(String brightness) {
		this.imageBrightnessTextView.setText(brightness);
	}

	/**
	 * Fades the state info view to transparent over one second and hides it when the fade ends. A
	 * cancelled fade leaves it visible.
	 */
	private void animateImageEditStateInfoView(){
		ObjectAnimator oAnimator = ObjectAnimator.ofFloat( this.imageEditStateInfoView, "alpha", 0 );
		oAnimator.addListener(new Animator.AnimatorListener() {
		
			@Override
			public void onAnimationStart(Animator animator) {
			}
		
			@Override
			public void onAnimationRepeat(Animator animator) {			
			}
		
			@Override
			public void onAnimationEnd(Animator animator) {
				ImagesFullscreenActivity.this.imageEditStateInfoView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animator) {	
			}
		});
		
		oAnimator.setDuration(1000);
		oAnimator.start();
	}
	
	/**
	 * Fades the tools hint in to half opacity over one second. When that ends, it waits two
	 * seconds, fades out over one second and then hides the view, for about four seconds in all.
	 */
	private void animateImageToolsInfoView(){
		this.imageEditToolsInfoView.setAlpha(0);
		this.imageEditToolsInfoView.setVisibility(View.VISIBLE);
		ObjectAnimator oAnimator = ObjectAnimator.ofFloat( this.imageEditToolsInfoView, "alpha", (float) 0.5 );
		oAnimator.addListener(
			new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animator) {		
			}
			
			@Override
			public void onAnimationRepeat(Animator animator) {			
			}
		
			@Override
			public void onAnimationEnd(Animator animator) {
				ObjectAnimator oAnimator = ObjectAnimator.ofFloat( ImagesFullscreenActivity.this.imageEditToolsInfoView, "alpha", 0 );
				oAnimator.addListener(
						new Animator.AnimatorListener() {
				
							@Override
							public void onAnimationStart(Animator animator) {			
							}
				
							@Override
							public void onAnimationRepeat(Animator animator) {		
							}
				
							@Override
							public void onAnimationEnd(Animator animator) {
								ImagesFullscreenActivity.this.imageEditToolsInfoView.setVisibility(View.GONE);
							}
			
							@Override
							public void onAnimationCancel(Animator animator) {	
							}
						}
				);
				oAnimator.setStartDelay(2000);
				oAnimator.setDuration(1000);
				oAnimator.start();
			}

			@Override
			public void onAnimationCancel(Animator animator) {	
			}
		});
		
		oAnimator.setDuration(1000);
		oAnimator.start();
	}

    /**
     * A tap on the header section toggles the strip. The initial call hides it because
     * previewShown starts false.
     */
    private void setupPreview() {
        this.previewHeaderSectionView = (RelativeLayout) this.findViewById(R.id.previewHeaderSection);
        this.previewToggleButton      = (ImageButton)    this.findViewById(R.id.hidePreviewButton);
        this.previewHeaderText        = (TextView)       this.findViewById(R.id.previewHeaderLabel);

        this.previewHeaderSectionView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean animated = true;
                if ( !previewShown ) {
                    showPreview(animated);
                } else {
                    hidePreview(animated);
                }
            }
        });

        this.previewGallery = (TwoWayGridView) this.findViewById(R.id.previewGallery);
        this.previewGallery.setOnItemClickListener(this);

        if ( this.previewShown ) {
            this.showPreview(false);
        } else {
            this.hidePreview(false);
        }
    }

    /**
     * The parameter is the one-based number shown to the user, not a list index, producing for
     * example "#3 - description".
     */
    private void updatePreviewHeaderText(int selectedImageIndex) {

        String previewHeaderLabel =
                "#" + selectedImageIndex +
                        " - " +
                        ( this.imageSeries.getDescription() != null ? this.imageSeries.getDescription() : this.getString(R.string.images_untitled)) ;
        this.previewHeaderText.setText(previewHeaderLabel);
    }

    /**
     * Builds a new adapter on each show with the current list and the filter matching the active
     * tab, then scrolls to the selected image.
     */
    private void showPreview(boolean animated) {
        // TODO: Animate...

        this.previewGalleryAdapter = new ImagesSingleSeriesAdapter(this.imageSeries, this.imagesService, this, brandingManager);
        this.previewGalleryAdapter.setImages(this.images);
        this.previewGallery.setAdapter(this.previewGalleryAdapter);

        if ( this.showKeyImages ) {
            this.previewGalleryAdapter.setFilter( ImagesSingleSeriesAdapter.ImageFilter.KEY_IMAGES );
        } else {
            this.previewGalleryAdapter.setFilter( ImagesSingleSeriesAdapter.ImageFilter.ALL_IMAGES  );
        }

        this.previewGallery.setSelection(this.selectedImage);
        this.previewGallery.setVisibility(View.VISIBLE);
        this.previewToggleButton.setImageResource(R.drawable.close);

        this.previewShown = true;
    }

    /**
     * Detaches and frees the adapter. Leaving the field null makes the tab callbacks skip
     * setFilter while the strip is hidden.
     */
    private void hidePreview(boolean animated) {
        // TODO: Animate...
        this.previewGallery.setVisibility(View.GONE);
        this.previewToggleButton.setImageResource(R.drawable.open);

        this.previewGallery.setAdapter(null);
        this.previewGallery.setOnScrollListener(null);
        if ( this.previewGalleryAdapter != null ) {
            this.previewGalleryAdapter.freeResources();
        }
        this.previewGalleryAdapter = null;

        this.previewShown = false;
    }

    /**
     * The clicked index is used directly as a position in `images`, the list the adapter was
     * given.
     */
    @Override
    public void onItemClick(TwoWayAdapterView<?> tileView, View view, int index, long id) {
        this.selectedImage = index;
		int displayedImageNumber = this.images.get(this.selectedImage).getSequenceNumber() + 1;
		this.updatePreviewHeaderText( displayedImageNumber );
        // A set flag suppresses loading for this one click only.
        if ( this.userSelectedInFullScreen ) {
            this.userSelectedInFullScreen = false;
        } else {
            this.setSelection(this.selectedImage);
        }
    }
}
