package org.bralatia.util;

import java.io.File;

/**
 * A file shown in the browser's tree; the label is the file's name unless one is set (as "..").
 */
public class FileNode {
	File file = null;
	String nodeInfo = null;

	public FileNode(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/**
	 * A plain file or an unreadable folder gives an empty array instead of null.
	 */
	public File[] listFiles() {
		File[] files = file.listFiles();
		if (files == null)
			files = new File[0];
		return files;
	}

	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	/**
	 * A label that was set, such as "..", replaces the file name; toString shows the same text in
	 * the tree.
	 */
	public String getNodeInfo() {
		if (nodeInfo == null)
			return file.getName();
		return nodeInfo;
	}

	public void setNodeInfo(String nodeInfo) {
		this.nodeInfo = nodeInfo;
	}

	public String toString() {
		return getNodeInfo();
	}
}
