package ru.velsarix.karaoke.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Text files (UTF-8) and folders of the app's files folder.
 */
public class FileUtils {
	public static final String ENCODING = "UTF-8";

	/**
	 * Writes the text to the file, replacing what it held; the folder is created when missing.
	 */
	public static void writeToFile(String path, String text) throws IOException {
		File file = new File(path);
		if (file.getParent() != null)
			checkDirPath(file.getParent());
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), ENCODING);
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	public static String readFileText(String path) throws IOException {
		InputStream input = new FileInputStream(path);
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			return output.toString(ENCODING);
		} finally {
			input.close();
		}
	}

	/**
	 * Creates the folder and its missing parents.
	 */
	public static void checkDirPath(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists())
			dir.mkdirs();
	}

	/**
	 * Deletes the folder with everything in it. Returns true when it is gone.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					deleteDir(child);
				else
					child.delete();
			}
		}
		return dir.delete();
	}
}
