/*
 * Shows a patient's documents as grid cells and as preview rows, opens a tapped document, and
 * offers filters by service department and by short text. loadData fetches the list through the
 * model's DocumentsService for the facet context's patient and time interval, and keeps that
 * service in a static field for other code to read. Each document's qualified type decides three
 * things: its icon and title colour in the grid, whether its grid or preview item is enabled under
 * the user settings, and which external viewer app ID goes into the intent that starts
 * DocumentActivity on a click. The filter methods collect entries from the documents and then test
 * documents against the same fields, so the two must stay in step.
 */
package com.sap.mobile.healthcare.emr.ui.facets.documents;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.usersettings.UserSettings;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.entitydisplay.DefaultEntityDisplayItemViewHolder;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityDisplayAdapter;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityPreviewViewHolder;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityViewHolder;
import com.sap.mobile.healthcare.facets.entitydisplay.GridViewBasedEntityDisplayFacet;
import com.sap.mobile.healthcare.facets.preview.DefaultFacetPreviewItemViewHolder;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.services.documents.Document;
import com.sap.mobile.healthcare.model.services.documents.DocumentsService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Every hook below overrides GridViewBasedEntityDisplayFacet. The state they share is the static
 * service and the user settings, which are read through facetFramework at each use.
 */
public class DocumentsFacet extends GridViewBasedEntityDisplayFacet<Document>
{

  public static final String                    FACETID_DOCUMENTS   = "documents";

  /**
   * Category logger for this class, used for unknown document types and missing icon drawables.
   */
  private static final SAPLogger                logger              = SAPLogManager
                                                                        .getCategoryLogger(DocumentsFacet.class);
  /**
   * Short date plus short time in the default locale, shared by the grid holder and the preview
   * holder so both show the same timestamp text.
   */
  private static final DateFormat               DEFAULT_DATE_FORMAT = DateFormat.getDateTimeInstance(
                                                                        DateFormat.SHORT,
                                                                        DateFormat.SHORT);

  // Set by the last loadData call and handed out through getDocumentService()
  private static DocumentsService documentsService            = null;

  /**
   * Grid cell for one document. It fills four text lines, then picks an icon and a title colour
   * from the document type and the matching user setting. It keeps the settings object passed in
   * at creation and does not fetch it again on each fill.
   */
  private class DocumentsViewHolder extends DefaultEntityDisplayItemViewHolder<Document>
  {

    private UserSettings        userSettings;

    public DocumentsViewHolder(LayoutInflater inflater, ViewGroup parent,
        BrandingManager brandingManager, UserSettings userSettings )
    {
      super(inflater, parent, brandingManager);
      this.userSettings = userSettings;
    }

