package javazoom.upload.parsing;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is a wrapper around the {@link com.oreilly.servlet.multipart.MultipartParser} class.
 */
public class CosMultipartParser {
    /**
     * Parse an HttpServletRequest received from a client.
     *
     * @param req       The HttpServletRequests.
     * @param listeners Upload listeners.
     * @param sizeMax   The maximum request size.
     * @param params    Servlet parameters aware of uploaded data.
     * @param files     Uploaded files.
     * @param encoding  The encoding to use.
     * @throws IOException If error occured.
     */
    public void handleRequest(HttpServletRequest req, Vector listeners, int sizeMax, Hashtable params, Hashtable files, String encoding) throws IOException {
        // The two true flags ask the parser to buffer the request and limit reads to the declared
        // length; requests larger than sizeMax make the constructor throw before any part is read.
        MultipartParser parser = new MultipartParser(req, sizeMax, true, true);
        if (encoding != null) {
            parser.setEncoding(encoding);
        }
        Part part;
        // readNextPart returns null once the closing boundary is reached, so an empty multipart
        // body adds nothing to params or files.
        while ((part = parser.readNextPart()) != null) {
            String name = part.getName();
            if (part.isParam()) {
                // It's a parameter part, add it to the vector of values
                ParamPart paramPart = (ParamPart) part;
                String value = paramPart.getStringValue();
                // Every parameter maps to a Vector of strings, so a repeated field name keeps all
                // of its values in arrival order.
                Vector existingValues = (Vector) params.get(name);
                if (existingValues == null) {
                    existingValues = new Vector();
                    params.put(name, existingValues);
                }
                existingValues.addElement(value);
            } else if (part.isFile()) {
                // It's a file part
                FilePart filePart = (FilePart) part;
                // A file input left empty by the client still sends a part, but with a null
                // filename.
                String fileName = filePart.getFileName();
                if (fileName != null) {
                    // The part actually contained a file
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The whole file is held in memory; size is the number of bytes written, which
                    // matches dataBytes.length.
                    long size = filePart.writeTo(baos);
                    byte[] dataBytes = baos.toByteArray();
                    // A later file part with the same field name replaces the earlier entry.
                    files.put(name, new CosUploadFile(fileName, filePart.getContentType(), size, dataBytes));
                } else {
                    // The field did not contain a file
                    files.put(name, new CosUploadFile(null, null, -1, null));
                }
            }
        }
    }
}
