/*
 * Read-only record of a clinical document with type, title, creator, department, status,
 * timestamp, and short and full text. Unlike the sibling records, it does not extend Entity.
 * Besides the raw type string, it exposes a qualified DocumentType.
 */
package com.sap.mobile.healthcare.model.services.documents;

import java.util.Date;

public interface Document
{
    public String getId();

    public String getType();

    public String getTitle();

    public String getDocumentCreator();

    public String getServiceDepartment();

    public String getStatus();

    public Date getTimestamp();

    public String getShortText();

    public String getText();

    public DocumentType getQualifiedType();

    public enum DocumentType
    {
        PDF,
        PMD,
        IMAGE,
        DOC,
        DOCX,
        PPT,
        PPTX,
        XLS,
        XLSX,
        HTM,
        HTML,
        TXT,
        RTF,
        CSV,
        UNKOWN;

        public static DocumentType fromString(final String type)
        {
            // Compares the input against each constant's name in declaration order, ignoring case;
            // for example "docx" gives DOCX, while null or an unlisted type such as "jpg" gives
            // UNKOWN. HTM and HTML stay distinct, and a new constant stays unreachable here until
            // its own branch is added.
            return "PDF".equalsIgnoreCase(type) ? PDF : "PMD".equalsIgnoreCase(type) ? PMD : "IMAGE".equalsIgnoreCase(type) ? IMAGE : "DOC".equalsIgnoreCase(type) ? DOC : "DOCX".equalsIgnoreCase(type) ? DOCX :
                                                            "PPT".equalsIgnoreCase(type) ? PPT : "PPTX".equalsIgnoreCase(type) ? PPTX :
                                                                    "XLS".equalsIgnoreCase(type) ? XLS : "XLSX".equalsIgnoreCase(type) ? XLSX :
                                                                            "HTM".equalsIgnoreCase(type) ? HTM : "HTML".equalsIgnoreCase(type) ? HTML : "TXT".equalsIgnoreCase(type) ? TXT : "RTF".equalsIgnoreCase(type) ? RTF : "CSV"
                                                                                                                  .equalsIgnoreCase(type) ? CSV : UNKOWN;
        }
    }
}
