/*
 * Builds multipart/form-data bodies by hand with a fixed boundary and feeds them through
 * MockHttpServletRequest to MultipartFormDataRequest, comparing the default parser with the Struts
 * parser. field and file build one part each, request adds the closing delimiter, and listeners
 * records what the Struts parser reports. The tests cover parameters and files, temporary files
 * and their removal, the size limit, bad arguments, content-type detection and parser lookup.
 */
package javazoom.upload;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletInputStream;

import javazoom.upload.parsing.CosUploadFile;
import javazoom.upload.parsing.StrutsMultipartIterator;
import javazoom.upload.parsing.StrutsMultipartParser;
import javazoom.upload.parsing.StrutsUploadFile;

import org.apache.struts.upload.MultipartRequestWrapper;
import org.junit.Test;
import org.springframework.mock.web.DelegatingServletInputStream;
import org.springframework.mock.web.MockHttpServletRequest;

public class MultipartFormDataRequestTest
{
	static final String BOUNDARY="XyZzY";
	// Two values of p, one of q, two files and an empty file input.
	static final String FORM=field("p", "1") + field("p", "2") + field("q", "x")
			+ file("f1", "a.txt", "hello") + file("f2", "b.bin", "world!") + file("e", "", "");

	static String field(String name, String value)
	{
		// Each part is delimiter, headers, blank line, value and CRLF; that CRLF belongs before
		// the next delimiter, not to the value.
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
	}

	static String file(String name, String fileName, String content)
	{
		// An empty fileName gives filename="", the form sent for a file input left empty.
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n";
	}

