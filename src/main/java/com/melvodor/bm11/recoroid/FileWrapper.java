package com.melvodor.bm11.recoroid;

import java.io.File;

/**
 * Orders wrapped files by name using String.compareTo, reduced to -1, 0 or 1. A non-FileWrapper
 * argument throws ClassCastException.
 */
class FileWrapper implements Comparable {
	public FileWrapper(File file) {
		this.file = file;
	}

	public int compareTo(Object obj) {
		assert obj instanceof FileWrapper;

		FileWrapper castObj = (FileWrapper) obj;

		return file.getName().compareTo(castObj.getFile().getName()) > 0 ? 1
				: file.getName().compareTo(castObj.getFile().getName()) < 0 ? -1
						: 0;
	}

	public File getFile() {
		return file;
	}

	private File file;
}
