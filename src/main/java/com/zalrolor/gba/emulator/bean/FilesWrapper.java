/*
 * Presents a directory listing that came either as storage-framework DocumentFile entries or as
 * plain java.io.File entries behind one index-based interface. The chosen constructor fills one
 * array and sets isDocumentFile, and length and getXFile branch on that flag.
 */
package com.zalrolor.gba.emulator.bean;

import androidx.documentfile.provider.DocumentFile;

import com.caltedex.tools.top.component.utils.AppContext;

import java.io.File;

public class FilesWrapper {
	private final String dirPath;
	private final boolean isDocumentFile;
	private DocumentFile[] dFiles = null;
	private File[] files = null;

	public FilesWrapper(String dirPath, DocumentFile[] files) {
		this.dirPath = dirPath;
		this.dFiles = files;
		this.isDocumentFile = true;
	}

	public FilesWrapper(String dirPath, File[] files) {
		this.dirPath = dirPath;
		this.files = files;
		this.isDocumentFile = false;
	}

	public int length() {
		return isDocumentFile ? dFiles.length : files.length;
	}

	public String getDirectoryPath() {
		return dirPath;
	}

	/**
	 * Builds a new XFile on every call and caches nothing; the DocumentFile branch also passes the
	 * application context and dirPath.
	 */
	public XFile getXFile(int index) {
		return isDocumentFile
				? new XFile(AppContext.getApplicationContext(), dirPath, dFiles[index])
				: new XFile(files[index]);
	}
}
