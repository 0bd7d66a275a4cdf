/*
 * Describes a kind of document by a role and a set of file name extensions, and adapts it to Swing
 * file filters. The constructors copy the given extensions into a new set and add the preferred
 * extension to it, so accept and getDescription also cover the preferred one. FileTypeFileFilter
 * wraps a FileType for a JFileChooser. The static helpers recover the FileType from a chooser's
 * current filter and return null for any other kind of filter.
 */
package com.cyvevia.af;

import com.cyvevia.util.Misc;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class FileType implements Serializable {

	private static final long serialVersionUID = 2024934346578268885L;

	/**
	 * Directories always pass, so the user can still move between folders in the chooser.
	 */
	public static class FileTypeFileFilter extends FileFilter {

		private final FileType mFileType;

		public FileTypeFileFilter(FileType inFileType) {
			mFileType = inFileType;
		}

		public FileType getFileType() {
			return mFileType;
		}

		@Override
		public boolean accept(File f) {
			return f.isDirectory() || getFileType().accept(f);
		}

		/**
		 * Appends glob patterns to the type's description: a type whose only extension is "txt" is
		 * labelled "[txt] [*.txt]". With several extensions the order follows the HashSet's
		 * iteration order.
		 */
		@Override
		public String getDescription() {
			String description = getFileType().getDescription();
			String[] extensions = getFileType().getExtensions().toArray(
					new String[getFileType().getExtensions().size()]);
			for (int i = 0; i < extensions.length; i++) {
				extensions[i] = "*." + extensions[i];
			}

			return description + " [" + Misc.joinString(extensions, ", ") + "]";
		}
	}

	public enum Role {
		NONE, VIEWER, EDITOR
	}

	private Set<String> mExtensions;

	private String mPreferredExtension;

	private Role mRole;

	/**
	 * The extensions are copied into a new set, so later changes to the caller's set do not affect
	 * this type. A null set starts empty, and the preferred extension is added to it.
	 */
	public FileType(Role inRole, String inPreferredExtension,
			Set<String> inExtensions) {
		mRole = inRole;
		mPreferredExtension = inPreferredExtension;
		mExtensions = inExtensions == null ? new HashSet<String>()
				: new HashSet<String>(inExtensions);
		if (mPreferredExtension != null) {
			mExtensions.add(inPreferredExtension);
		}
	}

	/**
	 * Duplicate entries in the array collapse into one when the set is built.
	 */
	public FileType(Role inRole, String inPreferredExtension,
			String[] inExtensions) {
		this(inRole, inPreferredExtension,
				inExtensions == null ? null : new HashSet(Arrays
						.asList(inExtensions)));
	}

	public FileType(Role inRole, String inPreferredExtension) {
		this(inRole, inPreferredExtension, (Set<String>) null);
	}

	public Set<String> getExtensions() {
		return mExtensions;
	}

	public String getPreferredExtension() {
		return mPreferredExtension;
	}

	public Role getRole() {
		return mRole;
	}

	/**
	 * The test is a case-sensitive suffix match on "." plus the extension, so "a.TXT" does not
	 * match "txt". An empty set accepts no file.
	 */
	public boolean accept(File f) {
		for (String ext : getExtensions()) {
			if (f.getName().endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		return Arrays.toString(getExtensions().toArray());
	}

	public static FileType fileChooserSelectedFileType(JFileChooser inChooser) {
		return fileTypeForFileFilter(inChooser.getFileFilter());
	}

	/**
	 * Returns null for a null filter and for any filter not created as a FileTypeFileFilter.
	 */
	public static FileType fileTypeForFileFilter(FileFilter inFileFilter) {
		return inFileFilter != null && inFileFilter instanceof FileTypeFileFilter ? ((FileTypeFileFilter) inFileFilter)
				.getFileType() : null;
	}

	@Override
	public String toString() {
		return getDescription();
	}

}