    @Override
    public void fill(Document entity)
    {
      // Title, timestamp and status fall back to localized placeholder strings when null, so none
      // of those lines is set from a null value.
      String title = entity.getTitle();
      String serviceDept = entity.getServiceDepartment();
      Date timestamp = entity.getTimestamp();
      String status = entity.getStatus();

      if (title == null)
      {
        title = getString(R.string.documents_no_title);
      }
      if (serviceDept == null)
      {
        serviceDept = getString(R.string.documents_unknown_department);
      }
      String timestampString;
      if (timestamp == null)
      {
        timestampString = getString(R.string.documents_unknown_date);
      } else
      {
        timestampString = DocumentsFacet.DEFAULT_DATE_FORMAT.format(timestamp);
      }
      if (status == null)
      {
        status = getString(R.string.documents_unknown_status);
      }
      // The subtitle carries the formatted timestamp, or the unknown-date text when the document
      // has none.
      getTitleLine().setText(title);
      getStatusLine().setText(status);
      getSubtitleLine().setText(timestampString);


      // The details line shows the raw department. For a null department it gets an empty builder,
      // which leaves the line blank rather than showing the placeholder.
      StringBuilder content = new StringBuilder();
      if (entity.getServiceDepartment() != null)
      {
        content.append(entity.getServiceDepartment());
      }
      getDetailsLine().setText(content);

      // The extra-info line shows the short text, the same value the document-type filter
      // compares, and is blank when that is null.
      StringBuilder fourthLine = new StringBuilder();
      if (entity.getShortText() != null)
      {
        fourthLine.append(entity.getShortText());
      }
      getExtraInfosLine().setText(fourthLine);

      // Grid related code
      Document.DocumentType currentDocumentType = entity.getQualifiedType();

      // Each branch passes the setting that the adapter's isItemEnabled also checks for that type,
      // so the active blue icon appears only on cells the adapter reports as enabled. For example,
      // a DOCX with Word viewing allowed gets doc_attachment, branded active, with a blue title;
      // with it disallowed it gets doc_attachment_grey and a dark grey title. PMD is always
      // inactive and has no active icon. Text-like types use one drawable for both states, so only
      // the title colour changes.
      if (currentDocumentType == Document.DocumentType.PDF)
        fillGridItem(externalPDFViewingAllowed(),
            R.drawable.pdf_attachment,
            R.drawable.pdf_attachment_grey);
      else if (currentDocumentType == Document.DocumentType.PMD)
        fillGridItem(false,
            0,
            R.drawable.pmd_attachment_grey);
      else if (currentDocumentType == Document.DocumentType.DOC || currentDocumentType == Document.DocumentType.DOCX)
        fillGridItem(externalWordViewingAllowed(),
            R.drawable.doc_attachment,
            R.drawable.doc_attachment_grey);
      else if (currentDocumentType == Document.DocumentType.PPT || currentDocumentType == Document.DocumentType.PPTX)
        fillGridItem(externalPowerpointViewingAllowed(),
            R.drawable.ppt_attachment,
            R.drawable.ppt_attachment_grey);
      else if (currentDocumentType == Document.DocumentType.XLS || currentDocumentType == Document.DocumentType.XLSX)
        fillGridItem(externalExcelViewingAllowed(),
            R.drawable.excel_attachment,
            R.drawable.excel_attachment_grey);
      else if (currentDocumentType == Document.DocumentType.IMAGE)
        fillGridItem(externalImageViewingAllowed(),
            R.drawable.imagedoc_attachment,
            R.drawable.imagedoc_attachment_grey);
      else if (currentDocumentType == Document.DocumentType.RTF)
        fillGridItem(externalRTFViewingAllowed(),
            R.drawable.text_attachment,
            R.drawable.text_attachment);
      else if (currentDocumentType == Document.DocumentType.CSV)
        fillGridItem(externalCSVViewingAllowed(),
            R.drawable.text_attachment,
            R.drawable.text_attachment);
      else if (currentDocumentType == Document.DocumentType.TXT)
        fillGridItem(externalTextViewingAllowed(),
            R.drawable.text_attachment,
            R.drawable.text_attachment);
      else if (currentDocumentType == Document.DocumentType.HTM || currentDocumentType == Document.DocumentType.HTML)
        fillGridItem(externalHtmlViewingAllowed(),
            R.drawable.html_attachment,
            R.drawable.html_attachment_grey);
      else{
        // Any type not listed above, a null type included, lands here and shows the grey PDF icon
        // in the inactive state.
        logger.error("Unknown document type!");
        fillGridItem(false,
            R.drawable.pdf_attachment,
            R.drawable.pdf_attachment_grey);
      }
    }

    /**
     * Sets the icon and title colour for one state. A zero drawable means there is no icon for
     * that state. Zero for both returns before anything changes. Zero for only the chosen state
     * logs an error and leaves the image and title colour as they were.
     */
    private void fillGridItem(boolean active, int iconDrawableActive, int iconDrawableInactive )
    {
      if (iconDrawableActive == 0 && iconDrawableInactive == 0)
      {
        logger.error("Error! No icon drawables set. Not displaying any icon.");
        return;
      }

      // Colours are resolved from the view's context on every fill. Blue marks a document whose
      // external viewing is allowed, dark grey one where it is not.
      int darkGrey = baseView.getContext().getResources().getColor(R.color.sap_dark_grey);
      int blue = baseView.getContext().getResources().getColor(R.color.sap_light_blue);

      if (active)
      {
        if (iconDrawableActive == 0)
        {
          logger.error("Error! No active icon drawable provided...");
        } else
        {
          getImage().setImageResource(iconDrawableActive);
          // true is passed here and false in the inactive branch, so branding can treat the two
          // states differently.
          brandingManager.brandImageView(getImage(), true);

          getTitleLine().setTextColor(blue);
        }
      } else
      {
        if (iconDrawableInactive == 0)
        {
          logger.error("Error! No inactive icon drawable provided...");
        } else
        {
          getImage().setImageResource(iconDrawableInactive);
          brandingManager.brandImageView(getImage(), false);

          getTitleLine().setTextColor(darkGrey);
        }
      }
    }

