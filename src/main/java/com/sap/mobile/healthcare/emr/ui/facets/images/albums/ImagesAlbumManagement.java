/*
 * Shows dialogs to rename an album, create one, or confirm removing images from it, and runs each
 * confirmed change as a PooledAsyncTask on PooledAsyncTask's thread pool. Each task keeps its
 * arguments, calls ImagesService in doInBackground, and turns a ServiceException into a null or
 * false result. onPostExecute then reports to the given RefreshListener. Create, delete and remove
 * report only when the service call succeeded, while rename always triggers onRefresh. removeAlbum
 * starts deletion directly with no dialog.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.albums;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * Provides actions to remove images from image groups,
 * create image groups
 * rename image groups
 * delete image groups
 * 
 * 
 */
public class ImagesAlbumManagement {

	/**
	 * Interface for registering listeners for this manager.
	 */
	public interface RefreshListener {
		void onAlbumCreated(ImageGroup imageGroup);
		void onAlbumRemoved(ImageGroup imageGroup);
		/**
		 * Receives the group returned by the service together with the same image list the caller
		 * passed in.
		 */
		void onRemovedImagesFromAlbum(ImageGroup imageGroup, List<Image> imagesToRemoveFromAlbum);
		/**
		 * Called after every rename attempt, whether the update succeeded or failed.
		 */
		void onRefresh();
	}
	
	public static final SAPLogger logger = SAPLogManager.getCategoryLogger(ImagesAlbumManagement.class);

	public static void renameAlbum(final ImagesService imagesService,final ImageGroup imageGroup, final Patient patient,
			final RefreshListener listener, final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.image_albums_rename_title);

		final EditText input = new EditText(activity);
		input.setSingleLine();
		input.setPadding(32, 32, 32, 32);
		// Prefilled with the current title so the user edits rather than retypes it.
		input.setText(imageGroup.getTitle());
		alert.setView(input);

