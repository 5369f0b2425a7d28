/*
 * Reads a multipart request one element at a time and writes each file part to a temporary file,
 * telling every registered UploadListener when a file starts and how many bytes each read
 * delivered. getNextElement picks a file or text element from the inherited input stream and then
 * moves that stream to the next boundary. createFileMultipartElement relies on createLocalFile,
 * which streams the part's bytes to disk. The listener vector is set once in the constructor and
 * read on every file part.
 */
package javazoom.upload.parsing;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import javazoom.upload.UploadListener;

import org.apache.struts.upload.MultipartElement;
import org.apache.struts.upload.MultipartIterator;

/**
 * Multipart iterator that notifies upload listeners while writing file parts to disk.
 */
public class StrutsMultipartIterator extends MultipartIterator {
    /**
     * Prefix handed to File.createTempFile for every part; it is public and not final, so changing
     * it affects all later uploads.
     */
    public static String FILE_PREFIX = "strts";
    private Vector listeners = null;


    public StrutsMultipartIterator(HttpServletRequest request,
                                   int diskBufferSize, long sizeMax, String tempDir, Vector listen) throws IOException {
        super(request, diskBufferSize, sizeMax, tempDir);
        listeners = listen;
    }

    public MultipartElement getNextElement() throws IOException {
        MultipartElement element = null;
        // Returns null once the size limit is exceeded or the final boundary is seen, which ends
        // the loop in StrutsMultipartParser.handleRequest.
        if (!isMaxLengthExceeded() && !super.inputStream.isFinalBoundaryEncountered()) {
            if (super.inputStream.isElementFile()) {
                element = createFileMultipartElement();
            } else {
                element = createTextMultipartElement(getElementEncoding());
            }
            // The reset must follow element creation, because building the element is what
            // consumes that part's data up to its boundary.
            super.inputStream.resetForNextBoundary();
        }
        return element;
    }

    protected MultipartElement createFileMultipartElement() throws IOException {
        File f = createLocalFile();
        return new MultipartElement(super.inputStream.getElementName(),
                super.inputStream.getElementFileName(), super.inputStream.getElementContentType(), f);
    }

    //Overrride protected File createLocalFile()
    protected File createLocalFile() throws IOException {
        File f = File.createTempFile(FILE_PREFIX, null, new File(super.tempDir));

        // Listener do
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                UploadListener ul = (UploadListener) listeners.elementAt(i);
                // Every file in the request is reported with the same inherited contentLength, not
                // with a per-part size.
                ul.fileUploadStarted(f, super.contentLength, super.inputStream
                        .getElementContentType());
            }
        }

        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f),
                super.diskBufferSize);
        byte[] buf = new byte[super.diskBufferSize];
        int readBytes = 0;

        try {
            // Each read returns at most diskBufferSize bytes of the current part; the loop ends
            // when no more bytes come before the boundary.
            while ((readBytes = super.inputStream.read(buf, 0, super.diskBufferSize)) > 0) {
                out.write(buf, 0, readBytes);
                // Listener read
                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        UploadListener ul = (UploadListener) listeners.elementAt(i);
                        // Listeners get one call per chunk, so summing the calls gives the part's
                        // size; a 10000-byte file with a 4096 buffer gives 4096, 4096 and 1808.
                        ul.dataRead(readBytes);
                    }
                }
            }

            out.flush();
        } catch (IOException e) {
            // A read or write error closes the file and removes the partial part before passing on.
            try {
                out.close();
            } catch (IOException ignored) {
            }
            f.delete();
            throw e;
        }
        out.close();
        // A part with no bytes leaves its temp file deleted while f is still returned, so
        // StrutsMultipartParser.addFile's exists() check drops it.
        if (f.length() == 0) {
            f.delete();
        }
        return f;
    }
}
