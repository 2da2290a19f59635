/*
 * Wraps a File so that Arrays.sort in FileSortUtil.listSortedFiles orders entries by file name
 * alone, using case-sensitive String comparison.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import android.support.annotation.NonNull;

import java.io.File;

class FileWrapper implements Comparable<Object> {
	private final File file;
	public FileWrapper(File file) {
		this.file = file;
	}
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof FileWrapper)){
			return false;
		}
		FileWrapper wrapper = (FileWrapper)o;
		return file.getName().equals(wrapper.getFile().getName());
	}
	@Override
	public int compareTo(@NonNull Object another) {
		FileWrapper wrapper = (FileWrapper)another;
		if (file.getName().compareTo(wrapper.getFile().getName()) > 0){
			return 1;
		} else if (file.getName().compareTo(wrapper.getFile().getName()) < 0){
			return -1;
		} else {
			return 0;
		}
	}
	public File getFile() {
		return file;
	}	
	@Override
	public int hashCode() {
		// Every instance returns the same hash, which stays consistent with equals comparing only
		// names. Same-named files in different directories count as equal.
		return 1;
	}
}
