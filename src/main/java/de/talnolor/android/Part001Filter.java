/*
 * File name filter that accepts only names ending in ".001", whatever the directory.
 */
package de.talnolor.android;

import java.io.File;
import java.io.FilenameFilter;

class Part001Filter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".001");
	}
}
