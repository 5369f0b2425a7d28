package javazoom.upload.parsing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javazoom.upload.UploadFile;

/**
 * Class used to store uploaded file information (size, mime type,...) and data.
 */
public class StrutsUploadFile extends UploadFile {
	/**
	 * Temporary filename.
	 */
	private String tmpFilename = null;
	
	/**
	 * Default constructor.
	 */
	public StrutsUploadFile()
	{	
	}
	
	/**
	 * Default constructor with filename parameter.
	 * @param tmpFilename File to load.
	 */
	public StrutsUploadFile(String tmpFilename)
	{
		this.tmpFilename = tmpFilename;
	}

	/**
	 * Get data content for this file.
	 * @return Data content.
	 */
	public byte[] getData()
	{
		InputStream is = getInpuStream();
		if (is != null)
		{
			// The buffer size comes from the stored file size, not from the file on disk.
			int size = (int) getFileSize();
			if (size > 0)
			{
				byte[] datas = new byte[size];
				try 
				{
					// A single read call is relied on to fill the whole buffer; any IOException is
					// ignored, and the array is still returned.
					is.read(datas);
					is.close();
				} 
				catch (IOException e) 
				{
				}
				return datas;
			}
			else
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
				return null;
			}
		}
		// Null comes back when there is no temp file and also when the size is zero.
		return null;
	}
	
	/**
	 * Delete tmp uploaded file if it exists.
	 */
	public void reset()
	{
		File tmpfile = null;
		if (tmpFilename != null) 
		{
			tmpfile = new File(tmpFilename);
			// Deleting the temp file makes getInpuStream and getData return null from then on.
			if (tmpfile.exists()) tmpfile.delete();
		}
	}
	
	/**
	 * Returns an InputStream where it's possible to read this file.
	 * @return InputStream for reading data.
	 */
	public InputStream getInpuStream()
	{
		if (tmpFilename == null) return null;
		File tmpfile = new File(tmpFilename);
		// Checked first so a file already deleted gives null; an open failure gives null as well.
		if (tmpfile.exists())	
		{
			try {
				return new BufferedInputStream(new FileInputStream(tmpFilename));
			} catch (FileNotFoundException e) 
			{
				return null;
			}
		}
		return null;
	}
		
	/**
	 * Get tmp filename.
	 * @return Uploaded file name in temp directory.
	 */
	public String getTmpFilename()
	{
		return this.tmpFilename;
	}
}
