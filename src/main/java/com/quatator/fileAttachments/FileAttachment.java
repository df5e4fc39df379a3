/*
 * Holds the metadata of one file attachment (its id, size, owning work item number, name, document
 * type and content type) as a plain bean with a getter and setter per field and no checks on the
 * values set.
 */
package com.quatator.fileAttachments;

import com.quatator.id.Id;

public class FileAttachment {

    /**
     * Stays null until setFileId is called, as do the three String fields until their setters run.
     */
    private Id fileId;
    private long fileSize;
    /**
     * Reads as 0 when setWorkItemId was never called.
     */
    private int workItemId;
    private String fileName;
    private String documentType;
    private String contentType;

    public Id getFileId() {
        return fileId;
    }

    public void setFileId(Id fileId) {
        this.fileId = fileId;
    }

    public void setWorkItemId( int input ) {
        workItemId = input;
    }

    public int getWorkItemId(){
    	return workItemId;
    }
    
    public String getFileName(){
    	return fileName;
    }
    
    public void setFileName( String fileName_in ){
    	fileName = fileName_in;
    }
    
    public String getContentType(){
    	return contentType;
    }
    public void setContentType( String contentType_in ){
    	contentType = contentType_in;
    }
    public String getDocumentType(){
		return documentType;
	}

	public void setDocumentType( String documentType_in ){
		documentType = documentType_in;
	}
	
	 public long getFileSize() {
			return fileSize;
		}

		public void setFileSize(long size) {
			fileSize = size;
		}
}
