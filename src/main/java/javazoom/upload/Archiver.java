/*
 * Adds one uploaded file to a zip archive by rebuilding the archive. The existing archive is
 * renamed to a ".tmp.zip" sibling, its entries are copied into a new archive at the original path,
 * and the upload is written as the last entry before the temporary copy is deleted. getInstance
 * hands out one shared instance, and append is synchronized on it so two appends through it never
 * rebuild an archive at the same time.
 */
package javazoom.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
* <b> Archive Tool </b>
*/
public class Archiver
{
// Buffer Size.
public static int BUFFERSIZE = 4096;
/**
 * Created on the first getInstance call; the private constructor keeps this the only instance.
 */
private static Archiver instance=null;

	private Archiver()
	{
	}

	public static synchronized Archiver getInstance()
	{
		if (instance==null)
			{
				instance = new Archiver();
			}
		return instance;
	}

	public synchronized boolean append(String archive,UploadFile file,int maxentries, boolean overwrite) throws IOException, UploadException
	{
		File store=new File(archive);
		File tmpstore = new File(archive+".tmp.zip");
		// When the rename fails, nothing is written and the else branch throws UPLOADSTORENOTFOUND
		// with the archive's name.
		if (store.renameTo(tmpstore))
			{
				store.delete();
				FileOutputStream fos = new FileOutputStream(archive);
				ZipOutputStream zos = new ZipOutputStream(fos);
				ZipFile zf = new ZipFile(tmpstore);
				Enumeration e = zf.entries();
				ZipEntry ze=null;
				String name=null;
				InputStream in=null;
				int nentries=0;
				boolean added=false;
				while (e.hasMoreElements())
					{
						ze = (ZipEntry)e.nextElement();
						// filter hack entry.
						if (!ze.getName().equals("EmptyFile"))
							{
								// An entry named like the upload sets added; with overwrite it is
								// left out of the copy, otherwise it is copied unchanged, and
								// either way it still counts toward nentries.
								if (ze.getName().equals(file.getFileName()))
									{
										added=true;
										if (!overwrite)
											{
												in = zf.getInputStream(ze);
												// The entry is compressed again, so its old compressed size is dropped.
												ze.setCompressedSize(-1);
												zos.putNextEntry(ze);
												byte[] buf = new byte[Archiver.BUFFERSIZE];
												int len;
												while ((len = in.read(buf)) != -1)
													{
														zos.write(buf, 0, len);
													}
												zos.closeEntry();
												in.close();
											}
									}
								else
									{
										in = zf.getInputStream(ze);
										ze.setCompressedSize(-1);
										zos.putNextEntry(ze);
										byte[] buf = new byte[Archiver.BUFFERSIZE];
										int len;
										while ((len = in.read(buf)) != -1)
											{
												zos.write(buf, 0, len);
											}
										zos.closeEntry();
										in.close();
									}
								nentries++;
							}
					}
				zf.close();
				// For example, with maxentries 3 and three counted entries the upload is refused:
				// the archive is closed holding only the copied entries, and UPLOADLIMITREACHED is
				// thrown.
				if (nentries<maxentries)
					{
						if (!added)
							{
								zos.putNextEntry(new ZipEntry(file.getFileName()));
							}
						else
							{
								if (!overwrite)
									{
										// Keeping the old entry means the upload is stored as, for
										// example, "a.txt.<current millis>", so both copies stay
										// in the archive.
										zos.putNextEntry(new ZipEntry(file.getFileName() + "." + System.currentTimeMillis()));	
									}
								else
									{
										zos.putNextEntry(new ZipEntry(file.getFileName()));									
									}
							}
						in = file.getInpuStream();
						byte[] buf = new byte[Archiver.BUFFERSIZE];
						int len=0;
						while ((len = in.read(buf)) != -1)
							{
								zos.write(buf, 0, len);
							}
						in.close();
						zos.closeEntry();
						zos.flush();
						zos.close();
						tmpstore.delete();
						return true;
					}
				else
					{
						zos.flush();
						zos.close();
						tmpstore.delete();
						throw new UploadException(UploadException.UPLOADLIMITREACHED);
					}
			}
		else
		 	throw new UploadException(UploadException.UPLOADSTORENOTFOUND+":"+store.getName());
	}
}