    /**
     * Thin wrappers over the settings held by this holder; each document type family reads its own
     * flag.
     */
    private boolean externalPDFViewingAllowed()
    {
      return userSettings.externalPDFViewingAllowed();
    }

    private boolean externalImageViewingAllowed()
    {
      return userSettings.externalImageViewingAllowed();
    }

    private boolean externalWordViewingAllowed()
    {
      return userSettings.externalWordViewingAllowed();
    }

    private boolean externalExcelViewingAllowed()
    {
      return userSettings.externalExcelViewingAllowed();
    }

    private boolean externalPowerpointViewingAllowed()
    {
      return userSettings.externalPowerpointViewingAllowed();
    }

    private boolean externalHtmlViewingAllowed()
    {
      return userSettings.externalHtmlViewingAllowed();
    }

    private boolean externalTextViewingAllowed()
    {
      return userSettings.externalTextViewingAllowed();
    }

    private boolean externalCSVViewingAllowed()
    {
      return userSettings.externalCSVViewingAllowed();
    }

    private boolean externalRTFViewingAllowed()
    {
      return userSettings.externalRTFViewingAllowed();
    }
  }

  /**
   * The adapter builds DocumentsViewHolder cells and decides, for each document, whether its grid
   * item is enabled.
   */
  @Override
  protected EntityDisplayAdapter<Document> createEntityDisplayAdapter()
  {
    return new EntityDisplayAdapter<Document>() {
      @Override
      protected boolean isItemEnabled(Document document, int position)
      {
        // Settings are fetched from the framework on each call rather than cached in the adapter.
        UserSettings userSettings = facetFramework.getUserSettings();
        Document.DocumentType currentDocumentType = document.getQualifiedType();

        if( currentDocumentType == Document.DocumentType.PDF )
          return userSettings.externalPDFViewingAllowed();
        else if(  currentDocumentType == Document.DocumentType.IMAGE )
          return userSettings.externalImageViewingAllowed();
        else if(  currentDocumentType == Document.DocumentType.CSV )
          return userSettings.externalCSVViewingAllowed();
        else if(  currentDocumentType == Document.DocumentType.HTM || currentDocumentType == Document.DocumentType.HTML )
          return userSettings.externalHtmlViewingAllowed();
        else if(  currentDocumentType == Document.DocumentType.RTF )
          return userSettings.externalRTFViewingAllowed();
        else if(  currentDocumentType == Document.DocumentType.XLS || currentDocumentType == Document.DocumentType.XLSX )
          return userSettings.externalExcelViewingAllowed();
        else if(  currentDocumentType == Document.DocumentType.PPT || currentDocumentType == Document.DocumentType.PPTX )
          return userSettings.externalPowerpointViewingAllowed();
        else if(  currentDocumentType == Document.DocumentType.DOC || currentDocumentType == Document.DocumentType.DOCX )
          return userSettings.externalWordViewingAllowed();
        else if(  currentDocumentType == Document.DocumentType.TXT )
          return userSettings.externalTextViewingAllowed();

        // PMD, a null type and any unlisted type fall through to here and are never enabled.
        return false;

      }

      // The branding manager and settings are read once per holder and passed to its constructor.
      // The holder keeps that settings reference for all later fills.
      @Override
      protected EntityViewHolder<Document> createViewHolder(LayoutInflater inflater,
          ViewGroup parent)
      {

        BrandingManager brandingManager = facetFramework
            .getBrandingManager();
        UserSettings userSettings = facetFramework.getUserSettings();

        return new DocumentsViewHolder(inflater, parent, brandingManager, userSettings);
      }

    };
  }

