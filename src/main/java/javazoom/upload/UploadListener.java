package javazoom.upload;

import java.io.File;

/**
 * Notified by the Struts parser while it writes an uploaded file to disk.
 */
public interface UploadListener
{
	/**
	 * A file part starts.
	 * @param file temporary file the part is written to.
	 * @param contentLength length of the whole request.
	 * @param contentType content type of the part.
	 */
	public void fileUploadStarted(File file, int contentLength, String contentType);

	/**
	 * A chunk of the file part was read.
	 * @param read number of bytes read.
	 */
	public void dataRead(int read);
}
