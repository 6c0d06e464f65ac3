/*
 * Static helpers used by the validator: timestamped logging, joining paths, finding, unzipping and
 * deleting archives and folders, running an external command in a chosen directory and collecting
 * its filtered output, stripping a byte order mark, writing files, and picking the classpath
 * separator. The only state is the two constants set at class load. execCommand and getExecResult
 * are meant to be used as a pair: the readers returned by the first are drained by the second.
 */
package validator;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Utils {
	/**
	 * Read once at class load; cpSeparator and the startup log both use it.
	 */
	public static final String optSystem = System.getProperty("os.name");
	public static final long MS_PER_SEC = 1000;

	public static void log(String message) {
		System.out.println(Utils.now() + message);
	}

	public static String now() {
		// A new formatter on each call means no SimpleDateFormat instance is shared between
		// threads; the trailing space in the pattern separates the stamp from the message.
		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
		return df.format(new Date());
	}

	public static String currentTime() {
		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
		// The pattern "yyyy-MM-dd HH:mm:ss " becomes "yyyy-MM-dd_HH-mm-ss_", with a trailing
		// underscore from the trailing space.
		return df.format(new Date()).replace(" ", "_").replace(":", "-");
	}

	public static String joinDirFile(String dir, String fname) {
		// ("apps/", "x.zip") gives "apps/x.zip", while ("apps", "x.zip") gives "apps" +
		// File.separator + "x.zip"; either kind of slash counts as trailing.
		if (dir.endsWith("/") || dir.endsWith("\\")) {
			return dir + fname;
		} else {
			return dir + File.separator + fname;
		}
	}

	public static String[] getZipFiles(String dir) {
		// Returns bare names, not paths, matched case-insensitively, so "A.ZIP" is included;
		// File.list returns null when dir is not a readable directory.
		return new File(dir).list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".zip");
			}
		});
	}

	public static boolean deleteFile(String file) {
		File f = new File(file);
		if (f.exists()) {
			// deleteQuietly does not throw and reports failure through its return value; a file
			// that does not exist also yields false.
			if (FileUtils.deleteQuietly(f)) {
				log("File " + file + " was DELETED.");
				return true;
			} else {
				log("File " + file + " was FAILED to be deleted.");
				return false;
			}
		} else {
			log("File " + file + " is not exist.");
			return false;
		}
	}

	/**
	 * Same filter as the runner: the process output, without blank lines, one-character lines, or
	 * lines starting with "at", "Time" or "...". A process that could not be started gives a
	 * message, not empty output, so it never counts as a clean compile.
	 */
	public static String getExecResult(BufferedReader[] resCmd) {
		String res = "";
		if (resCmd == null) {
			return "The command could not be started.\n";
		}
		for (int i = 0; i < resCmd.length; i++) {
			BufferedReader buff = resCmd[i];
			String line;
			try {
				// readLine returns null only at end of stream, so this loop blocks until the
				// process closes its output, normally when it exits.
				while ((line = buff.readLine()) != null) {
					if (line.trim().length() > 1 && !line.trim().startsWith("at") && !line.trim().startsWith("Time")
							&& !line.trim().startsWith("..."))
						res += line + "\n";
				}
			} catch (IOException e) {
				Utils.log(e.toString());
			}
		}
		return res;
	}

	/**
	 * Returns null if the process cannot be started. Index 0 holds stdout with stderr merged into
	 * it, so neither pipe can fill up while the other is read, and index 1 holds nothing.
	 */
	public static BufferedReader[] execCommand(String cmd, String inputDir) {
		Process daemon;
		BufferedReader[] cmdOutput = null;
		try {
			// Each space-separated token becomes one argument with no shell quoting, so no single
			// argument can contain a space.
			daemon = new ProcessBuilder(cmd.split(" ")).directory(new File(inputDir)).redirectErrorStream(true)
					.start();
			cmdOutput = new BufferedReader[2];
			cmdOutput[0] = new BufferedReader(new InputStreamReader(daemon.getInputStream()));
			cmdOutput[1] = new BufferedReader(new InputStreamReader(daemon.getErrorStream()));
		} catch (Exception e) {
			Utils.log(e.toString());
		}
		return cmdOutput;
	}

	public static void reEncodeFile(String filename) {
		File file = new File(filename);
		try {
			String content = FileUtils.readFileToString(file, "UTF-8");
			// remove the first character only when it is a byte order mark
			if (content.startsWith("\uFEFF")) {
				String utf8content = content.substring(1, content.length());
				FileUtils.writeStringToFile(file, utf8content, "UTF-8");
			}
		} catch (Exception ex) {
			Utils.log(ex.toString());
		}
	}

	/**
	 * Overwrites any existing file; commons-io creates missing parent directories. Errors are
	 * logged and reported as false.
	 */
	public static boolean writeToFile(String content, String filename) {
		File file = new File(filename);
		try {
			FileUtils.writeStringToFile(file, content, "UTF-8");
			return true;
		} catch (Exception ex) {
			Utils.log(ex.toString());
			return false;
		}
	}

	public static String removeExtension(String fname) {
		// "sub.zip" gives "sub" and "a.b.zip" gives "a.b"; a name with no dot makes lastIndexOf
		// return -1 and substring throw.
		return fname.substring(0, fname.lastIndexOf('.'));
	}

	/**
	 * Returns the name of the first directory entry, or "" when there is none or extraction fails.
	 * mkdir creates only the last level of destDirectory.
	 */
	public static String unzipFile(String zipFilePath, String destDirectory) {
		Utils.log("Start unzipping " + zipFilePath + " to " + destDirectory + ".");
		String res = "";
		ZipInputStream zipIn = null;
		try {
			File destDir = new File(destDirectory);
			if (!destDir.exists()) {
				destDir.mkdir();
			}
			zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
			ZipEntry entry = zipIn.getNextEntry();
			// iterates over entries in the zip file
			int dirCount = 0, fileCount = 0;
			while (entry != null) {
				String filePath = destDirectory + File.separator + entry.getName();
				// Canonical paths resolve "..", so an entry such as "../x" fails this check and
				// aborts the whole extraction; files already written stay on disk.
				if (!isInsideDir(destDir, new File(filePath))) {
					zipIn.close();
					throw new IOException("Entry is outside of the target dir: " + entry.getName());
				}
				if (!entry.isDirectory()) {
					// if the entry is a file, extracts it
					new File(filePath).getParentFile().mkdirs();
					extractFile(zipIn, filePath);
					fileCount++;
				} else {
					// if the entry is a directory, make the directory
					if (dirCount == 0)
						res = entry.getName();
					File dir = new File(filePath);
					dir.mkdirs();
					dirCount++;
				}
				zipIn.closeEntry();
				entry = zipIn.getNextEntry();
			}
			zipIn.close();
			Utils.log("Unzipping is fishined with " + fileCount + " files and " + dirCount + " folders.");
		} catch (IOException e) {
			Utils.log("Unzipping was FAILED -> " + e.toString() + ".");
			IOUtils.closeQuietly(zipIn);
			res = "";
		}
		return res;
	}

	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The added separator stops "/data/app2" from counting as inside "/data/app"; the path of
		// the base directory itself is accepted.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	public static void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
		// read returns -1 at the end of the current entry, not the whole archive; only bos is
		// closed, so zipIn stays open for the next entry.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
		byte[] bytesIn = new byte[1024];
		int read = 0;
		try {
			while ((read = zipIn.read(bytesIn)) != -1) {
				bos.write(bytesIn, 0, read);
			}
		} finally {
			bos.close();
		}
	}

	public static boolean deleteFolder(String dirPath) {
		File dir = new File(dirPath);
		if (dir.exists()) {
			try {
				// deleteDirectory removes the contents recursively and throws IOException on
				// failure.
				FileUtils.deleteDirectory(dir);
				Utils.log("Folder : " + dirPath + " is deleted");
				return true;
			} catch (IOException e) {
				Utils.log("Folder : " + dirPath + " delete failed ");
				return false;
			}
		} else {
			Utils.log("Folder : " + dirPath + " is not exist ");
			return false;
		}
	}

	public static String cpSeparator() {
		String os = optSystem.toLowerCase();
		// "Linux" or "Mac OS X" gives ":", while "Windows 10" and any name matching none of these
		// gives ";".
		if (os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("mac")) {
			return ":";
		} else {
			return ";";
		}
	}
}
