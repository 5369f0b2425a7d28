/*
 * Embedded Jetty servlet that drives the upload library end to end. init makes sure the zip
 * archive exists and connects one DefaultDBStore shared by all requests; doPost rejects
 * non-multipart requests, parses the body with the parser named by the request, then takes each
 * named file through the archive, the database and reset in that order. Every error from parsing
 * or storing is written into the response instead of being thrown.
 */
package javazoom.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Example upload servlet, served by embedded Jetty at 127.0.0.1 (port from the first argument, default 8080).
 * Each POST is parsed, listed back, appended to a zip archive and stored in a database.
 * System properties: upload.archive, upload.maxentries, upload.maxsize, upload.dbdriver, upload.dburl.
 */
public class UploadExample extends HttpServlet
{
	private String archive=System.getProperty("upload.archive", "uploads.zip");
	private int maxentries=Integer.getInteger("upload.maxentries", 10);
	/**
	 * All three settings are read once, when the servlet is created; maxsize defaults to the
	 * library's own limit.
	 */
	private int maxsize=Integer.getInteger("upload.maxsize", MultipartFormDataRequest.MAXCONTENTLENGTHALLOWED);
	/**
	 * One store and one connection serve every request, so doPost synchronizes on it around each
	 * use.
	 */
	private DefaultDBStore db=new DefaultDBStore();

	public static void main(String[] args) throws Exception
	{
		Server server = new Server(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new UploadExample()), "/*");
		server.setHandler(context);
		server.start();
		server.join();
	}

	public void init() throws ServletException
	{
		try
		{
			// Archiver refuses a missing archive: start one with the "EmptyFile" entry it drops.
			if (!new File(archive).exists())
				{
					ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive));
					zos.putNextEntry(new ZipEntry("EmptyFile"));
					zos.closeEntry();
					zos.close();
				}
			// The default H2 URL keeps the in-memory database alive with DB_CLOSE_DELAY=-1 and
			// runs upload.sql on connect to create the table.
			db.connect(System.getProperty("upload.dbdriver", "org.h2.Driver"),
					System.getProperty("upload.dburl", "jdbc:h2:mem:uploads;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:upload.sql'"),
					new Properties());
		}
		catch (Exception e)
		{
			// Any failure here, file or database, stops the servlet from starting.
			throw new ServletException(e);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		if (!MultipartFormDataRequest.isMultipartFormData(request))
			{
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				out.println("Not a multipart/form-data request");
				return;
			}
		// The parser can be chosen per request; without the parameter the default parser is used.
		String parser = request.getParameter("parser");
		if (parser == null) parser = MultipartFormDataRequest.DEFAULTPARSER;
		// Only the exact string "true" turns overwrite on.
		boolean overwrite = "true".equals(request.getParameter("overwrite"));
		Vector listeners = new Vector();
		listeners.add(new UploadListener()
		{
			public void fileUploadStarted(File file, int contentLength, String contentType)
			{
				System.out.println("upload started: " + file + ", " + contentType + ", request of " + contentLength + " bytes");
			}

			public void dataRead(int read)
			{
				System.out.println("read " + read + " bytes");
			}
		});
		try
		{
			// Checking first makes an unknown parser name fail with an UploadException message
			// before the body is read.
			MultipartFormDataRequest.isParserAvailable(parser);
			MultipartFormDataRequest mfr = new MultipartFormDataRequest(request, listeners, maxsize, parser, MultipartFormDataRequest.DEFAULTENCODING);
			for (Enumeration names = mfr.getParameterNames(); names.hasMoreElements();)
				{
					String name = (String) names.nextElement();
					out.println("parameter " + name + " = " + Arrays.toString(mfr.getParameterValues(name)));
				}
			Hashtable files = mfr.getFiles();
			for (Enumeration names = files.keys(); names.hasMoreElements();)
				{
					String name = (String) names.nextElement();
					UploadFile file = (UploadFile) files.get(name);
					out.println("file " + name + ": " + file.getFileName() + ", " + file.getContentType() + ", " + file.getFileSize() + " bytes");
					// Inputs left empty have a null file name; they are listed but neither
					// archived nor stored.
					if (file.getFileName() == null) continue;
					try
					{
						// The archive comes first, so if it refuses, for example at the entry
						// limit, the database step is skipped; finally still releases the file's
						// data.
						Archiver.getInstance().append(archive, file, maxentries, overwrite);
						synchronized (db)
						{
							db.store(file, overwrite);
						}
					}
					finally
					{
						file.reset();
					}
				}
			synchronized (db)
			{
				out.println("files in database: " + db.countFiles());
			}
		}
		catch (Exception e)
		{
			// Only the message is reported; no error status is set.
			out.println("error: " + e.getMessage());
		}
	}
}