  /**
   * Preview rows use the framework's default four-line layout with a grey type icon. They never
   * show an active or branded icon.
   */
  @Override
  protected EntityPreviewViewHolder<Document> createPreviewViewHolder(LayoutInflater inflater,
      ViewGroup parent)
  {
    return new DefaultFacetPreviewItemViewHolder<Document>(inflater, parent) {
      @Override
      public void fill(Document entity)
      {
        String title = entity.getTitle();
        String serviceDept = entity.getServiceDepartment();
        Date timestamp = entity.getTimestamp();
        String status = entity.getStatus();

        // Placeholder strings are resolved through the context of the parent view passed to the
        // enclosing method.
        Context context = parent.getContext();

        if (title == null)
        {
          title = context.getString(R.string.documents_no_title);
        }
        if (serviceDept == null)
        {
          serviceDept = context.getString(R.string.documents_unknown_department);
        }
        String timestampString;
        if (timestamp == null)
        {
          timestampString = context.getString(R.string.documents_unknown_date);
        } else
        {
          timestampString = DEFAULT_DATE_FORMAT.format(timestamp);
        }
        if (status == null)
        {
          status = context.getString(R.string.documents_unknown_status);
        }

        // Unlike the grid cell, the preview shows the department, with its placeholder, on the
        // second line and puts timestamp and status on the right.
        getFirstLine().setText(title);
        getSecondLine().setText(serviceDept);
        getRightFirstLine().setText(timestampString);
        getRightSecondLine().setText(status);

        // Only grey drawables are used here, whatever the settings say. Text types use
        // text_attachment_grey, while the grid uses text_attachment. An unlisted or null type
        // leaves the icon unchanged.
        Document.DocumentType currentDocumentType = entity.getQualifiedType();

        if   ( currentDocumentType == Document.DocumentType.PMD)
          getIcon().setImageResource(R.drawable.pmd_attachment_grey);
        else if ( currentDocumentType == Document.DocumentType.PDF)
          getIcon().setImageResource(R.drawable.pdf_attachment_grey);
        else if ( currentDocumentType == Document.DocumentType.IMAGE)
          getIcon().setImageResource(R.drawable.imagedoc_attachment_grey);
        else if ( currentDocumentType == Document.DocumentType.DOC || currentDocumentType == Document.DocumentType.DOCX )
          getIcon().setImageResource(R.drawable.doc_attachment_grey);
        else if ( currentDocumentType == Document.DocumentType.XLS || currentDocumentType == Document.DocumentType.XLSX )
          getIcon().setImageResource(R.drawable.excel_attachment_grey);
        else if ( currentDocumentType == Document.DocumentType.PPT || currentDocumentType == Document.DocumentType.PPTX )
          getIcon().setImageResource(R.drawable.ppt_attachment_grey);
        else if ( currentDocumentType == Document.DocumentType.RTF || currentDocumentType == Document.DocumentType.TXT || currentDocumentType == Document.DocumentType.CSV )
          getIcon().setImageResource(R.drawable.text_attachment_grey);
        else if ( currentDocumentType == Document.DocumentType.HTM || currentDocumentType == Document.DocumentType.HTML )
          getIcon().setImageResource(R.drawable.html_attachment_grey);
      }
    };
  }

  /**
   * Both click routes end in onItemClicked. The preview passes the context it is given, and the
   * grid uses the hosting activity.
   */
  @Override
  protected void onPreviewItemClicked(Document entity, FacetContext fctx, Context ctx)
  {
    onItemClicked(entity, ctx);

  }

  @Override
  protected void onEntityClicked(Document entity)
  {
    onItemClicked(entity, getActivity());
  }

