/*
 * Stand-in for ExoPlayer 2 (not served here), with only the members the app calls. A player is a
 * renderer, so this is a plain stand-in: it plays nothing.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * open() really opens the file and fails as the real one does when it can't.
 */
public class FileDataSource implements DataSource {

    public static class FileDataSourceException extends IOException {

        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private RandomAccessFile file;

    public long open(DataSpec dataSpec) throws FileDataSourceException {
        try {
            file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            return file.length();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    public void close() throws FileDataSourceException {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        } finally {
            file = null;
        }
    }
}
