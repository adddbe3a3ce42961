/*
 * A document entry read from JSON by Gson: file name and type, body content, and the class and
 * student it belongs to.
 */
package com.dravator.softportals.persistence.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ListOfBooks {

    @Expose
    private String className, fileName, fileType,bodyContent,studentName;

    /**
     * Gson reads this field from the JSON key DocumentID instead of from the field name.
     */
    @Expose
    @SerializedName("DocumentID")
    private long documentId;

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public long getDocumentId() {
        return documentId;
    }

    public String getBodyContent() {
        return bodyContent;
    }

    public String getClassName() {
        return className;
    }

    public String getStudentName() {
        return studentName;
    }
}
