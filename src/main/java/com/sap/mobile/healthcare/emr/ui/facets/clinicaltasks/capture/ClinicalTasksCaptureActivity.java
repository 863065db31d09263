package com.sap.mobile.healthcare.emr.ui.facets.clinicaltasks.capture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.sap.mobile.healthcare.emr.ui.facets.clinicaltasks.R;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.EntityFactoryUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.todos.Todo;
import com.sap.mobile.healthcare.model.services.todos.TodoCategory;
import com.sap.mobile.healthcare.model.services.todos.TodosService;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.SmartKeyboardExtender;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.events.SmartKeyboardClickEventListener;
import com.sap.mobile.healthcare.smartkeyboardextension.extender.model.ShortCutButtonVO;
import com.sap.mobile.healthcare.smartkeyboardextension.texttemplates.TextTemplateHandler;
import com.sap.mobile.healthcare.smartkeyboardextension.texttemplates.TextTemplateHandlerListener;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the text template listener, the smart keyboard listener and the click listener for every
 * attachment button it inflates.
 */
public class ClinicalTasksCaptureActivity extends CaptureBaseActivity implements TextTemplateHandlerListener, SmartKeyboardClickEventListener, View.OnClickListener {

    private static final SAPLogger logger = SAPLogger.getCategoryLogger(ClinicalTasksCaptureActivity.class);
    /**
     * Delay before the attachment strip scrolls to its end, so the scroll runs after newly added
     * buttons have been laid out.
     */
    private static final int MILLIS_SCROLL_DELAY = 100;

    private TextTemplateHandler textTemplateHandler;
    private Spinner categoriesSpinner;
    private Spinner roleSpinner;
    private EditText fulltext;
    private ViewGroup attachmentsContainer;
    private View scrollview;
    private View seperator;

    private TextView categoryLabel;
    private TextView roleLabel;
    private HorizontalScrollView attachments;

    private SmartKeyboardExtender smartKeyboard;
    private ProgressBar loadingIndicator;

    private View spinnerBox;

    private String text;
    /**
     * Created on the main thread with the activity, so runnables posted to it, like the delayed
     * scroll, run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Written only from the fetch task's UI-thread callbacks; read to build the spinner labels
     * and, in the create task, to map a chosen label back to its category entity.
     */
    private List<TodoCategory> categories = new ArrayList<TodoCategory>();
    private List<String> inChargeRoles = new ArrayList<String>();

    private ArrayAdapter<String> categoriesAdapter;
    private ArrayAdapter<String> inChargeRolesAdapter;

    /**
     * Attachments in capture order; the strip labels and the uploaded attachment names are both
     * numbered by walking this list.
     */
    private List<ClientAttachment> currentAttachments = new LinkedList<ClientAttachment>();

    /**
     * Static gate for callers that have a model but no activity: a null model or any service
     * exception gives false, so a failure simply hides the feature.
     */
    public static boolean clinicalTasksAvailable(Model model) {
        boolean available = false;
        if (model != null) {
            try {
                TodosService todoService = model.getService(TodosService.class);
                available = todoService.todosAvailable();
            } catch (ServiceUnavailableException e) {
                logger.error("Error while Clinical Task availability check!", e);
            } catch (ServiceException e) {
                logger.error("Error while Clinical Task availability check!", e);
            }
        }
        return available;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clinical_task_capture_activity);
        setTitle(R.string.clinical_tasks_create_clinical_task);

        // The spinner box stays hidden until setupSpinners has filled it after the category fetch.
        spinnerBox = findViewById(R.id.spinner_box);
        spinnerBox.setVisibility(View.GONE);

        loadingIndicator = (ProgressBar) findViewById(R.id.clinical_tasks_capture_loadingIndicator);

        categoryLabel = (TextView) findViewById(R.id.category_label);
        categoriesSpinner = (Spinner) findViewById(R.id.category_spinner);
        roleLabel = (TextView) findViewById(R.id.role_label);
        roleSpinner = (Spinner) findViewById(R.id.role_spinner);

        attachments = (HorizontalScrollView) findViewById(R.id.attachments);
        attachmentsContainer = (LinearLayout) findViewById(R.id.attachment_view);
        seperator = findViewById(R.id.seperator);

