package com.cydelor.common.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    public interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * Errors are logged and rethrown as IOException. Entry names are resolved inside unzipPath,
     * with or without a trailing separator: "out/" or "out" plus "a.txt" gives "out/a.txt".
     */
    public static void unzip(Context context, String zipPath, String unzipPath, ProgressListener listener) throws IOException {
        try {
            File unzipFile = new File(unzipPath);
            if (!unzipFile.isDirectory()) {
                unzipFile.mkdirs();
            }
            String basePath = unzipFile.getCanonicalPath();

            // read zip file
            FileInputStream fis = new FileInputStream(zipPath);
            ZipInputStream inZip = new ZipInputStream(fis);
            ZipEntry zipEntry;

            // The size is read once from the archive stream before any entry is read. The count in
            // entryBytesRead restarts at zero for each entry.
            int size = fis.available();

            try {
                while ((zipEntry = inZip.getNextEntry()) != null) {
                    String szName = zipEntry.getName();
                    String path = new File(unzipPath, szName).getPath();

                    // Names such as "../x" that resolve outside the base directory are skipped.
                    if (!isWithin(basePath, new File(path))) {
                        Log.w("ZipUtil", "Skipping entry outside target directory: " + szName);
                        continue;
                    }

                    if (zipEntry.isDirectory()) {
                        unzipFile = new File(path);
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }

                        continue;
                    }

                    // An entry may come without a directory entry for its folder.
                    new File(path).getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(path, false);
                    try {
                        byte[] b = new byte[4096];
                        long entryBytesRead = 0;
                        int k = 0;
                        while ((k = inZip.read(b)) != -1) {
                            entryBytesRead += k;
                            if (size > 0) {
                                listener.onProgress((int) ((100 * entryBytesRead) / size));
                            }

                            out.write(b, 0, k);
                        }

                        inZip.closeEntry();
                    } finally {
                        out.close();
                    }
                }
            } finally {
                inZip.close();
            }
        } catch (Exception e) {
            Log.e("ZipUtil", "Unzip exception", e);
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    private static boolean isWithin(String basePath, File target) throws IOException {
        String targetPath = target.getCanonicalPath();
        // Appending the separator stops "/data/app2" from passing as inside "/data/app".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
}