  /**
   * Reports whether one document falls under a filter entry. The category is found by comparing
   * filterId with the localized category names, so the same strings must be used here, in
   * getFilterIdentifiers and in addFiltersFromEntity. An unknown category matches nothing.
   */
  @Override
  protected boolean matches(Document document, String filterEntryId, String filterId)
  {
    boolean result = false;

    String departmentFilter = getString(R.string.documents_filtercategory_department);
    String documentTypeFilter = getString(R.string.documents_filtercategory_doctype);

    if (departmentFilter.equals(filterId))
    {
      String serviceDepartment = document.getServiceDepartment();
      // A document with no department matches only a null entry. Otherwise the match is an exact,
      // case-sensitive string comparison.
      result = serviceDepartment == null ? filterEntryId == null : serviceDepartment.equals(filterEntryId);
    } else if (documentTypeFilter.equals(filterId))
    {
      // The document-type category compares the short text, not the qualified type, and a null
      // short text never matches.
      if (document.getShortText() != null)
      {
        result = document.getShortText().equals(filterEntryId);
      }
    }

    return result;
  }

  /**
   * Chooses the external viewer app ID for the document type and hands it, with the document, to
   * DocumentActivity. For example, an XLSX document gets externalExcelViewerAppID. A PMD document
   * hits the default branch, logs an error and still opens DocumentActivity with a null viewer ID.
   */
  private void onItemClicked(Document entity, Context ctx)
  {
    String externalViewerID = null;

    UserSettings userSettings = facetFramework.getUserSettings();

    Document.DocumentType currentDocumentType = entity.getQualifiedType();

    switch (currentDocumentType) {
      case PDF:    externalViewerID = userSettings.externalPDFViewerAppID(); break;
      case DOC:    externalViewerID = userSettings.externalWordViewerAppID(); break;
      case DOCX:   externalViewerID = userSettings.externalWordViewerAppID(); break;
      case IMAGE:  externalViewerID = userSettings.externalImageViewerAppID(); break;
      case XLS:    externalViewerID = userSettings.externalExcelViewerAppID(); break;
      case XLSX:   externalViewerID = userSettings.externalExcelViewerAppID(); break;
      case PPT:    externalViewerID = userSettings.externalPowerpointViewerAppID(); break;
      case PPTX:   externalViewerID = userSettings.externalPowerpointViewerAppID(); break;
      case HTM:    externalViewerID = userSettings.externalHtmlViewerAppID(); break;
      case HTML:   externalViewerID = userSettings.externalHtmlViewerAppID(); break;
      case RTF:    externalViewerID = userSettings.externalRTFViewerAppID(); break;
      case TXT:    externalViewerID = userSettings.externalTextViewerAppID(); break;
      case CSV:    externalViewerID = userSettings.externalCSVViewerAppID(); break;
      default:     logger.error("No external Viewer App ID available that matched Documenttype");
    }

    DocumentDataObject ddo = new DocumentDataObject(externalViewerID, entity);

    Intent documentActivityIntent = new Intent(ctx, DocumentActivity.class);
    // The key and the object type form the contract with whatever reads this extra from the
    // intent.
    documentActivityIntent.putExtra("documentDataObject", ddo);
    ctx.startActivity(documentActivityIntent);
  }

  /**
   * Mirrors the adapter's isItemEnabled for preview rows, with one difference. Here RTF and CSV
   * check the text viewing setting, while the adapter checks the separate RTF and CSV settings.
   * PMD and unlisted types return false.
   */
  @Override
  protected boolean isPreviewItemEnabled(Document document, int position)
  {
    UserSettings userSettings = facetFramework.getUserSettings();
    Document.DocumentType currentDocumentType = document.getQualifiedType();

    if( currentDocumentType == Document.DocumentType.PDF )
      return userSettings.externalPDFViewingAllowed();
    else if(  currentDocumentType == Document.DocumentType.IMAGE )
      return userSettings.externalImageViewingAllowed();
    else if(  currentDocumentType == Document.DocumentType.DOC )
      return userSettings.externalWordViewingAllowed();
    else if(  currentDocumentType == Document.DocumentType.DOCX )
      return userSettings.externalWordViewingAllowed();
    else if(  currentDocumentType == Document.DocumentType.XLS )
      return userSettings.externalExcelViewingAllowed();
    else if(  currentDocumentType == Document.DocumentType.XLSX )
      return userSettings.externalExcelViewingAllowed();
    else if(  currentDocumentType == Document.DocumentType.PPT )
      return userSettings.externalPowerpointViewingAllowed();
    else if(  currentDocumentType == Document.DocumentType.PPTX )
      return userSettings.externalPowerpointViewingAllowed();
    else if(  currentDocumentType == Document.DocumentType.HTM )
      return userSettings.externalHtmlViewingAllowed();
    else if(  currentDocumentType == Document.DocumentType.HTML )
      return userSettings.externalHtmlViewingAllowed();
    else if(  currentDocumentType == Document.DocumentType.RTF )
      return userSettings.externalTextViewingAllowed();
    else if(  currentDocumentType == Document.DocumentType.TXT )
      return userSettings.externalTextViewingAllowed();
    else if(  currentDocumentType == Document.DocumentType.CSV )
      return userSettings.externalTextViewingAllowed();

    return false;
  }

