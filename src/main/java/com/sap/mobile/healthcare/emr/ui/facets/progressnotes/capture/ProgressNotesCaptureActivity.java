/*
 * Lets a user write a progress note for a patient, optionally pick a category and attach photos or
 * audio recordings, then creates the note through the progress notes service in the background.
 * onCreate hides the editor and starts FetchProgressNotesCaptureData, whose onPostExecute fills
 * the shared categories list, builds the category spinner and reveals the page. The
 * TextTemplateHandler reports prepared templates back through onTextTemplatesPrepared, which
 * builds the smart keyboard; later keyboard events are forwarded to the handler. On create, the
 * text, the selected category label and the attachment list are copied into CaptureDialogData and
 * passed to CreateProgressNoteTask. That task maps the label back to a category, turns attachments
 * into binaries, creates the note and posts a create notification.
 */
package com.sap.mobile.healthcare.emr.ui.facets.progressnotes.capture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.capture.CaptureBaseActivity;
import com.sap.mobile.healthcare.commons.capture.CaptureDataNotificationCenter;
import com.sap.mobile.healthcare.commons.capture.CaptureDialogData;
import com.sap.mobile.healthcare.commons.capture.ClientAttachment;
import com.sap.mobile.healthcare.commons.capture.audio.AudioAttachment;
import com.sap.mobile.healthcare.commons.capture.audio.PlaybackDialogActivity;
import com.sap.mobile.healthcare.commons.capture.photo.PhotoActivity;
import com.sap.mobile.healthcare.commons.capture.photo.PhotoAttachment;
import com.sap.mobile.healthcare.commons.connectivity.ConnectivityCheck;
import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.commons.utils.KeyboardUtils;
import com.sap.mobile.healthcare.emr.ui.facets.progressnotes.R;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.EntityFactoryUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNote;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNoteCategory;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNotesService;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.SmartKeyboardExtender;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.events.SmartKeyboardClickEventListener;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.model.ShortCutButtonVO;
import com.sap.mobile.healthcare.smartkeyboardextension.texttemplates.TextTemplateHandler;
import com.sap.mobile.healthcare.smartkeyboardextension.texttemplates.TextTemplateHandlerListener;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Activity for creating new ProgressNotes 
 *
 */
public class ProgressNotesCaptureActivity extends CaptureBaseActivity implements TextTemplateHandlerListener, SmartKeyboardClickEventListener, View.OnClickListener {
	
	/**
	 * Static so that progressNotesAvailable and both nested tasks log under the same category as
	 * the activity.
	 */
	private static final  SAPLogger logger = SAPLogger.getCategoryLogger(ProgressNotesCaptureActivity.class);
	
	/**
	 * Put into the editor in onCreate before any templates or categories are loaded.
	 */
	private String text;
	
	/**
	 * Stays null until onTextTemplatesPrepared runs, which is why the back and home handlers check
	 * for null before touching it.
	 */
	private SmartKeyboardExtender smartKeyboard;
	/**
	 * Created in onCreate with this activity as listener; the keyboard's favourite, recent and
	 * reorder events are forwarded to it.
	 */
	private TextTemplateHandler textTemplateHandler;
	
	private EditText fulltext;
	/**
	 * scrollview and spinnerBox start hidden and are revealed once categories are fetched;
	 * seperator is hidden when neither attachments nor categories are supported.
	 */
	private View scrollview, spinnerBox, seperator;
	private HorizontalScrollView attachments;
	private ViewGroup attachmentsContainer;
	private ProgressBar loadingIndicator;
	/**
	 * Created on the thread that builds the activity, so its delayed runnables run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	
	private TextView categoryLabel;
	
	/**
	 * Cleared and refilled only on the UI thread by the fetch task; read by the spinner builder
	 * and, from the create task's background thread, by the label lookup.
	 */
	private List<ProgressNoteCategory> categories = new ArrayList<ProgressNoteCategory>();
	
	private ArrayAdapter<String> categoriesAdapter;
	
	private Spinner categoriesSpinner;
	
