package cn.gl.lib.utils;

import java.io.File;
import java.util.Comparator;

/**
 * Stand-in for cn.gl.lib.utils.FileModifySortComparator (served nowhere): oldest file first.
 */
public class FileModifySortComparator implements Comparator<File> {

	@Override
	public int compare(File a, File b) {
		return Long.compare(a.lastModified(), b.lastModified());
	}
}
