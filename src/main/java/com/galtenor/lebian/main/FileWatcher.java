package com.galtenor.lebian.main;

import android.os.FileObserver;

import java.io.File;

public abstract class FileWatcher extends  FileObserver {

	/**
	 * Observes no path, since it passes a null File to FileObserver.
	 */
	protected FileWatcher() {
		super((File) null);
	}
}
