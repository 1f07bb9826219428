// Stand-in for the security filter framework: what a file uploaded in a form field may be: its extensions (null: any), its size, whether EXIF metadata is removed from it.
package com.adventnet.iam.security;

import java.util.List;

public class UploadFileRule {
	private final String fieldName;
	private final List<String> allowedExtensions;
	private final long maxSizeInKB;
	private boolean removeExif;

	public UploadFileRule(String fieldName, List<String> allowedExtensions, long maxSizeInKB) {
		this.fieldName = fieldName;
		this.allowedExtensions = allowedExtensions;
		this.maxSizeInKB = maxSizeInKB;
	}

	public void setRemoveExif(boolean removeExif) {
		this.removeExif = removeExif;
	}

	@Override
	public String toString() {
		return fieldName + ": " + (allowedExtensions == null ? "any file" : allowedExtensions) + ", at most " + maxSizeInKB + " KB" + (removeExif ? ", EXIF metadata removed" : "");
	}
}
