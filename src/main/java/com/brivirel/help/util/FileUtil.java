/*
 * Static helpers for local files: whole-file text reads and writes in the platform default
 * charset, byte-stream copies from files or app assets, rename-based moves, and recursive
 * deletion. Each stream is closed in a finally block, so an I/O exception still releases the
 * handles that were opened. The two delete methods work together: deleteFolderContent keeps the
 * folder and hands each subfolder to deleteFolder, which recurses until everything under it is
 * gone.
 */
package com.brivirel.help.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Overwrites any existing file. The text is encoded with the platform default charset, and the
     * stream is closed even if write throws.
     */
    public static void saveFileContent(String filename, String content) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename, false));
        try {
            bos.write(content.getBytes());
        } finally {
            bos.close();
        }

    }

    /**
     * True only for a regular file; a directory with that name gives false, and isDirExist is the
     * reverse.
     */
    public static boolean isFileExist(String filename) {
        File fl = new File(filename);
        return fl.isFile();
    }

    public static boolean isDirExist(String dir) {
        File fl = new File(dir);
        return fl.isDirectory();
    }

    /**
     * Despite the parameter name, this opens a local file path. Bytes are read in 8096-byte chunks
     * until read returns -1 and are then decoded with the platform default charset.
     */
    public static String loadTextFileContent(String urlToFile) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(urlToFile));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            final int BUF_SIZE = 8096;
            byte buf[] = new byte[BUF_SIZE];
            for (;;) {
                int readBytes = bis.read(buf);
                if (readBytes == -1) {
                    break;
                }
                bos.write(buf, 0, readBytes);
            }
        } finally {
            bos.close();
            bis.close();
        }
        return bos.toString();
    }

    /**
     * Streams bytes in 1024-byte blocks and truncates any existing destination; each stream is
     * closed in finally only if it was opened.
     */
    public static void copyFile(String from, String to) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

        } finally {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }
        }
    }

    public static void moveFile(String from, String to) {
        File fl = new File(from);
        fl.renameTo(new File(to));
    }

    /**
     * Copies only the direct entries listed under folderName. destinationFolder must already
     * exist, because FileOutputStream does not create directories.
     */
    public static void copyFolderFromAssets(Context context, String folderName, String destinationFolder) throws IOException {
        AssetManager asMgr = context.getAssets();

        String[] files = asMgr.list(folderName);

        for(String filename : files){
            String assetFilename = folderName + "/" + filename;
            String destFilename = destinationFolder + "/" + filename;
            copyFileFromAssets(asMgr, assetFilename, destFilename);
        }
    }

    public static void copyFileFromAssets(AssetManager asMgr, String from , String destination) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = asMgr.open(from);
            output = new FileOutputStream(destination);

            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Empties a folder but keeps the folder itself; a missing path or a plain file is left alone.
     * Subfolders go through deleteFolder, and the results of individual deletes are not checked.
     */
    public static void deleteFolderContent(File file) {
        if (file.exists() == false) {
            return;
        }

        if (file.isDirectory() == false) {
            return;
        }

        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteFolder(files[i]);
                }
                else
                    files[i].delete();
            }
        }
    }

    /**
     * Returns true when the path is already absent; otherwise it returns the result of deleting
     * the path itself, which is false if any child could not be removed. For a plain file,
     * listFiles returns null, so only that file is deleted.
     */
    public static boolean deleteFolder(File file) {
        if (file.exists() == false) {
            return true;
        }

        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteFolder(files[i]);
                }
                else
                    files[i].delete();
            }
        }

        return file.delete();
    }

}
