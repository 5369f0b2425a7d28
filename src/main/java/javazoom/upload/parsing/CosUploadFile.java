package javazoom.upload.parsing;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javazoom.upload.UploadFile;

/**
 * Uploaded file.
 */
public class CosUploadFile extends UploadFile {
    /**
     * File data.
     */
    private byte[] data = null;

    /**
     * Default constructor.
     */
    public CosUploadFile() {
    }

    /**
     * Constructor with parameters.
     *
     * @param name        The filename.
     * @param contentType The mime type.
     * @param size        The file size.
     * @param data        The file data.
     */
    public CosUploadFile(String name, String contentType, long size, byte[] data) {
        super(name, contentType, size);
        // The array is stored as given, with no copy, so changes by the caller show through
        // getData.
        this.data = data;
    }

    /**
     * File data.
     * (non-Javadoc)
     *
     * @see javazoom.upload.UploadFile#getData()
     */
    public byte[] getData() {
        return data;
    }

    /**
     * (non-Javadoc)
     *
     * @see javazoom.upload.UploadFile#reset()
     */
    public void reset() {
        // Drops only the reference; nothing on disk is held by this class.
        data = null;
    }

    /**
     * Get an <code>InputStream</code> for Reading data.
     *
     * @return Input stream associated with this bean.
     */
    public InputStream getInpuStream() {
        // A new stream is built on each call, so every caller reads from the first byte.
        if (data != null) return new ByteArrayInputStream(data);
        else return null;
    }
}
