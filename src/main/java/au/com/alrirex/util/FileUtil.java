/*
 * Packs a set of files into one zip archive, unpacks a zip into a directory, and walks a directory
 * tree to gather files whose names end with a given suffix. archiveFiles and extractZip keep their
 * streams in locals and release them in finally through closeQuietly, so a failure midway still
 * closes what was opened. listFileNames and listFiles share one recursive walker, collectFiles,
 * which fills whichever of its two output lists is non-null. getPrimaryDir and getSecondaryDir
 * create a single directory level from paths held in static fields on BaseApplication.
 */
package au.com.alrirex.util;

import au.com.alrirex.BaseApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {

	/**
	 * Any exception is printed and swallowed, so the caller cannot tell whether the zip was
	 * written. An existing file with the same name in folderPath is overwritten, and each entry is
	 * named by the bare file name without its folder.
	 */
	public static void archiveFiles(File[] target, String folderPath, String fileName, boolean deleteSource) {
		if (target == null || target.length == 0) {
			AppLog.logDebug("FileUtil", "no files to archive");
			return;
		}
		File dir = new File(folderPath);
		if (!dir.exists())
			dir.mkdirs();
		File zipFile = new File(dir, fileName);
		BufferedInputStream bis = null;
		ZipOutputStream zos = null;
		List<File> archived = new ArrayList<>();
		try {
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			int size = 1024;
			byte[] buffer = new byte[size];
			for (File f : target) {
				// A missing target is only logged and skipped; the remaining files are still
				// archived.
				if (f.exists()) {
					ZipEntry ze = new ZipEntry(f.getName());
					// The entry carries the source's modification time so that extractZip can
					// restore it with setLastModified.
					ze.setTime(f.lastModified());
					zos.putNextEntry(ze);
					AppLog.logDebugFormatted("FileUtil", "archiving,,, %s lastModified %d ", f.getName(), ze.getTime());
					bis = new BufferedInputStream(new FileInputStream(f));
					int len = 0;
					while ((len = bis.read(buffer)) != -1) {
						zos.write(buffer, 0, len);
					}
					bis.close();
					// Nulling bis means the finally block only closes a stream that was left open
					// by an exception during the copy.
					bis = null;
					// Sources are deleted only after the whole zip has been written and closed.
					if (deleteSource)
						archived.add(f);
				} else {
					AppLog.logDebug("FileUtil", "target file not exist : " + f.getName());
				}
			}
			zos.close();
			zos = null;
			// If zos.close() throws, control jumps to the catch before this loop, so no source is
			// deleted.
			for (File f : archived)
				f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(bis);
			closeQuietly(zos);
		}
	}

	/**
	 * A null argument is ignored and an IOException is printed, so this can be called on streams
	 * that were never opened or were already closed.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With removeExisting, the direct children of targetDir are deleted before the zip's existence
	 * is checked, so a missing zip still leaves the folder emptied; targetDir must be an existing
	 * directory in that case because listFiles() is iterated directly.
	 */
	public static void extractZip(File zipFile, File targetDir, boolean removeExisting) throws IOException {
		if (zipFile == null)
			return;
		if (removeExisting) {
			for (File f : targetDir.listFiles()) {
				AppLog.logDebug("FileUtil", "deleting existing file :" + f.getName());
				f.delete();
			}
		}
		if (!zipFile.exists()) {
			AppLog.logDebugFormatted("FileUtil", "zip file not found : %s", zipFile.getPath());
			return;
		}
		// Both streams are opened before the try, and the finally closes them again even after an
		// exception thrown while extracting an entry.
		FileInputStream fis = new FileInputStream(zipFile);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		try {

		ZipEntry ze;
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		while ((ze = zis.getNextEntry()) != null) {
			File f = new File(targetDir, ze.getName());
			AppLog.logDebugFormatted("FileUtil", "extracting : %s", f.getPath());
			String canonicalPath = f.getCanonicalPath();
			String destPath = targetDir.getCanonicalPath();
			// the entry must be the target dir itself or lie inside it
			if (!canonicalPath.equals(destPath) && !canonicalPath.startsWith(destPath + File.separator)) {
				AppLog.logDebugFormatted("FileUtil", "possible security breach %s : %s", canonicalPath,
						destPath);
				throw new IllegalStateException("Zip entry is writing outside dest dir");
			}

			if (ze.isDirectory()) {
				f.mkdirs();
			} else {
				FileOutputStream fos = null;
				BufferedOutputStream dest = null;
				int b = 0;

				// Parent folders are created here because a file entry may appear without a
				// directory entry before it.
				f.getParentFile().mkdirs();
				fos = new FileOutputStream(f);
				try {
					dest = new BufferedOutputStream(fos, bufferSize);
					// zis.read returns -1 at the end of the current entry, not of the whole
					// archive, so this loop copies exactly one entry.
					while ((b = zis.read(buffer, 0, bufferSize)) != -1) {
						dest.write(buffer, 0, b);
					}
					dest.flush();
					dest.close();
					fos.close();
				} finally {
					closeQuietly(dest);
					closeQuietly(fos);
				}
				// The timestamp is set after the streams are closed, so the file keeps the time
				// stored in the entry.
				f.setLastModified(ze.getTime());
				AppLog.logDebugFormatted("FileUtil", "setting lastModified for %s to : %d", f.getName(),
						f.lastModified());
			}
		}
		zis.close();
		fis.close();
		} finally {
			closeQuietly(zis);
			closeQuietly(fis);
		}
	}

	public static File getPrimaryDir() {
		return ensureDir(BaseApplication.backupPath);
	}

	public static File getSecondaryDir() {
		return ensureDir(BaseApplication.exportPath);
	}

	/**
	 * mkdir creates only the last path level, so if the parent is missing the returned File still
	 * does not exist; a null path yields null.
	 */
	private static File ensureDir(String path) {
		if (path == null)
			return null;
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdir();
		return dir;
	}

	/**
	 * Returns bare names from the whole tree, so files with the same name in different subfolders
	 * give repeated names.
	 */
	public static List<String> listFileNames(File dir, String ext) {
		List<String> fileNames = new ArrayList<>();
		collectFiles(dir, null, fileNames, ext, null);
		AppLog.logDebug("FileUtil", fileNames.size() + " files found for dir : " + dir.getPath() + " ext : " + ext);
		return fileNames;
	}

	public static List<File> listFiles(File dir, String ext) {
		List<File> files = new ArrayList<>();
		collectFiles(dir, files, null, ext, null);
		AppLog.logDebug("FileUtil", files.size() + " files found for dir : " + dir.getPath() + " ext : " + ext);
		return files;
	}

	/**
	 * Directories always pass the filter so that the walk can descend into them. A null listing,
	 * which listFiles gives when dir is not a readable directory, adds nothing.
	 */
	private static void collectFiles(File dir, List<File> files, List<String> fileNames, final String ext, final String filter) {
		File[] list = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String fileName) {
				File f = new File(dir, fileName);
				if (f.isDirectory())
					return true;
				// Example: with ext ".zip" and filter "bk", "bk1.zip" passes and "x.zip" does not;
				// with an empty filter both pass.
				if (CommonUtil.isEmpty(filter) && fileName.endsWith(ext)) {
					return true;
				} else if (!CommonUtil.isEmpty(filter) && fileName.endsWith(ext) && fileName.startsWith(filter)) {
					return true;
				} else {
					return false;
				}
			}
		});
		if (list != null) {
			for (File f : list) {
				if (f.isFile()) {
					if (files != null)
						files.add(f);
					if (fileNames != null)
						fileNames.add(f.getName());
				} else {
					collectFiles(f, files, fileNames, ext, filter);
				}
			}
		}
	}

}
