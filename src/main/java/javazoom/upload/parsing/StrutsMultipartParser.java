/*
 * Runs StrutsMultipartIterator over a request and sorts each element into text parameters or file
 * parts. Text values build up per name as growing String arrays, and are also set on the request
 * when it is a Struts MultipartRequestWrapper. Files become StrutsUploadFile objects pointing at
 * their temp file and go straight into the caller's files table. After the loop each parameter
 * array is copied into a Vector in the caller's params table. handleRequest replaces all fields at
 * its start, so one instance holds the state of one request at a time.
 */
package javazoom.upload.parsing;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import javazoom.upload.UploadFile;

import org.apache.struts.upload.MultipartElement;
import org.apache.struts.upload.MultipartRequestWrapper;

public class StrutsMultipartParser {

    /**
     * Message of the IOException thrown after parsing when the size limit was exceeded.
     */
    public static String MAXCONTENTLENGTHEXCEEDED = "Max Content-Length exceeded";
    /**
     * Used by the iterator both as the disk write buffer and as the read chunk size.
     */
    public static int DEFAULTBUFFERSIZE = 4096;
    private Hashtable fileTable;
    private Hashtable paramTable;
    private Hashtable elementTable;
    private Vector listeners = null;

    /**
     * This method writes all uploaded files to disk and populates <code>request</code> and <code>fileTable</code> objects.
     *
     * @param request    Servlet request.
     * @param listeners  Upload listeners.
     * @param sizeMax    Maximum request size.
     * @param params     Nested servlet parameters.
     * @param files      Uploaded files.
     * @param tmpDirName Temp directory.
     * @param encoding   Encoding (not used).
     * @throws IOException On error.
     */
    public void handleRequest(HttpServletRequest request, Vector listeners, int sizeMax, Hashtable params, Hashtable files, String tmpDirName, String encoding) throws IOException {
        this.listeners = listeners;
        // encoding is not passed on; temp files go to tmpDirName, the Struts iterator's tempDir.
        StrutsMultipartIterator iterator = new StrutsMultipartIterator(request, DEFAULTBUFFERSIZE, sizeMax, tmpDirName, listeners);
        this.paramTable = new Hashtable();
        // Aliases the caller's table, so addFile writes into it directly.
        this.fileTable = files;
        this.elementTable = new Hashtable();
        MultipartElement element = null;
        while ((element = iterator.getNextElement()) != null) {
            if (!element.isFile()) {
                addParameter(request, element);
            } else {
                addFile(element);
            }
        }
        // Update upload's parameters
        Enumeration names = paramTable.keys();
        // Only names seen in this request are written, and put replaces any existing Vector under
        // the same name rather than merging into it.
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String[] values = (String[]) paramTable.get(name);
            if (values != null) {
                Vector valuesVector = new Vector();
                for (int i = 0; i < values.length; i++) {
                    valuesVector.addElement(values[i]);
                }
                params.put(name, valuesVector);
            }
        }
        // Checked after the tables are filled, so parts parsed before the limit stay in params and
        // files, and their temp files stay on disk, when this throws.
        if (iterator.isMaxLengthExceeded()) throw new IOException(MAXCONTENTLENGTHEXCEEDED);
    }

    private void addParameter(HttpServletRequest request, MultipartElement element) {
        // Only a Struts wrapper gets the value set on the request itself; other requests see it
        // only through params.
        if (request instanceof MultipartRequestWrapper) {
            MultipartRequestWrapper wrapper = (MultipartRequestWrapper) request;
            wrapper.setParameter(element.getName(), element.getValue());
        }
        String[] oldelem = (String[]) paramTable.get(element.getName());
        String[] newelem;
        // A repeated name copies the array into one a slot longer, keeping order; a second "tag"
        // value turns ["a"] into ["a","b"].
        if (oldelem != null) {
            newelem = new String[oldelem.length + 1];
            System.arraycopy(oldelem, 0, newelem, 0, oldelem.length);
            newelem[oldelem.length] = element.getValue();
        } else {
            newelem = new String[1];
            newelem[0] = element.getValue();
        }
        paramTable.put(element.getName(), newelem);
        elementTable.put(element.getName(), newelem);
    }

    private void addFile(MultipartElement element) {
        File f = element.getFile();
        // Empty parts were deleted by createLocalFile, so they never reach the files table.
        if (f.exists()) {
            UploadFile myfile = new StrutsUploadFile(f.getAbsolutePath());
            myfile.setContentType(element.getContentType());
            myfile.setFileName(element.getFileName());
            // The cast to int wraps for files longer than Integer.MAX_VALUE bytes.
            myfile.setFileSize((int) f.length());
            // A later file part with the same field name replaces the earlier entry.
            fileTable.put(element.getName(), myfile);
            elementTable.put(element.getName(), myfile);
        }
    }
}
