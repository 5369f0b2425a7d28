package javazoom.upload;

import java.io.InputStream;

/**
 * Uploaded file: name, content type and size, with the data left to the parser's subclass.
 */
public abstract class UploadFile
{
	private String fileName=null;
	private String contentType=null;
	private long fileSize=0;

	public UploadFile()
	{
	}

	public UploadFile(String fileName, String contentType, long fileSize)
	{
		this.fileName=fileName;
		this.contentType=contentType;
		this.fileSize=fileSize;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName=fileName;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType=contentType;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public void setFileSize(long fileSize)
	{
		this.fileSize=fileSize;
	}

	/**
	 * Get data content for this file.
	 * @return Data content.
	 */
	public abstract byte[] getData();

	/**
	 * Release the data held for this file.
	 */
	public abstract void reset();

	/**
	 * Returns an InputStream where it's possible to read this file.
	 * @return InputStream for reading data.
	 */
	public abstract InputStream getInpuStream();
}
