/*
 * File name filter that accepts a name when the pattern is found anywhere in it. Only anchors in
 * the pattern force a whole-name match.
 */
package de.talnolor.android;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class RegexFileFilter implements FilenameFilter {
	final Pattern pattern;

	RegexFileFilter(Pattern pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean accept(File dir, String name) {
		return pattern.matcher(name).find();
	}
}