		alert.setPositiveButton(R.string.image_albums_rename_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newAlbumTitle = input.getText().toString();
				// An empty title is ignored: the dialog closes and no task runs.
				if (newAlbumTitle != null && newAlbumTitle.length() > 0) {
					// The group is changed in place before the update runs, so it keeps the new
					// title whatever the service returns.
					imageGroup.setTitle(newAlbumTitle);
					new UpdateAlbumTask(imagesService, imageGroup, patient, listener).executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
				}
			}
		});

		alert.setNegativeButton(R.string.image_albums_rename_cancel, new DialogInterface.OnClickListener() {
			// The empty handler only lets the builder's button dismiss the dialog.
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alert.show();
	}

	public static void removeImagesFromAlbum(final ImagesService imagesService, final List<Image> imagesToRemoveFromAlbum,final ImageGroup imageGroup, final Patient patient,
			final RefreshListener listener, final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.image_albums_remove_images);

		TextView tv = new TextView(activity);
		tv.setText(R.string.image_albums_remove_images_question);
		tv.setPadding(32, 32, 32, 32);
		alert.setView(tv);

		alert.setPositiveButton(R.string.image_albums_remove_images_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The removal starts only after the user confirms.
				new RemoveImagesFromImageGroupTask(imagesService, imagesToRemoveFromAlbum, imageGroup, patient, listener).executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
			}
		});

		alert.setNegativeButton(R.string.image_albums_remove_images_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alert.show();
	}

	private static class RemoveImagesFromImageGroupTask extends PooledAsyncTask<Void, Void, ImageGroup> {
		private List<Image> images;
		private ImageGroup album;
		private Patient patient;
		private RefreshListener listener;
		private ImagesService imagesService;

		public RemoveImagesFromImageGroupTask(final ImagesService imagesService, final List<Image> images,
				final ImageGroup albumToEmpty, final Patient patient, final RefreshListener refreshListener) {
			this.imagesService = imagesService;
			this.album = albumToEmpty;
			this.patient = patient;
			this.listener = refreshListener;
			this.images = images;
		}
		@Override
		protected ImageGroup doInBackground(Void... params) {
			logger.debug("Removing images from imageGroup");
			ImageGroup removedImageGroup = null;
			// If any argument is null, it returns null without calling the service, so
			// onPostExecute notifies nobody.
			if (this.images == null || this.album == null || this.patient == null || this.imagesService == null) {
				return removedImageGroup;
			}
			
			try {
				removedImageGroup = this.imagesService.removeImages(images, album, patient);
			} catch (ServiceException e) {
				// Failure is logged only at debug level; the null result means the listener is not
				// called.
				logger.debug("Error, could not remove images from image group", e);
			}
			return removedImageGroup;
		}
		
		@Override
		protected void onPostExecute(ImageGroup removedImageGroup) {
			if ((this.listener != null) && (removedImageGroup != null)) {
				logger.debug("Removed images from imageGroup");
				this.listener.onRemovedImagesFromAlbum(removedImageGroup, this.images);
			}	
		}
	}
	
	private static class CreateAlbumTask extends PooledAsyncTask<Void, Void, ImageGroup> {
		private String title;
		private RefreshListener listener;
		private EntityFactory<ImageGroup> imageGroupFactory;
		private ImagesService imagesService;
		private Patient patient;

		public CreateAlbumTask(String title, RefreshListener refreshListener, ImagesService imagesService,
				EntityFactory<ImageGroup> imageGroupFactory, Patient patient) {

			// The constructor fails fast with IllegalArgumentException; title and listener are not
			// checked, and a null listener just skips notification.
			if (imageGroupFactory == null)
				throw new IllegalArgumentException("Image Group Factory must not be null.");
			if (imagesService == null)
				throw new IllegalArgumentException("Images Service must not be null.");
			if (patient == null)
				throw new IllegalArgumentException("Patient must not be null.");

			this.title = title;
			this.listener = refreshListener;
			this.imagesService = imagesService;
			this.imageGroupFactory = imageGroupFactory;
			this.patient = patient;
		}

		@Override
		protected ImageGroup doInBackground(Void... params) {
			ImageGroup createdImageGroup = null;
			try {
				ImageGroup imageGroup = imageGroupFactory.newEntityInstance();
				// A new factory instance is marked as an album, and the entered title fills both
				// title and short text.
				imageGroup.setIsAlbum(true);
				imageGroup.setTitle(title);
				imageGroup.setShortText(title);
				// The service's returned group, not the local instance, is what the listener
				// receives.
				createdImageGroup = imagesService.createImageGroup(imageGroup, patient);
			} catch (ServiceException e) {
				logger.error("Could not create image group ", e);
			}
			return createdImageGroup;
		}

		@Override
		protected void onPostExecute(ImageGroup createdImageGroup) {
			
			// Null means the service threw, so listeners are left untouched.
			if (createdImageGroup == null) {
				ImagesAlbumManagement.logger.error("Error! Created Album is null. Not calling listeners.");
			} else {
				if (this.listener != null){
					listener.onAlbumCreated(createdImageGroup);
				}
			}
		}
	}

	private static class DeleteAlbumTask extends PooledAsyncTask<Void, Void, ImageGroup> {
		private ImageGroup album;
		private Patient patient;
		private RefreshListener listener;
		private ImagesService imagesService;

		public DeleteAlbumTask(ImagesService imagesService,ImageGroup album, Patient patient, RefreshListener listener) {
			this.imagesService = imagesService;
			this.album = album;
			this.patient = patient;
			this.listener = listener;
		}

		@Override
		protected ImageGroup doInBackground(Void... params) {
			// A null album makes the task return null without calling the service.
			if (album != null) {
				try {
					this.imagesService.deleteImageGroup(album, patient);
					// Returns the same instance that was passed in, so the listener can match it
					// against groups it already holds.
					return album;
				} catch (ServiceException e) {
					logger.error("Could not delete image album");
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(ImageGroup deletedAlbum) {
			if (deletedAlbum != null && listener != null) {
				listener.onAlbumRemoved(deletedAlbum);
			}
		}
	}

	private static class UpdateAlbumTask extends PooledAsyncTask<Void, Void, Boolean> {
		private ImageGroup album;
		private Patient patient;
		private RefreshListener listener;
		private ImagesService imagesService;

		public UpdateAlbumTask(ImagesService imagesService,ImageGroup album, Patient patient, RefreshListener listener) {
			this.imagesService = imagesService;
			this.album = album;
			this.patient = patient;
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// With a null album, the service is skipped and the task still reports true.
			if (this.album != null) {
				try {
					this.imagesService.updateImageGroup(album, patient);
				} catch (ServiceException e) {
					logger.error("Could not update image album");
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			// The succeeded flag is not consulted; any listener is refreshed after every attempt.
			if (listener != null) {
				listener.onRefresh();
			}
		}
	}

	public static void showCreateAlbumDialog(final Activity activity, final RefreshListener onClickListener, final ImagesService imagesService, final EntityFactory<ImageGroup> imageGroupFactory, final Patient patient) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.image_albums_new_title);

		final EditText input = new EditText(activity);
		input.setSingleLine();
		input.setPadding(32, 32, 32, 32);
		alert.setView(input);

		// The buttons reuse the rename dialog's save label and the remove dialog's cancel label.
		alert.setPositiveButton(R.string.image_albums_rename_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newAlbumTitle = input.getText().toString();
				// An empty title does nothing, as in renameAlbum.
				if (newAlbumTitle != null && newAlbumTitle.length() > 0) {
					// This constructor throws IllegalArgumentException inside the click handler if
					// the service, factory or patient is null.
					CreateAlbumTask createAlbumTask = new CreateAlbumTask(newAlbumTitle, onClickListener, imagesService, imageGroupFactory, patient);
					createAlbumTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
				}
			}
		});

		alert.setNegativeButton(R.string.image_albums_remove_images_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alert.show();
	}

	public static void removeAlbum(final ImagesService imagesService, final ImageGroup imageGroup,
			final Patient patient, final RefreshListener listener) {
		// Deletion begins at once with no confirmation, and onAlbumRemoved fires only if the
		// service call succeeds.
		new DeleteAlbumTask(imagesService, imageGroup, patient, listener).executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());

	}
}