  /**
   * LinkedHashSet keeps the category order: department first, then document type. If both
   * localized names were equal they would collapse into one entry.
   */
  @Override
  protected LinkedHashSet<String> getFilterIdentifiers()
  {
    LinkedHashSet<String> ids = new LinkedHashSet<String>();

    ids.add(getString(R.string.documents_filtercategory_department));
    ids.add(getString(R.string.documents_filtercategory_doctype));

    return ids;
  }

  /**
   * For the "all" entry of either category, the label is the category name followed by that entry
   * in parentheses. Every other combination uses the base class label.
   */
  @Override
  protected String getFilterLabel(String filterId, String filterEntryId)
  {
    String departmentFilter = getString(R.string.documents_filtercategory_department);
    String documentTypeFilter = getString(R.string.documents_filtercategory_doctype);

    if (departmentFilter.equals(filterId) && getString(R.string.all).equals(filterEntryId))
    {
      return departmentFilter + " (" + filterEntryId + ")";
    } else if (documentTypeFilter.equals(filterId) && getString(R.string.all).equals(filterEntryId))
    {
      return documentTypeFilter + " (" + filterEntryId + ")";
    } else
    {
      return super.getFilterLabel(filterId, filterEntryId);
    }
  }

  /**
   * Entries collected here must be the same values that matches() compares against. A null
   * department or short text is skipped.
   */
  @Override
  protected void addFiltersFromEntity(Set<String> filters, Document entity, String filterId)
  {
    String departmentFilter = getString(R.string.documents_filtercategory_department);
    String documentTypeFilter = getString(R.string.documents_filtercategory_doctype);

    // Adding to a Set keeps one entry per distinct value, so many documents from one department
    // give a single filter entry.
    if (departmentFilter.equals(filterId))
    {
      if (entity.getServiceDepartment() != null)
      {
        filters.add(entity.getServiceDepartment());
      }
    } else if (documentTypeFilter.equals(filterId))
    {
      if (entity.getShortText() != null)
      {
        filters.add(entity.getShortText());
      }
    }
  }


  /**
   * Returns null until loadData has run. After that it returns the service from the most recent
   * load by any instance, since the field is static.
   */
  public static DocumentsService getDocumentService()
  {
    return documentsService;
  }

  /**
   * Uses the framework's model and the facet context's patient and time interval, and looks the
   * service up again on every load.
   */
  @Override
  protected List<Document> loadData(FacetContext facetContext) throws Exception
  {
    Model model = facetFramework.getModel();

    Patient patient = facetContext.getPatient();
    TimeInterval timeInterval = facetContext.getTimeInterval();

    // The service is stored before the fetch, so the static field is updated even when
    // getDocuments throws or returns nothing.
    documentsService = model.getService(DocumentsService.class);

    List<Document> documents = documentsService.getDocuments(patient, timeInterval);
    // An empty result is reported as an exception with a fixed message rather than returned as an
    // empty list.
    if (documents.isEmpty())
    {
      throw new Exception("No documents returned from server for given patient and time interval.");
    }

    return documents;
  }
}