        fulltext = (EditText) findViewById(R.id.capture_fulltext);

        scrollview = findViewById(R.id.page_scroll);
        // The whole page stays hidden until the fetch task finishes, so the user never sees empty
        // spinners.
        scrollview.setVisibility(View.GONE);

        // Tapping anywhere on the page moves focus back to the text field and opens the keyboard.
        scrollview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    logger.debug("MotionEvent.ACTION_DOWN - Setting focus back to textview");
                    fulltext.requestFocus();
                    KeyboardUtils.showKeyboard(ClinicalTasksCaptureActivity.this, fulltext);
                }
                // Returning false lets the scroll view still handle the touch, so the page keeps
                // scrolling.
                return false;
            }
        });

        attachments.setVisibility(isUploadAttachmentsForTodosSupported() ? View.VISIBLE : View.GONE);

        fulltext.setText(text);

        inChargeRoles = getInChargeRoles();

        // INIT TEXT TEMPLATE HANDLER
        final String userName = this.model.getUserSession().getUser().getLogin();
        // The user's login is put in front of a fixed suffix, so each user who signs in on the
        // device keeps their own templates.
        final String storageKey = userName + "com.sap.mobile.healthcare.ClinicalTasksTextTemplates";
        // The handler calls back onTextTemplatesPrepared once the templates are loaded; until then
        // smartKeyboard is null, which is why the back and home handlers check for null.
        this.textTemplateHandler = new TextTemplateHandler(this, this.model, new ClinicalTasksTextTemplateLoader(), storageKey, this);

        // LOAD REQUIRED OBJECTS
        new FetchClinicalTasksCaptureData(model).executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor(), new Void[]{});

        // The separator is hidden only when the screen offers neither attachments nor categories.
        if (!isUploadAttachmentsForTodosSupported() && !isClinicalTasksCategoriesSupported() && seperator != null) {
            seperator.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Hides the soft keyboard before teardown so that it does not stay open over the next
        // screen.
        KeyboardUtils.hideKeyboard(this, this.fulltext);
        super.onDestroy();
    }

    @Override
    public void onFavIconClick(ShortCutButtonVO item, boolean isFavorite) {
        // A null item is ignored; otherwise the handler records the favourite change.
        if (item != null) {
            this.textTemplateHandler.handleFavouriteIconClick(item);
        }
    }

    @Override
    public void onRecentChangeListChange(List<ShortCutButtonVO> recentList) {
        // Passes the smart keyboard's new recent list to the template handler.
        this.textTemplateHandler.handleRecentChangeListChange(recentList);
    }

    @Override
    public void onFavListReorder(List<ShortCutButtonVO> favList) {
        this.textTemplateHandler.handleFavListReorder(favList);
    }

    @Override
    public void onBackPressed() {
        // An expanded template list takes the first back press; only a press with nothing expanded
        // asks about leaving.
        if (this.smartKeyboard != null && this.smartKeyboard.isListViewExpanded()) {
            // collapse smart keyboard on back pressed action on device back button
            this.smartKeyboard.setListViewExpanded(false);
        } else {
            // if there is nothing to collapse then leave activity
            this.showLeavingDialog();
        }
    }

    /**
     * Asks before closing, since leaving drops the text and attachments. setCancelable(false)
     * means a back press or outside touch cannot dismiss it, so the user must pick yes or no.
     */
    private void showLeavingDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.capture_dialog_leaving_dialog_title));
        alertDialogBuilder.setMessage(getString(R.string.capture_dialog_leaving_dialog_message)).setCancelable(false)
                .setPositiveButton(getString(R.string.capture_dialog_leaving_dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, close
                        // current activity
                        finish();
                    }
                }).setNegativeButton(getString(R.string.capture_dialog_leaving_dialog_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Must run after categories has been filled; it is called from the fetch task's onPostExecute.
     */
    private void setupSpinners() {

        if (isClinicalTasksCategoriesSupported()) {
            List<String> categoryNames = this.getClinicalTaskCategories();
            // The first label is the no-category entry, so the default selection maps to no
            // category when the task is built.
            this.categoriesAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, categoryNames);
            this.categoriesSpinner.setAdapter(categoriesAdapter);
            this.categoriesSpinner.setVisibility(View.VISIBLE);
            this.categoriesAdapter.notifyDataSetChanged();
            if (this.categoryLabel != null) {
                this.categoryLabel.setVisibility(View.VISIBLE);
            }
        } else {
            this.categoriesSpinner.setVisibility(View.GONE);
        }

        if (!(this.inChargeRoles != null)) {
            inChargeRoles = new ArrayList<String>();
        }
        this.inChargeRoles.clear();
        this.inChargeRoles.addAll(this.getInChargeRoles());
        // The adapter wraps the field list itself, so notifyDataSetChanged shows whatever that
        // list holds now.
        this.inChargeRolesAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, this.inChargeRoles);
        this.roleSpinner.setAdapter(this.inChargeRolesAdapter);
        this.roleSpinner.setVisibility(View.VISIBLE);
        this.inChargeRolesAdapter.notifyDataSetChanged();

        if (this.roleLabel != null) {
            this.roleLabel.setVisibility(View.VISIBLE);
        }

        if (true) {
            this.spinnerBox.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Puts the no-category string at index 0, then the names in fetched order; for fetched
     * categories A and B the spinner shows no category, A, B.
     */
    private List<String> getClinicalTaskCategories() {
        List<String> categoryNames = new ArrayList<String>();
        categoryNames.add(this.getString(R.string.clinical_tasks_no_category));
        for (TodoCategory todoCategory : categories) {
            categoryNames.add(todoCategory.getName());
        }
        return categoryNames;
    }

    private ArrayList<String> getInChargeRoles() {
        List<String> localInChargeRoles = new ArrayList<String>();
        this.inChargeRoles.add(getString(R.string.clinical_tasks_processor_role_physician));
        this.inChargeRoles.add(getString(R.string.clinical_tasks_processor_role_nurse));
        this.inChargeRoles.add(getString(R.string.clinical_tasks_processor_role_myself));
        this.inChargeRoles.add(getString(R.string.clinical_tasks_processor_role_others));
        return (ArrayList<String>) localInChargeRoles;
    }

    /**
     * Any service failure counts as no category support, which hides the category spinner and
     * leaves the category unset on create.
     */
    private boolean isClinicalTasksCategoriesSupported() {
        try {
            TodosService todoService = model.getService(TodosService.class);
            return todoService.categoriesAvailable();
        } catch (ServiceUnavailableException e) {
            logger.error("Error when checking for Clinical Task categories.", e);
        } catch (ServiceException e) {
            logger.error("Error when checking for Clinical Task categories.", e);
        }
        return false;
    }

    private TodoCategory getTodoCategoryByLabel(String category) {
        TodoCategory cat = null;
        for (TodoCategory tmp : this.categories) {
            if (tmp.getName().equals(category)) {
                cat = tmp;
                break;
            }
        }
        return cat;
    }

    /**
     * Maps the shown, localized role label back to the enum by comparing it with the same resource
     * strings used to fill the spinner. Any label that is not physician, nurse or myself,
     * including the others label, becomes OTHERS.
     */
    private Todo.ProcessorRole getProcessorRoleFromString(String role, Context ctx) {
        return role.equals(ctx.getString(R.string.clinical_tasks_processor_role_physician)) ? Todo.ProcessorRole.PHYSICIAN : role.equals(ctx
                .getString(R.string.clinical_tasks_processor_role_nurse)) ? Todo.ProcessorRole.NURSE : role.equals(ctx
                .getString(R.string.clinical_tasks_processor_role_myself)) ? Todo.ProcessorRole.MYSELF : Todo.ProcessorRole.OTHERS;
    }

    /**
     * False when the service cannot be obtained or the check throws, so all attachment features,
     * such as the strip and the photo and audio menu items, are then hidden.
     */
    private boolean isUploadAttachmentsForTodosSupported() {
        boolean available = false;
        try {
            TodosService todosService = this.model.getService(TodosService.class);
            available = todosService.attachmentsUploadAvailable();
        } catch (ServiceUnavailableException e) {
            logger.error("Error while trying to retrieve TodosService.", e);
        } catch (ServiceException e) {
            logger.error("Error while trying to check attachment upload availability on TodosService.", e);
        }
        return available;
    }

    /**
     * The photo and audio menu items appear only when the service accepts attachment uploads.
     */
    @Override
    protected boolean showTakePhotoMenuItem() {
        return this.isUploadAttachmentsForTodosSupported();
    }

    @Override
    protected boolean showRecordAudioMenuItem() {
        return this.isUploadAttachmentsForTodosSupported();
    }

    /**
     * This screen only creates tasks, so the update action is never offered.
     */
    @Override
    protected boolean showUpdateMenuItem() {
        return false;
    }

    @Override
    protected void onHomePressed() {
        // Unlike back, home collapses the template list and still shows the leaving dialog in the
        // same press.
        if (this.smartKeyboard != null && this.smartKeyboard.isListViewExpanded()) {
            // collapse smart keyboard on home button action click
            this.smartKeyboard.setListViewExpanded(false);
        }
        this.showLeavingDialog();
    }

    @Override
    protected void onCreatePressed() {
        // The screen closes only when the create task was actually started; the task keeps running
        // on its own after finish.
        if (this.create()) {
            this.finish();
        }
    }

    @Override
    protected void onCreateAndNewPressed() {
        // Create-and-new behaves like plain create here: the task is sent and the screen closes.
        this.onCreatePressed();
    }

    @Override
    protected void onUpdatePressed() {
    }

    private boolean create() {
        // Without Wi-Fi or mobile data nothing is sent and the screen stays open, except in demo
        // mode, which skips the check. Returns whether the task was started.
        if (!ConnectivityCheck.isWifiConnected(this) && !ConnectivityCheck.is3GConnected(this) && !this.isDemoMode) {
            ErrorNotificationCenter.INSTANCE.showError(getString(R.string.generic_error_nowificonnection));
            return false;
        } else {
            // The form values are copied into a data object on the UI thread, so the background
            // task does not read views.
            CaptureDialogData data = new CaptureDialogData();
            data.setAttachments(this.currentAttachments);
            data.setText(this.fulltext.getText().toString());
            // The category spinner is read only when categories are supported; otherwise it is
            // hidden and its selection is ignored.
            if (this.isClinicalTasksCategoriesSupported()) {
                data.setCategory((String) this.categoriesSpinner.getSelectedItem());
            }
            data.setInChargeRole((String) this.roleSpinner.getSelectedItem());

            // The application context is given to the task, which uses it for resource strings and
            // for opening the recorded audio files.
            new CreateTodoTask(this.getApplicationContext(), this.patient, this.model, data).executeOnExecutor(PooledAsyncTask
                    .getThreadPoolExecutor(), new Void[]{});
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the attachment buttons register this listener, so a Button here always carries its
        // attachment as the tag.
        if (view instanceof Button) {
            this.openAttachment(view);
        }
    }

    /**
     * Rebuilds the whole strip from currentAttachments on every change instead of adding one
     * button, so labels always match list order.
     */
    private void showAttachments() {
        // tidy up existing stuff
        for (int i = 0; i < this.attachmentsContainer.getChildCount(); i++) {
            // Each button was registered for a context menu when inserted, so it is unregistered
            // before its view is removed.
            this.unregisterForContextMenu(this.attachmentsContainer.getChildAt(i));
        }
        this.attachmentsContainer.removeAllViews();

        // label each attachment and add a button for it; photos and audios are numbered separately
        int[] tmp = new int[]{1, 1};
        for (ClientAttachment attachment : this.currentAttachments) {
            if (attachment instanceof PhotoAttachment) {
                attachment.setLabel(this.getString(R.string.data_capture_photo) + " " + tmp[0]);
                this.insertAttachment(attachment, this.attachmentsContainer, tmp[0]++);
            } else if (attachment instanceof AudioAttachment) {
                attachment.setLabel(this.getString(R.string.data_capture_audio) + " " + tmp[1]);
                this.insertAttachment(attachment, this.attachmentsContainer, tmp[1]++);
            }
        }
        // With no attachments the container is hidden so that it takes no space.
        this.attachmentsContainer.setVisibility(this.attachmentsContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        // Scrolls the strip fully right after the delay, so the newest attachment, always last, is
        // in view.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ClinicalTasksCaptureActivity.this.attachments.fullScroll(View.FOCUS_RIGHT);
            }
        }, MILLIS_SCROLL_DELAY);
    }

    /**
     * Runs on the create task's background thread and turns each client attachment into a service
     * attachment carrying binary data. Photos and audios are numbered separately from 1, apart
     * from the strip labels, using the attachment resource strings. Returns true if at least one
     * attachment was added; items of any other type are skipped.
     */
    @SuppressWarnings("resource")
    private boolean addAttachments(CaptureDialogData data, EntityFactory<Attachment> attachmentFactory, List<Attachment> attachments,
                                   Context ctx) throws FileNotFoundException, IOException, EntityFactoryUnavailableException {
        int photos = 1;
        int audios = 1;
        boolean addedAttachment = false;

        for (ClientAttachment attachment : data.getAttachments()) {
            if (attachment instanceof PhotoAttachment) {
                PhotoAttachment pa = (PhotoAttachment) attachment;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The bitmap is encoded in memory as JPEG at quality 85.
                pa.getPhoto().compress(Bitmap.CompressFormat.JPEG, 85, baos);

                EntityFactory<Binary> binaryFactory = model.getEntityFactory(Binary.class);
                Binary binaryData = binaryFactory.newEntityInstance();
                binaryData.setData(baos.toByteArray());
                binaryData.setMimeType("image/jpeg");

                // The bitmap is recycled once encoded and can no longer be drawn; this runs only
                // after create, when the screen is closing.
                pa.getPhoto().recycle();
                baos.close();
                System.gc();

                String attachmentTitle = ctx.getString(R.string.capture_attachment_image) + " " + photos++;
                Attachment newAttachment = attachmentFactory.newEntityInstance();
                newAttachment.setId("New");
                newAttachment.setName(attachmentTitle);
                newAttachment.setData(binaryData);
                attachments.add(newAttachment);
                addedAttachment = true;
            } else if (attachment instanceof AudioAttachment) {
                AudioAttachment aa = (AudioAttachment) attachment;

                // Only the text after the last slash is kept, because openFileInput takes a bare
                // file name in the app's private files directory; a name with no slash is used
                // unchanged.
                String lastpart = aa.getFilename();
                int start = lastpart.lastIndexOf('/');
                lastpart = lastpart.substring(start + 1);

                FileInputStream is = ctx.openFileInput(lastpart);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Copies the file in 1 KB chunks until read returns -1 at end of file.
                byte[] b = new byte[1024];
                while (true) {
                    int readlength = is.read(b);
                    if (readlength == -1)
                        break;
                    bos.write(b, 0, readlength);
                }
                byte[] bytes = bos.toByteArray();

                EntityFactory<Binary> binaryFactory = model.getEntityFactory(Binary.class);
                Binary binaryData = binaryFactory.newEntityInstance();
                binaryData.setData(bytes);
                binaryData.setMimeType("audio/aac");

                bos.close();
                System.gc();

                String title = ctx.getString(R.string.capture_attachment_audio) + " " + audios++;
                Attachment newAttachment = attachmentFactory.newEntityInstance();
                newAttachment.setId("New");
                newAttachment.setName(title);
                newAttachment.setData(binaryData);
                attachments.add(newAttachment);
                addedAttachment = true;
            }
        }
        return addedAttachment;
    }

    /**
     * The attachment is stored as the button's tag so that a tap can get it back in
     * openAttachment; the layout is picked by attachment type.
     */
    private void insertAttachment(ClientAttachment attachment, ViewGroup group, int number) {
        int layout = 0;

        if (attachment instanceof PhotoAttachment) {
            layout = R.layout.attachment_image_button;
        } else if (attachment instanceof AudioAttachment) {
            layout = R.layout.attachment_audio_button;
        }

        Button b = (Button) this.getLayoutInflater().inflate(layout, null);
        b.setText(attachment.getLabel());
        b.setLongClickable(true);
        b.setTag(attachment);
        b.setOnClickListener(this);
        b.setTextColor(this.getResources().getColor(R.color.black));
        group.addView(b);
        group.setVisibility(View.VISIBLE);

        // Registering the button gives it a context menu on long press, which is why it is made
        // long-clickable above.
        this.registerForContextMenu(b);
    }

    /**
     * A tagged button opens a photo in the photo viewer or plays a recording; untagged views are
     * ignored.
     */
    private void openAttachment(View view) {
        if (view instanceof Button) {
            Button b = (Button) view;
            if (b.getTag() != null) {
                ClientAttachment clientAttachment = ((ClientAttachment) b.getTag());
                if (clientAttachment instanceof PhotoAttachment) {
                    this.showPhotoAttachment((PhotoAttachment) clientAttachment);
                }
                if (clientAttachment instanceof AudioAttachment) {
                    this.playAudioAttachment((AudioAttachment) clientAttachment);
                }
            }
        }
    }

    private void showPhotoAttachment(PhotoAttachment attachment) {
        Intent showPhoto = new Intent(this, PhotoActivity.class);
        // The bitmap goes to the viewer through a static field, which must be set before the
        // activity is started.
        PhotoActivity.image = attachment.getPhoto();
        this.startActivity(showPhoto);
    }

    private void playAudioAttachment(AudioAttachment attachment) {
        // A recording without a filename is not played; otherwise the full filename is passed as
        // an extra.
        if (attachment.getFilename() != null) {
            Intent playbackdAudioIntent = new Intent(this, PlaybackDialogActivity.class);
            playbackdAudioIntent.putExtra("playback_filename", attachment.getFilename());
            this.startActivity(playbackdAudioIntent);
        }
    }

    //
    // Interface methods
    //

    @Override
    public void onTextTemplatesPrepared(List<ShortCutButtonVO> textTemplates, List<ShortCutButtonVO> recentlyUsedTextTemplates,
                                        List<ShortCutButtonVO> favouriteTextTemplates) {
        // Called by the template handler once the template lists are ready; from here on the back
        // and home handlers can collapse the keyboard's list.
        logger.debug("Finished preparing text templates! Setting up keyboard...");
        this.smartKeyboard = new SmartKeyboardExtender(this.fulltext, (RelativeLayout) findViewById(R.id.containerView),
                this.getFragmentManager(), this, textTemplates, recentlyUsedTextTemplates, favouriteTextTemplates);
    }

    @Override
    protected void onPhotoTaken(Bitmap photo) {
        // Each photo or recording is wrapped, appended to currentAttachments and the strip is
        // rebuilt, so the newest is always last.
        PhotoAttachment attachment = new PhotoAttachment();
        attachment.setPhoto(photo);
        this.addAttachment(attachment);
    }

    private void addAttachment(ClientAttachment attachment) {
        this.currentAttachments.add(attachment);
        this.showAttachments();
    }

    @Override
    protected void onAudioRecorded(String audioFileName) {
        AudioAttachment attachment = new AudioAttachment();
        attachment.setFilename(audioFileName);
        this.addAttachment(attachment);
    }

    private class CreateTodoTask extends PooledAsyncTask<Void, Void, Todo> {

        private Context ctx;
        private Model model;
        private Patient patient;
        private CaptureDialogData data;

        public CreateTodoTask(Context ctx, Patient patient, Model model, CaptureDialogData data) {
            this.ctx = ctx;
            this.model = model;
            this.patient = patient;
            this.data = data;
        }

        @Override
        protected Todo doInBackground(Void... params) {

            try {
                TodosService todoService = this.model.getService(TodosService.class);
                EntityFactory<Todo> todoFactory = this.model.getEntityFactory(Todo.class);
                EntityFactory<Attachment> attachmentFactory = this.model.getEntityFactory(Attachment.class);

                List<Attachment> attachments = new ArrayList<Attachment>();
                Todo todo = todoFactory.newEntityInstance();
                todo.setId("New");
                TodoCategory cat = ClinicalTasksCaptureActivity.this.getTodoCategoryByLabel(this.data.getCategory());
                if (cat != null) {
                    todo.setCategoryId(cat.getId());
                    logger.debug("Setting category: " + cat.getId());
                    todo.setCategoryLabel(cat.getName());
                    logger.debug("Setting category: " + cat.getName());
                }
                todo.setCreatedOn(Calendar.getInstance().getTime());
                todo.setCreatorRole(Todo.CreatorRole.MYSELF.toString());
                // The role label chosen in the spinner is turned back into the enum with the given
                // context's strings.
                Todo.ProcessorRole role = ClinicalTasksCaptureActivity.this.getProcessorRoleFromString(this.data.getInChargeRole(), this.ctx);
                todo.setProcessorRole(role.toString());
                todo.setStatus(Todo.Status.OPEN.toString());
                todo.setText(this.data.getText());
                // Attachments are built before the service call is chosen, so the hasAttachment
                // flag and the overload used always agree.
                boolean hasAttachments = ClinicalTasksCaptureActivity.this.addAttachments(this.data, attachmentFactory, attachments, this.ctx);
                todo.setHasAttachment(hasAttachments);

                Todo createdTodo;

                if (hasAttachments) {
                    createdTodo = todoService.createTodo(todo, attachments, this.patient);
                } else {
                    createdTodo = todoService.createTodo(todo, this.patient);
                }
                if (createdTodo != null) {
                    logger.info("Successfully created Todo.");
                }
                return createdTodo;
            } catch (ServiceException e) {
                showError(e);
                logger.error("Error! Could not create Todo.", e);
            } catch (EntityFactoryUnavailableException e) {
                showError(null);
                logger.error("Error! Could not create Todo.", e);
            } catch (FileNotFoundException e) {
                showError(null);
                logger.error("Error! Could not create Todo.", e);
            } catch (IOException e) {
                showError(null);
                logger.error("Error! Could not create Todo.", e);
            } catch (ServiceUnavailableException e) {
                showError(e);
                logger.error("Error! Could not create Todo.", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Todo todo) {
            // A null result means creation failed, and listeners are not told.
            if (todo == null) {
                logger.error("Created Todo is null. There must have been a problem. Not notifying listeners.");
            } else {
                CaptureDataNotificationCenter.INSTANCE.postCreateNotification(ClinicalTaskCaptureListener.CLINICAL_TASK_NOTIFICATION, todo);
            }
        }
    }

    /**
     * Loads the categories before the form is shown: onPreExecute clears the list and shows the
     * progress bar, the background step fills a private list, and onPostExecute copies it over on
     * the UI thread.
     */
    private class FetchClinicalTasksCaptureData extends PooledAsyncTask<Void, Void, Void> {

        private Model model;
        private List<TodoCategory> fetchedClinicalTaskCategories = new ArrayList<TodoCategory>();

        public FetchClinicalTasksCaptureData(Model model) {
            this.model = model;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ClinicalTasksCaptureActivity.this.categories.clear();
            ClinicalTasksCaptureActivity.this.loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                TodosService todoService = this.model.getService(TodosService.class);
                boolean clinicalTaskCategoriesAvailable = todoService.categoriesAvailable();
                // Categories are fetched only when the service offers them; otherwise the list
                // stays empty and the spinner shows only the no-category entry.
                if (clinicalTaskCategoriesAvailable) {
                    this.fetchedClinicalTaskCategories = todoService.getCategories();
                }

            } catch (ServiceException e) {
                // On failure the error is only logged; onPostExecute still runs and shows the form
                // with an empty category list.
                logger.error("Could not fetch categories or text templates for progress notes!", e);
            } catch (ServiceUnavailableException e) {
                logger.error("Could not fetch categories or text templates for progress notes!", e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            ClinicalTasksCaptureActivity.this.loadingIndicator.setVisibility(View.GONE);

            ClinicalTasksCaptureActivity.this.categories.addAll(this.fetchedClinicalTaskCategories);

            ClinicalTasksCaptureActivity.this.setupSpinners();
            // The form is shown only now, with focus in the text field, once the spinners are
            // filled.
            ClinicalTasksCaptureActivity.this.scrollview.setVisibility(View.VISIBLE);
            ClinicalTasksCaptureActivity.this.fulltext.requestFocus();
        }
    }
}