	/**
	 * Ordered list of captured attachments; it drives both the attachment buttons and what gets
	 * uploaded, and the same list instance is handed to CaptureDialogData.
	 */
	private List<ClientAttachment> currentAttachments = new LinkedList<ClientAttachment>();
	
	/**
	 * Returns false for a null model and for any service error; errors are logged, never thrown to
	 * the caller.
	 */
	public static boolean progressNotesAvailable(Model model) {
		boolean available = false;
		
		if(model != null) {
			try {
				ProgressNotesService progressNotesService = model.getService(ProgressNotesService.class);
				available = progressNotesService.progressNotesAvailable();
			} catch (ServiceUnavailableException e) {
				logger.error("Error while Progress Note availability check!", e);
			} catch (ServiceException e) {
				logger.error("Error while Progress Note availability check!", e);
			}
		}
		
		return available;
		
	}

	/** Called when activity is created */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before any findViewById below, otherwise every lookup returns
        // null.
        setContentView(R.layout.progress_notes_capture_activity);
        
        setTitle(R.string.notes_create_progress_note);
        
        spinnerBox = findViewById(R.id.spinner_box);
        // Hidden until the category fetch finishes; setupSpinners makes it visible again.
        spinnerBox.setVisibility(View.GONE);
        
        loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
        
        categoryLabel = (TextView) findViewById(R.id.category_label);
        categoriesSpinner = (Spinner) findViewById(R.id.categorySpinner);
        
        attachments  = (HorizontalScrollView) findViewById(R.id.attachments);
        attachmentsContainer = (LinearLayout) findViewById(R.id.attachment_view);
        
        seperator = findViewById(R.id.seperator);
        
        fulltext 	= (EditText) findViewById(R.id.capture_fulltext);
        scrollview	= findViewById(R.id.page_scroll);
        
        // Keeps the editor hidden so nothing is typed before categories arrive; the fetch task's
        // onPostExecute shows it.
        scrollview.setVisibility(View.GONE);
        

        if(scrollview != null && fulltext != null) {
            // A tap anywhere on the page moves focus back into the editor and reopens the
            // keyboard; returning false lets the scroll view still handle the touch.
            scrollview.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        logger.debug("MotionEvent.ACTION_DOWN - Setting focus back to textview");
                        fulltext.requestFocus();
                        KeyboardUtils.showKeyboard(ProgressNotesCaptureActivity.this, fulltext);
                    }
                
