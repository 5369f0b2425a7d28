/*
 * Checks Archiver.append against real zip files in a JUnit temporary folder: archive writes a zip
 * whose entries each hold "old " plus their name, upload wraps text in a CosUploadFile, and
 * entries reads a zip back as "name=content" strings in entry order so a test can compare a whole
 * listing at once. The tests cover dropping the "EmptyFile" entry, keeping or replacing a
 * same-name upload, the entry limit and a missing archive.
 */
package javazoom.upload;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javazoom.upload.parsing.CosUploadFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.util.StreamUtils;

public class ArchiverTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	String archive(String... names) throws Exception
	{
		// Every call uses the same name, and TemporaryFolder.newFile fails if the file already
		// exists, so each test calls archive at most once.
		File zip = folder.newFile("store.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : names)
			{
				zos.putNextEntry(new ZipEntry(name));
				zos.write(("old " + name).getBytes(StandardCharsets.ISO_8859_1));
				zos.closeEntry();
			}
		zos.close();
		return zip.getPath();
	}

	static UploadFile upload(String name, String content)
	{
		// ISO-8859-1 turns each char into one byte, so data.length equals the character count,
		// e.g. 3 for "new".
		byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
		return new CosUploadFile(name, "text/plain", data.length, data);
	}

	static List<String> entries(String archive) throws Exception
	{
		List<String> names = new ArrayList<>();
		try (ZipFile zf = new ZipFile(archive))
			{
				for (ZipEntry ze : Collections.list(zf.entries()))
					names.add(ze.getName() + "=" + StreamUtils.copyToString(zf.getInputStream(ze), StandardCharsets.ISO_8859_1));
			}
		return names;
	}

	@Test
	public void appendAddsUploadAndDropsEmptyFile() throws Exception
	{
		String zip = archive("EmptyFile", "b.txt");
		assertTrue(Archiver.getInstance().append(zip, upload("a.txt", "new"), 10, false));
		// The expected order has the surviving old entries first and the new upload last, with
		// EmptyFile gone; the next assertion expects no leftover file named the archive plus
		// ".tmp.zip".
		assertEquals(Arrays.asList("b.txt=old b.txt", "a.txt=new"), entries(zip));
		assertFalse(new File(zip + ".tmp.zip").exists());
	}

	@Test
	public void sameNameKeptBesideOrReplacedWithOverwrite() throws Exception
	{
		String zip = archive("a.txt");
		Archiver.getInstance().append(zip, upload("a.txt", "new"), 10, false);
		List<String> names = entries(zip);
		assertEquals(2, names.size());
		assertEquals("a.txt=old a.txt", names.get(0));
		// Without overwrite, a clashing upload is kept under its name plus a dot and digits,
		// matched by pattern because the digits are not fixed.
		assertTrue(names.get(1).matches("a\\.txt\\.\\d+=new"));
		Archiver.getInstance().append(zip, upload("b.txt", "b"), 10, false);
		Archiver.getInstance().append(zip, upload("a.txt", "newer"), 10, true);
		// With overwrite, the old a.txt goes and the new one is appended last, while the renamed
		// copy and b.txt keep their places.
		assertEquals(Arrays.asList(names.get(1), "b.txt=b", "a.txt=newer"), entries(zip));
	}

	@Test
	public void limitReachedKeepsOldEntries() throws Exception
	{
		String zip = archive("EmptyFile", "a.txt", "b.txt");
		try
		{
			// With a limit of 2 and a.txt and b.txt already archived, c.txt must be refused; the
			// listing below still expects EmptyFile to be dropped.
			Archiver.getInstance().append(zip, upload("c.txt", "new"), 2, false);
			fail();
		}
		catch (UploadException e)
		{
			assertEquals(UploadException.UPLOADLIMITREACHED, e.getMessage());
		}
		assertEquals(Arrays.asList("a.txt=old a.txt", "b.txt=old b.txt"), entries(zip));
	}

	@Test
	public void missingArchiveIsRefused() throws Exception
	{
		try
		{
			Archiver.getInstance().append(new File(folder.getRoot(), "none.zip").getPath(), upload("a.txt", "new"), 10, false);
			fail();
		}
		catch (UploadException e)
		{
			// The expected message adds a colon and only the file name, not the full path that was
			// passed.
			assertEquals(UploadException.UPLOADSTORENOTFOUND + ":none.zip", e.getMessage());
		}
	}
}
