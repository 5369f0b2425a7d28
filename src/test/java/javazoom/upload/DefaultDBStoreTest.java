/*
 * Runs DefaultDBStore against an in-memory H2 database whose table is created by the upload.sql
 * script at connect time, and reads rows back directly through the store's own connection. Each
 * test builds a fresh store before and closes its connection after; the tests cover plain inserts,
 * two stores sharing one connection, the three overwrite cases and the mode that binds content as
 * bytes.
 */
package javazoom.upload;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DefaultDBStoreTest
{
	DefaultDBStore store;

	@Before
	public void connect() throws Exception
	{
		store = new DefaultDBStore();
		// A store that has not connected yet is expected to report -1 rather than 0.
		assertEquals(-1, store.countFiles());
		store.connect("org.h2.Driver", "jdbc:h2:mem:uploadtest;INIT=RUNSCRIPT FROM 'classpath:upload.sql'", new Properties());
	}

	@After
	public void close() throws Exception
	{
		// The URL has no DB_CLOSE_DELAY, so closing the only connection discards the in-memory
		// database and the next test starts with an empty table.
		store.getConnection().close();
	}

	// Each row of the file name, as "id=content".
	List<String> rows(String fileName) throws Exception
	{
		// Table and column names are UploadBean's defaults; content is decoded as ISO-8859-1 to
		// match how ArchiverTest.upload encoded it.
		PreparedStatement ps = store.getConnection().prepareStatement("SELECT uploadid, binaryfile FROM uploads WHERE filename=?");
		ps.setString(1, fileName);
		ResultSet rs = ps.executeQuery();
		List<String> rows = new ArrayList<>();
		while (rs.next())
			rows.add(rs.getInt(1) + "=" + new String(rs.getBytes(2), StandardCharsets.ISO_8859_1));
		ps.close();
		return rows;
	}

	@Test
	public void storeInsertsAndCountsThroughEitherConnection() throws Exception
	{
		store.store(ArchiverTest.upload("a.txt", "one"), false);
		store.store(ArchiverTest.upload("a.txt", "two"), false);
		assertEquals(2, rows("a.txt").size());
		assertEquals(store.getLastId() + "=two", rows("a.txt").get(1));
		DefaultDBStore other = new DefaultDBStore();
		// A Connection as first argument, with null URL and properties, makes the second store
		// reuse the first one's connection, so both count and reset the same table.
		other.connect(store.getConnection(), null, null);
		assertEquals(2, other.countFiles());
		other.reset();
		assertEquals(0, store.countFiles());
	}

	@Test
	public void overwriteUpdatesCollapsesOrInserts() throws Exception
	{
		store.store(ArchiverTest.upload("a.txt", "one"), false);
		int id = store.getLastId();
		// One existing row is updated in place and keeps its id; two rows, from the next two
		// calls, collapse into one row with the newest id; no row, as for b.txt, gives a plain
		// insert.
		store.store(ArchiverTest.upload("a.txt", "two"), true);
		assertEquals(Arrays.asList(id + "=two"), rows("a.txt"));
		store.store(ArchiverTest.upload("a.txt", "three"), false);
		store.store(ArchiverTest.upload("a.txt", "four"), true);
		assertEquals(Arrays.asList(store.getLastId() + "=four"), rows("a.txt"));
		store.store(ArchiverTest.upload("b.txt", "five"), true);
		assertEquals(Arrays.asList(store.getLastId() + "=five"), rows("b.txt"));
		assertEquals(2, store.countFiles());
	}

	@Test
	public void insertAsBytesStoresTheContent() throws Exception
	{
		// The flag is static, so finally restores it and later tests stay on the streamed path.
		UploadBean.INSERTASBYTES = true;
		try
		{
			store.store(ArchiverTest.upload("a.txt", "one"), false);
			store.store(ArchiverTest.upload("a.txt", "two"), true);
			assertEquals(Arrays.asList(store.getLastId() + "=two"), rows("a.txt"));
		}
		finally
		{
			UploadBean.INSERTASBYTES = false;
		}
	}
}