                    return false;
                }
        
            });
        }
          
	    // The service is asked again on every call to this helper, so the answer can differ
	    // between here and the menu-item checks.
	    attachments.setVisibility(isUploadAttachmentsForProgressNotesSupported() ? View.VISIBLE : View.GONE);
        
        fulltext.setText(text);
        

		String userName 			= model.getUserSession().getUser().getLogin();
		// Prefixing the user's login gives each user a separate template storage key.
		String storageKey 			= userName + "com.sap.mobile.healthcare.ProgressNotesTextTemplates";
		// Passing this as listener means onTextTemplatesPrepared is the callback that later builds
		// the keyboard.
		textTemplateHandler 		= new TextTemplateHandler(this, model, new ProgressNotesTextTemplateLoader(), storageKey, this);    
		
		// fetch categories
        FetchProgressNotesCaptureData fetchProgressNoteCaptureDataAsyncTask = new FetchProgressNotesCaptureData(model);
        // Runs on the shared pooled executor rather than the default serial one.
        fetchProgressNoteCaptureDataAsyncTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());

        
        // The separator only divides the attachments row from the category area, so it is dropped
        // when neither will be shown.
        if(!isUploadAttachmentsForProgressNotesSupported() && !isProgressNoteCategoriesSupported()) {
        	if(seperator != null) {
        		seperator.setVisibility(View.GONE);
        	}
        }

    }
    
    /**
     * Returns false when the service cannot be obtained or the check throws; both cases are only
     * logged.
     */
    private boolean isUploadAttachmentsForProgressNotesSupported() {
    	boolean supported = false;
    	
        try {
			ProgressNotesService progressNotesService = model.getService(ProgressNotesService.class);
			supported = progressNotesService.attachmentsUploadAvailable();
		} catch (ServiceUnavailableException e) {
			logger.error("Error while trying to retrieve ProgressNotesService.", e);
		} catch (ServiceException e) {
			logger.error("Error while trying to check attachment upload availability on ProgressNotesService.", e);
		}
        
        return supported;
    }
    
    /**
     * Same fallback as the attachment check: any service error counts as no category support.
     */
    private boolean isProgressNoteCategoriesSupported() {
    	try {
    		ProgressNotesService progressNotesService = model.getService(ProgressNotesService.class);
    		if(progressNotesService.categoriesAvailable()) {
    			return true;
    		}
    	}  catch (ServiceUnavailableException e) {
			logger.error("Error when checking for Progressnote categories.", e);
		} catch (ServiceException e) {
			logger.error("Error when checking for Progressnote categories.", e);
		}
    	
    	return false;
    }
    
    @Override
    protected void onDestroy() {
        // Hides the soft keyboard tied to the editor before the activity is torn down.
        KeyboardUtils.hideKeyboard(this, fulltext);
        super.onDestroy();
    }
    
    @Override
    public void onFavIconClick(ShortCutButtonVO item, boolean isFavorite) {
    	// A null item is ignored; isFavorite is not used, the handler decides from the item
    	// itself.
    	if(item != null) {
            textTemplateHandler.handleFavouriteIconClick(item);    		
    	}
    }

    @Override
    public void onRecentChangeListChange(List<ShortCutButtonVO> recentList) {
        textTemplateHandler.handleRecentChangeListChange(recentList);
    }

    @Override
    public void onFavListReorder(List<ShortCutButtonVO> favList) {
    	textTemplateHandler.handleFavListReorder(favList);
    }

   
	@Override
    public void onBackPressed() {
 
        // A first back press only collapses an expanded template list; the next press asks whether
        // to leave.
        if ((smartKeyboard != null) && smartKeyboard.isListViewExpanded()) {
            smartKeyboard.setListViewExpanded(false);
        } else {
            showLeavingDialog();
        }

    }
    
   /**
    * Non-cancelable, so the user must choose: yes finishes the activity and drops the unsaved
    * note, no just closes the dialog.
    */
   private  void showLeavingDialog() {
    	
		AlertDialog.Builder 	alertDialogBuilder = new AlertDialog.Builder(this);
		AlertDialog 			alertDialog;
		alertDialogBuilder.setTitle(getString(R.string.capture_dialog_leaving_dialog_title));
		alertDialogBuilder.
		    setMessage(getString(R.string.capture_dialog_leaving_dialog_message)).
		    setCancelable(false).
		    setPositiveButton(getString(R.string.capture_dialog_leaving_dialog_yes), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				    finish();
			    }
		    }).
		    setNegativeButton(getString(R.string.capture_dialog_leaving_dialog_no), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				    dialog.cancel();
			    }
		    });
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
   
	/**
	 * Called once categories are loaded. The box is shown in both branches; only the spinner and
	 * its label depend on category support.
	 */
	private void setupSpinners() {
		boolean showSpinner = true;
		
		if(isProgressNoteCategoriesSupported()) {
			List<String> categoryNames = getProgressNoteCategories();
			
			// Position 0 of the adapter is the no-category placeholder, so position n maps to
			// categories.get(n - 1).
			categoriesAdapter  	= new ArrayAdapter<String>(this, R.layout.dropdown_item, categoryNames);
	    	categoriesSpinner.setAdapter(categoriesAdapter);
	    	categoriesSpinner.setVisibility(View.VISIBLE);
	    	
	    	categoriesAdapter.notifyDataSetChanged();
	    	
	    	if(categoryLabel != null) {
	    		categoryLabel.setVisibility(View.VISIBLE);
	    	}
	    	
		} else {
			categoriesSpinner.setVisibility(View.GONE);
		}
		
		if(showSpinner) {
			spinnerBox.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds display names with the placeholder first; for categories [A, B] it returns
	 * [placeholder, A, B], and for an empty list only the placeholder.
	 */
	private List<String> getProgressNoteCategories() {
		List<String> categoryNames = new ArrayList<String>();
		
		// insert empty category on top
    	categoryNames.add(getString(R.string.notes_no_category_name));
		
		for(ProgressNoteCategory progressNoteCategory : categories) {
			categoryNames.add(progressNoteCategory.getName());
		}
		
		return categoryNames;
	}
	
 
   
    /**
     * Called by the TextTemplateHandler once templates are ready; the keyboard attaches to the
     * editor inside containerView.
     */
    @Override
    public void onTextTemplatesPrepared(List<ShortCutButtonVO> textTemplates, List<ShortCutButtonVO> recentlyUsedTextTemplates, List<ShortCutButtonVO> favouriteTextTemplates) {
    	logger.debug("Finished preparing text templates! Setting up keyboard...");
    	//Now we set up the smart keyboard for extender with the current text templates, recent used templates and favourite templates
    	smartKeyboard 				= new SmartKeyboardExtender(fulltext, (RelativeLayout) findViewById(R.id.containerView), getFragmentManager(), this, textTemplates, recentlyUsedTextTemplates, favouriteTextTemplates);
    }
    
    /**
     * The photo menu item follows attachment-upload support, queried fresh each time.
     */
    @Override
    protected boolean showTakePhotoMenuItem() {
        return isUploadAttachmentsForProgressNotesSupported();
    }
    
    /**
     * The audio menu item follows the same upload check as photos.
     */
    @Override
    protected boolean showRecordAudioMenuItem() {
    	return isUploadAttachmentsForProgressNotesSupported();
    }
    
    @Override
	protected boolean showUpdateMenuItem() {
    	// This screen only creates notes, so the update action is never offered.
    	return false;
	}
    
    @Override
    protected void onHomePressed() {
 
        // Unlike back, home collapses the list and always shows the leaving dialog in the same
        // press.
        if ((smartKeyboard != null) && smartKeyboard.isListViewExpanded()) {
            smartKeyboard.setListViewExpanded(false);
        } 

        showLeavingDialog();
    }
    
    @Override
    protected void onCreatePressed() {
    	// When creation can start, finish() runs right away, while the note is created on a pooled
    	// task. That task holds the application context, not the activity, so it keeps running
    	// after the activity is gone.
        if (create()) {
            finish();
        }
    }
    
    @Override
	protected void onCreateAndNewPressed() {
		// Behaves exactly like plain create: the activity finishes instead of offering a fresh
		// form.
		onCreatePressed();
	}
    
    @Override
	protected void onUpdatePressed() {
		// Nothing to do
	}
    

    /** Returns whether creation could start; without a connection it only shows the error. */
    private boolean create() {
        
        // Creation needs Wi-Fi or a mobile data connection, or demo mode, which skips the
        // connectivity check.
        if (ConnectivityCheck.isWifiConnected(this) || ConnectivityCheck.is3GConnected(this) || isDemoMode) {
	        CaptureDialogData data = new CaptureDialogData();
            // The live list is shared, not copied, so the task uploads whatever it holds when it
            // runs.
            data.setAttachments(currentAttachments);
	        data.setText(fulltext.getText().toString());
	        
	        if(isProgressNoteCategoriesSupported()) {
		        // The spinner holds display strings; if the placeholder is selected, no category
		        // name matches it (unless a category has the same name) and the note is sent
		        // without a category id.
		        String cat = (String) categoriesSpinner.getSelectedItem();
	        	data.setCategory(cat);
	        }
	        
	        CreateProgressNoteTask createProgressNoteTask = new CreateProgressNoteTask(this.getApplicationContext(), patient, model, data);
	        createProgressNoteTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
	        return true;
        } else {
        	// Without a connection nothing is sent and the activity stays open with the text still
        	// in place.
        	ErrorNotificationCenter.INSTANCE.showError(getString(R.string.generic_error_nowificonnection));
        	return false;
        }            
    }

    
    /**
     * Adds the audio attachment to the attachment list
     */
	@Override
	protected void onAudioRecorded(String audioFileName) {
		// Stores only the recorded file name; the bytes are read from app storage at upload time.
		AudioAttachment attachment = new AudioAttachment();
		attachment.setFilename(audioFileName);
		addAttachment(attachment);
	}
	
	/**
	 * Adds the photo attachment to the attachment list
	 */
     @Override
     protected void onPhotoTaken(Bitmap photo) {
    	 // Keeps the bitmap in memory; it is compressed to JPEG only when the note is created.
    	 PhotoAttachment attachment = new PhotoAttachment();
    	 attachment.setPhoto(photo);
    	 addAttachment(attachment);
     }
     
     /**
      * Every addition rebuilds the whole attachment strip so labels and numbering stay in list
      * order.
      */
     private void addAttachment(ClientAttachment attachment) {
    	 currentAttachments.add(attachment);
    	 showAttachments();
     }

     /**
      * Returns a fixed file in a package-named folder on external storage, or null if that folder
      * cannot be created.
      */
     private File getTempFile(Context context){
         File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
         if(!path.exists()) {
                 if (!path.mkdir()) 
                         return null;
         }

         return new File(path, "image_capture.tmp");
     }

      
      /**
       * Holds its own references to model, patient and the captured data, and uses the activity's
       * categories and attachment helper while building the note.
       */
      private class CreateProgressNoteTask extends PooledAsyncTask<Void, Void, ProgressNote> {
    	  
    	  	private Context ctx;
            
            private Model model;
            
            private Patient patient;
            
            private CaptureDialogData data;
    	  
            public CreateProgressNoteTask(Context ctx, Patient patient, Model model, CaptureDialogData data){
                this.ctx = ctx;
                this.model = model;
                this.patient = patient;
                this.data = data;
            }
            
            @Override
            protected ProgressNote doInBackground(Void... params) {
            	try {
            		EntityFactory<ProgressNote> progressNoteFactory = model.getEntityFactory(ProgressNote.class);
            		EntityFactory<Attachment> attachmentFactory = model.getEntityFactory(Attachment.class);

            		ProgressNotesService progressNotesService = model.getService(ProgressNotesService.class);

            		List<Attachment> attachments = new ArrayList<Attachment>();
            		// Builds the note in this order: placeholder id, category id from the label,
            		// physician role values, text, shift-change flag and the current time as
            		// observation time.
            		ProgressNote pNote = progressNoteFactory.newEntityInstance();
                    
                    // The fixed id marks the entity as not yet stored; the service returns the
                    // created note.
                    pNote.setId("new");
                    
                    // May return null (placeholder or no categories), in which case the category
                    // id is simply left unset.
                    ProgressNoteCategory cat = getProgressNotesCategoryByLabel(data.getCategory());
                    
                    if(cat != null) {
                    	pNote.setCategoryId(cat.getId());                    		
                    }
                    
                    pNote.setCreatorProfession(ProgressNote.CreatorRole.PHYSICIAN.toString());
                    pNote.setCreatorRole(ProgressNote.CreatorRole.PHYSICIAN.toString());
                    pNote.setTitle(ProgressNote.CreatorRole.PHYSICIAN.toString());
                    
                    
                    pNote.setDescription(data.getText());
                    
                    pNote.setIsShiftChangeRelevant(true);

            		pNote.setObservationTimestamp(Calendar.getInstance().getTime());
            		
            		// Fills the attachments list as a side effect; the boolean chooses which
            		// createProgressNote overload is called.
            		boolean hasAttachments = addAttachments(data, attachmentFactory, attachments, ctx);
		        
        		    pNote.setHasAttachment(hasAttachments);
        		      
					if(hasAttachments) {
						pNote = progressNotesService.createProgressNote(pNote, attachments, patient);
					} else {
						pNote = progressNotesService.createProgressNote(pNote, patient);
					}
					
					if(pNote != null) {
    					logger.info("Successfully created progress note.");
    				}
					
					// Reached only after the create call returns, so on any exception the recorded
					// audio files stay on disk.
					deleteTemporaryAttachmentData();
    			
					return pNote;
            		
    			} catch (ServiceException e) {
    				// Service errors pass the exception to showError; the factory and file errors
    				// below pass null. Every failure path returns null.
    				showError(e);
    				logger.error("Error! Could not create Progress Notes.", e);
    			} catch (EntityFactoryUnavailableException e) {
    				showError(null);
    				logger.error("Error! Could not create Progress Notes.", e);
    			} catch (FileNotFoundException e) {
    				showError(null);
    				logger.error("Error! Could not create Progress Notes.", e);
    			} catch (IOException e) {
    				showError(null);
    				logger.error("Error! Could not create Progress Notes.", e);
    			} catch (ServiceUnavailableException e) {
    				showError(e);
    				logger.error("Error! Could not create Progress Notes.", e);
    			}
            	
            	return null;
            }
            
            @Override
            protected void onPostExecute(ProgressNote createdNote) {
            	// A null result means creation failed, so listeners are only told about notes that
            	// were actually created.
            	if(createdNote == null) {
        			logger.error("Created Progress Note is null. There must have been a problem. Not notifying listeners.");
        			return;
        		}
	        
		        // Listeners registered under this notification key receive the created note.
		        CaptureDataNotificationCenter.INSTANCE.postCreateNotification(ProgressNoteCaptureListener.PROGRESS_NOTE_NOTIFICATION, createdNote);
            }
            

            /**
             * Only audio files are deleted because photos never touch the file system here; files
             * already gone are skipped.
             */
            private void deleteTemporaryAttachmentData() {
            	List<ClientAttachment> attachments = data.getAttachments();
            	
            	for(ClientAttachment attachment : attachments) {
            		
            		if(attachment instanceof AudioAttachment) {
            			
                		AudioAttachment audioAttachment = (AudioAttachment)attachment;
                		
                		String filename = audioAttachment.getFilename();
                		
                		File audioTempFile = new File(filename);
                		if(audioTempFile.exists()) {
                			audioTempFile.delete();
                			
                			 logger.debug("Deleted temporary audio attachment file: " + filename);
                		}
                	}
            	}
        	}
        }
      
      
      /**
       * Linear search by display name; the first category with an equal name wins, and null is
       * returned when none matches.
       */
      private ProgressNoteCategory getProgressNotesCategoryByLabel(String category) {
      	for(ProgressNoteCategory cat : categories) {
      		if(cat.getName().equals(category)) {
      			return cat;
      		}
      	}
      	
      	return null;
      }
      
      /**
       * Converts each client attachment into an Attachment with Binary data, appending to the
       * caller's list; returns true when at least one was added. Attachments of other types are
       * skipped.
       */
      private boolean addAttachments(CaptureDialogData data, EntityFactory<Attachment> eAttachment, List<Attachment> attachments, Context ctx) throws FileNotFoundException, IOException, EntityFactoryUnavailableException{
    	  
    	  boolean addedAttachement = false;
          // Numbering is separate per type: photo, audio, photo gives image 1, audio 1, image 2.
          int pictureNumber 	= 1; 
          int audioNumber 		= 1;
          
          String lastpart      = null;
          int    firstpart     = 0;
          FileInputStream 	is = null;

          ByteArrayOutputStream 	bos = null;
          byte[] 					bytes;
          byte[] 					b = new byte[1024];

          int 		bytesRead = 0;
          
          EntityFactory<Binary> eBinary;
          Binary binaryData;
          String  attachmentTitle;
          Attachment attachment;
          
          for(ClientAttachment clientAttachment : data.getAttachments()) {
        	  
        	  if(clientAttachment instanceof PhotoAttachment) {
        		  PhotoAttachment              photoAttachment = (PhotoAttachment)clientAttachment;
        		  ByteArrayOutputStream baos            = new ByteArrayOutputStream();
                  // JPEG at quality 85; the compressed bytes become the binary payload.
                  photoAttachment.getPhoto().compress(Bitmap.CompressFormat.JPEG,85, baos);

                  eBinary 		= model.getEntityFactory(
                  		Binary.class);
                  binaryData 	= eBinary.newEntityInstance();
                  binaryData.setData(baos.toByteArray());
                  binaryData.setMimeType("image/jpeg");

                  // The bitmap is recycled once its bytes are copied, so this attachment's photo
                  // cannot be drawn again afterwards.
                  photoAttachment.getPhoto().recycle();
                  baos.close();
                  
                  System.gc();
                  
                  attachmentTitle = ctx.getString(R.string.capture_attachment_image) + " " + pictureNumber++;
                  attachment = eAttachment.newEntityInstance();
            	  attachment.setId("New");
            	  attachment.setName(attachmentTitle);
            	  attachment.setData(binaryData);
                  attachments.add(attachment);
                  addedAttachement = true;
        	  }
        	  
        	  else if(clientAttachment instanceof AudioAttachment) {
        		  AudioAttachment audioAttachment = (AudioAttachment)clientAttachment;
        		  lastpart  = audioAttachment.getFilename();
                  // Only the last path segment is kept because openFileInput takes a bare name in
                  // app-private storage; for a/b/c.aac it opens c.aac. With no slash, lastIndexOf
                  // gives -1 and the whole name is used.
                  firstpart = lastpart.lastIndexOf('/'); 
                  lastpart  = lastpart.substring(firstpart+1);
                  
                  is        = ctx.openFileInput(lastpart);
                  
                  bos = new ByteArrayOutputStream();
                  
                  // Copies the file into memory in 1024-byte chunks until read returns -1 at end
                  // of file.
                  while ((bytesRead = is.read(b)) != -1) {
                      bos.write(b, 0, bytesRead);
                  }

                  bytes = bos.toByteArray();
                  
                  eBinary 		= model.getEntityFactory(Binary.class);
                  binaryData 	= eBinary.newEntityInstance();
                  binaryData.setData(bytes);
                  // Recordings are labelled as AAC audio regardless of the file's extension.
                  binaryData.setMimeType("audio/aac");

                  bos.close();
                  
                  System.gc();
                  
                  attachmentTitle = ctx.getString(R.string.capture_attachment_audio) + " " + audioNumber++;
                  attachment = eAttachment.newEntityInstance();
                  attachment.setId("New");
                  attachment.setName(attachmentTitle);
                  attachment.setData(binaryData);
                  attachments.add(attachment);
                  addedAttachement = true;
        	  }
          }
          
          return addedAttachement;
      }
      
      private void showAttachments() {
		    // Counters restart at 1 on every rebuild so the labels always match current list
		    // positions.
		    int photocount 	= 1;
			int audiocount 	= 1;
			
			// Context menus are unregistered from the old buttons before they are removed, so
			// stale views are not left registered.
			for (int i = 0; i < attachmentsContainer.getChildCount(); i++){
				unregisterForContextMenu(attachmentsContainer.getChildAt(i));
			}
			
			attachmentsContainer.removeAllViews();
			
			for(ClientAttachment attachment : currentAttachments) {
				if(attachment instanceof PhotoAttachment) {
					// The label is stored on the attachment itself, and insertAttachment copies it
					// onto the button.
					attachment.setLabel(getString(R.string.data_capture_photo) + " " + photocount);
					insertAttachment(attachment, attachmentsContainer, photocount++);
				}
				else if(attachment instanceof AudioAttachment) {
					attachment.setLabel(getString(R.string.data_capture_audio) + " " + audiocount);
					insertAttachment(attachment, attachmentsContainer, audiocount++);
				}
			}

			// only display attachments container if there are some attachments
			attachmentsContainer.setVisibility(attachmentsContainer.getChildCount()>0 ? View.VISIBLE : View.GONE);
			
	    	// Delayed 100 ms so the new buttons are laid out before scrolling, which brings the
	    	// newest attachment at the end into view.
	    	handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					attachments.fullScroll(View.FOCUS_RIGHT);
				}
				
			}, 100);
			
		}
      
      
      private void insertAttachment(ClientAttachment attachment, ViewGroup group, int number) {
    	int layout = 0;
	    if(attachment instanceof PhotoAttachment) {
	            layout = R.layout.attachment_image_button;
	    }else if(attachment instanceof AudioAttachment) {
	            layout = R.layout.attachment_audio_button;
	    }
	    
	    // The layout chosen above depends on type; the button's tag carries the attachment so a
	    // click can find it again.
	    Button b = (Button) getLayoutInflater().inflate(layout, null);
	    b.setText(attachment.getLabel());
	    b.setLongClickable(true);
	    b.setTag(attachment);
	    b.setOnClickListener(this);
	    b.setTextColor(getResources().getColor(R.color.black));
	    group.addView(b);
	    group.setVisibility(View.VISIBLE);
	    // Registering for a context menu lets a long press on the button open the activity's
	    // attachment menu.
	    registerForContextMenu(b);
    }
      
      private void openAttachment(View view) {
  		if(view instanceof Button) {
  			Button b = (Button)view;
  			Object tag = b.getTag();
  			if(tag != null) {
  				// The tag is always a ClientAttachment set by insertAttachment; the type checks
  				// decide between photo viewer and audio playback.
  				ClientAttachment clientAttachment = (ClientAttachment)b.getTag();
  				if(clientAttachment instanceof PhotoAttachment)
					showPhotoAttachment((PhotoAttachment)clientAttachment);
				if(clientAttachment instanceof AudioAttachment)
					playAudioAttachment((AudioAttachment)clientAttachment);
  			}
  		}
  	}
  	private void showPhotoAttachment(PhotoAttachment attachment){
      	Intent showPhoto = new Intent(this, PhotoActivity.class);
      	// The bitmap is handed over through a static field on PhotoActivity, which must be set
      	// before the activity starts.
      	PhotoActivity.image = attachment.getPhoto();
      	startActivity(showPhoto);
  	}
  	private void playAudioAttachment(AudioAttachment attachment){
      	// Without a file name there is nothing to play, so no playback screen is opened.
      	if(attachment.getFilename() != null) {
      	    Intent playbackdAudioIntent = new Intent(this, PlaybackDialogActivity.class);
      	    playbackdAudioIntent.putExtra("playback_filename", attachment.getFilename());
      	    startActivity(playbackdAudioIntent);
      	}
  	}


	@Override
	public void onClick(View v) {
		if(v instanceof Button) { 
			openAttachment(v);
		}
		
	}
      
      /**
       * Loads categories off the UI thread into its own list; onPreExecute and onPostExecute run
       * on the UI thread, so the shared categories list is only cleared and filled there.
       */
      private class FetchProgressNotesCaptureData extends PooledAsyncTask<Void, Void, Void> {
    	  private List<ProgressNoteCategory> fetchedProgressNoteCategories = new ArrayList<ProgressNoteCategory>();
    	  private Model model;
    	  
    	  public FetchProgressNotesCaptureData(Model model) {
    		  this.model = model;
    	  }
    	  
    	  @Override
    	  protected void onPreExecute() {
    		  super.onPreExecute();
    		  
    		  // Clearing first means a repeated fetch does not append duplicate categories.
    		  categories.clear();;
    		  
    		  loadingIndicator.setVisibility(View.VISIBLE);
    	  }

    	  @Override
    	  protected Void doInBackground(Void... params) {
    		  try {
    			  ProgressNotesService progressNotesService = model.getService(ProgressNotesService.class);
    			  boolean progressNotesCategoriesAvailable = progressNotesService.categoriesAvailable();
    			  
    			  if(progressNotesCategoriesAvailable) {
    				  // If the service is unavailable or throws, the list stays empty and the
    				  // spinner later shows only the placeholder.
    				  fetchedProgressNoteCategories = progressNotesService.getCategories();
    			  }
    		  } catch (ServiceException e) {
    			  logger.error("Could not fetch categories or text templates for progress notes!", e);
    		  } catch (ServiceUnavailableException e) {
    			  logger.error("Could not fetch categories or text templates for progress notes!", e);
    		  }

    		  return null;
    	  }

    	  @Override
    	  public void onPostExecute(Void args) {
    		  loadingIndicator.setVisibility(View.GONE);

    		  // Merged before setupSpinners so the adapter sees the fetched names.
    		  categories.addAll(fetchedProgressNoteCategories);

    		  setupSpinners();

    		  // The page is revealed only now, whether or not the fetch succeeded.
    		  scrollview.setVisibility(View.VISIBLE);

    		  fulltext.requestFocus();
    	  }

      }
}
