package ru.tellevan.android.system;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Класс для проведения операций по упаковке и распаковке данных
 */
public class DataSaver {

    private static final String MTTPHONE_DB = ".mttphonerc.sqlite";
    private static final String MTTPHONE_CONFIG = ".mttphonerc";
    private static final String MTTPHONE_PREF = "ru.tellevan.android.mttphone_preferences.xml";

    private static final int BUFFER = 2048;

    /**
     * Packs the config file, the database and the preferences XML into one zip archive at fp. Any
     * exception is rethrown as an IOException, so the caller sees the failure.
     */
    public static void storeAll(Context context, String fp) throws IOException {
        try {
            FileOutputStream dest = new FileOutputStream(fp);
            CheckedOutputStream checksum = new CheckedOutputStream(dest,
                    new Adler32());
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    checksum));

            String dir = context.getFilesDir().getAbsolutePath();
            // Each entry is named by the bare file name; restoreAll matches these names to choose
            // the target directory.
            copyFileFromTo(dir, MTTPHONE_CONFIG, out);
            copyFileFromTo(dir, MTTPHONE_DB, out);

            copyFileFromTo(new File(context.getApplicationInfo().dataDir, "shared_prefs").getPath(), MTTPHONE_PREF, out);

            // Closing finishes the last entry and writes the zip central directory; without it the
            // archive cannot be read back.
            out.close();

        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void copyFileFromTo(String filepath, String filename,
                                       ZipOutputStream out) throws IOException {

        // A missing source file throws here, and the files after it are not stored.
        FileInputStream myInput = new FileInputStream(filepath + File.separator + filename);
        BufferedInputStream origin = new BufferedInputStream(myInput, BUFFER);
        ZipEntry entry = new ZipEntry(filename);
        out.putNextEntry(entry);
        int count;
        byte data[] = new byte[BUFFER];
        while ((count = origin.read(data, 0, BUFFER)) != -1) {
            out.write(data, 0, count);
        }
        origin.close();
    }

    /**
     * Unpacks the archive at fp, overwriting the known files in place. Any exception is rethrown
     * as an IOException.
     */
    public static void restoreAll(Context context, String fp) throws IOException {
        try {
            FileInputStream fis = new FileInputStream(fp);
            CheckedInputStream checksum = new CheckedInputStream(fis,
                    new Adler32());
            ZipInputStream zis = new ZipInputStream(
                    new BufferedInputStream(checksum));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                int count;
                byte data[] = new byte[BUFFER];
                String fname = entry.getName();
                // write the files to the disk
                String ofpath = "";
                // The name is matched ignoring case, but the file is written under the name as
                // stored in the entry.
                if (fname.equalsIgnoreCase(MTTPHONE_CONFIG)
                        || fname.equalsIgnoreCase(MTTPHONE_DB)) {
                    ofpath = context.getFilesDir().getAbsolutePath();
                } else if (fname.equalsIgnoreCase(MTTPHONE_PREF)) {
                    ofpath = new File(context.getApplicationInfo().dataDir, "shared_prefs").getPath();
                }
                // unknown entries are skipped so they cannot be written outside the app directories
                if (ofpath.length() == 0) {
                    continue;
                }
                FileOutputStream fos = new FileOutputStream(ofpath
                        + File.separator + fname);
                BufferedOutputStream dest = new BufferedOutputStream(fos,
                        BUFFER);
                // read returns -1 at the end of the current entry, not the whole archive, so each
                // file gets only its own bytes.
                while ((count = zis.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
            }
            zis.close();
            // The running process re-reads the restored preferences instead of writing its cached copy back.
            context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }


}
