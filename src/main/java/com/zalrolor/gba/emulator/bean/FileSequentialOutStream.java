/*
 * Adapts a FileOutputStream to 7-Zip-JBinding's ISequentialOutStream so archive items can be
 * extracted straight into a file. I/O failures are rethrown as SevenZipException, which the
 * extraction API expects. Closeable lets callers release the file with the usual close helpers.
 */
package com.zalrolor.gba.emulator.bean;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.SevenZipException;

public class FileSequentialOutStream implements ISequentialOutStream, Closeable {
    private final FileOutputStream fileOutputStream;

    public FileSequentialOutStream(File file) throws SevenZipException {
        try {
            this.fileOutputStream = new FileOutputStream(file);
        } catch (Exception e) {
            // Opening the file is wrapped too, so callers handle a single exception type.
            throw new SevenZipException("Failed to create FileOutputStream", e);
        }
    }

    public FileSequentialOutStream(FileOutputStream fileOutputStream) {
        this.fileOutputStream = fileOutputStream;
    }

    @Override
    public int write(final byte[] data) throws SevenZipException {
        try {
            fileOutputStream.write(data);
        } catch (IOException e) {
            throw new SevenZipException(e);
        }

        // Returning the full length tells the extractor that every byte was taken, because
        // FileOutputStream.write either writes all of them or throws.
        return data.length;
    }

    @Override
    public void close() throws IOException {
        fileOutputStream.close();
    }
}
