// Stand-in for the security filter framework: a file uploaded in a form field.
package com.adventnet.iam.security;

public class UploadedFileItem {
	private final String fieldName;
	private final String fileName;

	public UploadedFileItem(String fieldName, String fileName) {
		this.fieldName = fieldName;
		this.fileName = fileName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFileName() {
		return fileName;
	}
}