	static MockHttpServletRequest request(String parts)
	{
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
		request.setContentType("multipart/form-data; boundary=" + BOUNDARY);
		// ISO-8859-1 keeps one byte per char so sizes match the strings; the delimiter ending in
		// two dashes closes the body.
		request.setContent((parts + "--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		return request;
	}

	static String text(UploadFile file)
	{
		return new String(file.getData(), StandardCharsets.ISO_8859_1);
	}

	// One listener that adds each started file to started and the bytes read to read[0].
	static Vector listeners(final Vector<File> started, final int[] read)
	{
		Vector listeners = new Vector();
		listeners.add(new UploadListener()
		{
			public void fileUploadStarted(File file, int contentLength, String contentType)
			{
				started.add(file);
			}

			public void dataRead(int n)
			{
				// A one-element array lets the anonymous listener add to a count the test reads
				// afterwards.
				read[0] += n;
			}
		});
		return listeners;
	}

	@Test
	public void defaultParserGivesParametersAndFiles() throws Exception
	{
		MultipartFormDataRequest mfr = new MultipartFormDataRequest(request(FORM));
		// getParameter gives the last of the repeated values, "2", while getParameterValues keeps
		// both in order.
		assertEquals("2", mfr.getParameter("p"));
		assertArrayEquals(new String[] {"1", "2"}, mfr.getParameterValues("p"));
		assertNull(mfr.getParameterValues("none"));
		assertEquals(new HashSet<>(Arrays.asList("p", "q")), new HashSet<>(Collections.list(mfr.getParameterNames())));
		Hashtable files = mfr.getFiles();
		// The default parser keeps the empty input "e" as an entry with a null file name, so there
		// are three files.
		assertEquals(3, files.size());
		CosUploadFile f1 = (CosUploadFile) files.get("f1");
		assertEquals("a.txt", f1.getFileName());
		assertEquals("text/plain", f1.getContentType());
		assertEquals(5, f1.getFileSize());
		assertEquals("hello", text(f1));
		// read returns the first byte as an int, here the code of 'h'.
		assertEquals('h', f1.getInpuStream().read());
		assertEquals("world!", text((UploadFile) files.get("f2")));
		assertNull(((UploadFile) files.get("e")).getFileName());
	}

	@Test
	public void strutsParserWritesTempFilesAndTellsListeners() throws Exception
	{
		Vector<File> started = new Vector<>();
		int[] read = {0};
		MultipartRequestWrapper wrapper = new MultipartRequestWrapper(request(FORM));
		// The parser name works even upper-cased, and the parameters also reach the wrapper, as
		// the next assertions check.
		MultipartFormDataRequest mfr = new MultipartFormDataRequest(wrapper, listeners(started, read), 100000,
				MultipartFormDataRequest.STRUTSPARSER.toUpperCase(), "UTF-8");
		assertEquals("2", mfr.getParameter("p"));
		assertArrayEquals(new String[] {"1", "2"}, wrapper.getParameterValues("p"));
		assertEquals("x", wrapper.getParameter("q"));
		Hashtable files = mfr.getFiles();
		// The Struts parser leaves out the empty input "e", yet all three file parts started a
		// temp file in STRUTSPARSERTEMPDIRECTORY.
		assertEquals(2, files.size());
		assertFalse(files.containsKey("e"));
		assertEquals(3, started.size());
		assertEquals(new File(MultipartFormDataRequest.STRUTSPARSERTEMPDIRECTORY).getAbsolutePath(), started.get(0).getParent());
		// 11 is "hello" (5) plus "world!" (6); the empty part adds no bytes.
		assertEquals(11, read[0]);
		StrutsUploadFile f2 = (StrutsUploadFile) files.get("f2");
		assertEquals("b.bin", f2.getFileName());
		assertEquals(6, f2.getFileSize());
		assertEquals("world!", text(f2));
		// reset deletes each temp file, so none stay in the shared directory.
		f2.reset();
		((UploadFile) files.get("f1")).reset();
	}

	@Test
	public void fourArgumentConstructorUsesTheGivenParser() throws Exception
	{
		// Four arguments with a null listener vector still select the Struts parser, as the cast
		// below shows.
		MultipartFormDataRequest mfr = new MultipartFormDataRequest(request(FORM), null, 100000, MultipartFormDataRequest.STRUTSPARSER);
		StrutsUploadFile f1 = (StrutsUploadFile) mfr.getFiles().get("f1");
		assertEquals("hello", text(f1));
		File tmp = new File(f1.getTmpFilename());
		assertTrue(tmp.exists());
		f1.reset();
		// After reset the temp file is gone and getData gives null.
		assertFalse(tmp.exists());
		assertNull(f1.getData());
		((UploadFile) mfr.getFiles().get("f2")).reset();
	}

	// True while this process holds the file open (Linux).
	static boolean isOpen(File file) throws IOException
	{
		// Each entry is a symbolic link to what that descriptor refers to; the prefix match also
		// covers a deleted file, whose link target gets " (deleted)" added, and without /proc the
		// list is null and the answer is false.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; fds != null && i < fds.length; i++)
			if (Files.isSymbolicLink(fds[i].toPath()) && Files.readSymbolicLink(fds[i].toPath()).toString().startsWith(file.getAbsolutePath()))
				return true;
		return false;
	}

	@Test
	public void strutsTempFilesAreClosedWhenCutOffOrEmpty() throws Exception
	{
		// The client goes away halfway through a file part.
		final byte[] body = (field("p", "1") + file("f1", "a.txt", new String(new char[20000]).replace('\0', 'a')))
				.getBytes(StandardCharsets.ISO_8859_1);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload")
		{
			public ServletInputStream getInputStream()
			{
				return new DelegatingServletInputStream(new InputStream()
				{
					int read = 0;

					public int read() throws IOException
					{
						// Only the single-byte read is defined, so every read the parser makes
						// goes through it and fails at exactly byte 10000.
						if (read == 10000) throw new IOException("disconnected");
						return body[read++];
					}
				});
			}
		};
		request.setContentType("multipart/form-data; boundary=" + BOUNDARY);
		request.setContent(body);
		Vector<File> started = new Vector<>();
		try
		{
			new MultipartFormDataRequest(request, listeners(started, new int[1]), 100000, MultipartFormDataRequest.STRUTSPARSER);
			fail();
		}
		catch (IOException e)
		{
			assertEquals("disconnected", e.getMessage());
		}
		// One temp file was started, and after the failure it is neither held open nor left on
		// disk.
		assertEquals(1, started.size());
		assertFalse(isOpen(started.get(0)));
		assertFalse(started.get(0).exists());
		// A temp file whose recorded size is zero gives no data and stays closed.
		File tmp = File.createTempFile(StrutsMultipartIterator.FILE_PREFIX, null);
		StrutsUploadFile empty = new StrutsUploadFile(tmp.getPath());
		// A freshly created temp file is empty, which is the zero-size case.
		assertNull(empty.getData());
		assertFalse(isOpen(tmp));
		empty.reset();
	}

	@Test
	public void bodyOverMaxSizeFailsWithEitherParser() throws Exception
	{
		try
		{
			// 100 bytes is far below the size of FORM, so both parsers must refuse it; only the
			// Struts message is fixed.
			new MultipartFormDataRequest(request(FORM), null, 100);
			fail();
		}
		catch (IOException e)
		{
		}
		try
		{
			new MultipartFormDataRequest(request(FORM), null, 100, MultipartFormDataRequest.STRUTSPARSER, null);
			fail();
		}
		catch (IOException e)
		{
			assertEquals(StrutsMultipartParser.MAXCONTENTLENGTHEXCEEDED, e.getMessage());
		}
	}

	@Test
	public void badCallsGiveUploadException() throws Exception
	{
		try
		{
			// An unknown parser class name and a null request both have to surface as
			// UploadException.
			new MultipartFormDataRequest(request(FORM), null, 100000, "no.such.Parser");
			fail();
		}
		catch (UploadException e)
		{
		}
		try
		{
			new MultipartFormDataRequest(null);
			fail();
		}
		catch (UploadException e)
		{
			assertEquals(UploadException.INVALIDREQUEST, e.getMessage());
		}
	}

	@Test
	public void isMultipartFormDataReadsHeaderOrContentType()
	{
		MockHttpServletRequest request = new MockHttpServletRequest();
		assertFalse(MultipartFormDataRequest.isMultipartFormData(request));
		// The value is in mixed case, so the check is expected to ignore case.
		request.addHeader("Content-Type", "Multipart/Form-Data; boundary=x");
		request.setContentType(null);
		assertTrue(MultipartFormDataRequest.isMultipartFormData(request));
		request.removeHeader("Content-Type");
		request.setContentType("multipart/form-data");
		assertTrue(MultipartFormDataRequest.isMultipartFormData(request));
		request.removeHeader("Content-Type");
		assertTrue(MultipartFormDataRequest.isMultipartFormData(request));
		// A non-multipart content type must give false.
		request.setContentType("application/x-www-form-urlencoded");
		assertFalse(MultipartFormDataRequest.isMultipartFormData(request));
	}

	@Test
	public void isParserAvailableLoadsTheClass() throws Exception
	{
		MultipartFormDataRequest.isParserAvailable(MultipartFormDataRequest.COSPARSER);
		MultipartFormDataRequest.isParserAvailable(MultipartFormDataRequest.STRUTSPARSER);
		try
		{
			MultipartFormDataRequest.isParserAvailable("no.such.Parser");
			fail();
		}
		catch (UploadException e)
		{
			// The message is only checked for its start, "Parser missing".
			assertTrue(e.getMessage().startsWith("Parser missing"));
		}
	}
}
