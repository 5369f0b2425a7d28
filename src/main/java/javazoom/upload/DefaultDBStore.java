/*
 * Stores uploaded files as rows of the UploadBean upload table over JDBC, through a connection
 * held by the DBStore parent. connect sets that connection, either directly or by loading a driver
 * class and opening one from a URL and properties, and the other methods use it afterwards. store
 * picks insert, update or delete-then-insert by counting rows that carry the upload's file name.
 * File content is bound either as a byte array or as a stream, depending on
 * UploadBean.INSERTASBYTES.
 */
package javazoom.upload;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Default DBStore implementation (JDBC Version).
 * You can extend DBStore and change appropriated methods (store() ) to manage your DB connection.
 */
public class DefaultDBStore extends DBStore
{
	
	/**
	 * Stays -1 until insertFile runs; after that it holds the id written for the last inserted
	 * row.
	 */
	private int lastId=-1;

	public Connection getConnection()
	{
		return super.getConnection();
	}

	public int getLastId()
	{
		return lastId;
	}

	
	public void connect(Object connection, Object dburl, Object dbproperties) throws Exception
	{
		// A first argument that is not a Connection is cast to a driver class name, so dburl and
		// dbproperties must then be a String and a Properties or a ClassCastException follows.
		if (connection instanceof Connection)
			{
				super.setConnection((Connection) connection);
			}
		else
			{
				String driver = (String) connection;
				String url = (String) dburl;
				Properties p = (Properties) dbproperties;
				// Loading the driver class lets DriverManager find a driver for the URL.
				Class.forName(driver);
				super.setConnection(DriverManager.getConnection(url, p));
			}
	}

	/**
	* Get number of uploaded files.
	* @return number of uploaded files.
	*/
	public int countFiles()  throws Exception
	{
		// -1 tells callers there is no connection; otherwise the result is 0 or the row count.
		int nbentries=-1;
			if (getConnection()!=null)
		{			
			nbentries=0;
			String sqlc = "SELECT COUNT(*) FROM " + UploadBean.SQLUPLOADTABLE;
			Statement stmtc=getConnection().createStatement();
			ResultSet rsc = stmtc.executeQuery(sqlc);
			while (rsc.next())
				{
					nbentries=rsc.getInt(1);
				}
			rsc.close();
			stmtc.close();
		}
		return nbentries;
	}

	/**
	 * Store FormFile to database.
	 * @param uploadedFile FormData File.
	 * @param overwrite If true and uploaded file already exist then this file in database is overwritten (update)
	 * otherwise a new row is inserted.
	 * @throws Exception any exception.
	 */
	public void store(UploadFile uploadedFile, boolean overwrite) throws Exception
	{
		// Without overwrite, a new row is added even when rows with the same file name already
		// exist.
		if (!overwrite)
			insertFile(uploadedFile);
		else
			{
				String sqlc = "SELECT COUNT(*) FROM " + UploadBean.SQLUPLOADTABLE + " WHERE " + UploadBean.SQLUPLOADFILENAME + "=?";
				PreparedStatement stmtc=getConnection().prepareStatement(sqlc);
				int nbentries=0;
				try
					{
						stmtc.setString(1, uploadedFile.getFileName());
						ResultSet rsc = stmtc.executeQuery();
						while (rsc.next())
							{
								nbentries=rsc.getInt(1);
							}
						rsc.close();
					}
				finally
					{
						// Closing the statement also closes its result set when the query fails.
						stmtc.close();
					}
				// For example, two rows named "a.txt" are both deleted and one new row is
				// inserted; exactly one row is updated in place and keeps its id; no row leads to
				// an insert.
				if (nbentries>0) // update/replace file
					{
						if (nbentries>1)
							{
								deleteFile(uploadedFile);
								insertFile(uploadedFile);
							}
						else 
							if (nbentries==1)
								{
									updateFile(uploadedFile);
								}
					}
				else
					insertFile(uploadedFile);
			}
	}

	private void insertFile(UploadFile uploadedFile) throws Exception
	{
		String sql = "INSERT INTO " + UploadBean.SQLUPLOADTABLE + " (" + UploadBean.SQLUPLOADID + "," + UploadBean.SQLUPLOADFILENAME + "," + UploadBean.SQLUPLOADFILE + ") VALUES (?,?,?)";	
		PreparedStatement stmt=getConnection().prepareStatement(sql);
		// The id is the current time in milliseconds cast to int, which keeps only its low 32
		// bits.
		lastId = (int) System.currentTimeMillis();
		stmt.setInt(1,lastId);
		stmt.setString(2, uploadedFile.getFileName());
		if (UploadBean.INSERTASBYTES)
			{
				stmt.setBytes(3, uploadedFile.getData());
				try
					{
						stmt.executeUpdate();
					}
				finally
					{
						stmt.close();
					}
				// The byte path reads the content through getData, so the upload's stream is
				// closed separately afterwards.
				uploadedFile.getInpuStream().close();
			}
		else
			{
				InputStream in=uploadedFile.getInpuStream();
				// The stream's length is the file size cast to int.
				stmt.setBinaryStream(3, in, (int) uploadedFile.getFileSize());
				try
					{
						stmt.executeUpdate();
					}
				finally
					{
						stmt.close();
						in.close();
					}
			}
	}

	private void updateFile(UploadFile uploadedFile) throws Exception
	{
		// Rows are matched on file name, and only the content column is replaced.
		String sqlu = "UPDATE " + UploadBean.SQLUPLOADTABLE + " SET " + UploadBean.SQLUPLOADFILE + " = ? WHERE " + UploadBean.SQLUPLOADFILENAME + " = ?";
		PreparedStatement stmtu=getConnection().prepareStatement(sqlu);
		if (UploadBean.INSERTASBYTES)
			{
				stmtu.setBytes(1, uploadedFile.getData());
				stmtu.setString(2, uploadedFile.getFileName());
				stmtu.executeUpdate();
				stmtu.close();
				uploadedFile.getInpuStream().close();
			}
		else
			{
				InputStream in=uploadedFile.getInpuStream();
				stmtu.setBinaryStream(1, in , (int) uploadedFile.getFileSize());
				stmtu.setString(2, uploadedFile.getFileName());
				stmtu.executeUpdate();
				stmtu.close();
				in.close();
			}
	}
	
	private void deleteFile(UploadFile uploadedFile) throws Exception
	{
		String sqld = "DELETE FROM " + UploadBean.SQLUPLOADTABLE + " WHERE " + UploadBean.SQLUPLOADFILENAME + " = ?";
		PreparedStatement stmtd=getConnection().prepareStatement(sqld);
		stmtd.setString(1, uploadedFile.getFileName());
		stmtd.executeUpdate();
		stmtd.close();
	}


	/*
	* Reset UploadTable using DELETE FROM command
	*/
	public void reset() throws Exception
	{
		// Clean uploadtable if needed
		if (getConnection()!=null)
			{
				// Removes every row of the upload table; with no connection, nothing happens.
				String sqlr = "DELETE FROM " + UploadBean.SQLUPLOADTABLE;
				Statement stmtr=getConnection().createStatement();
				stmtr.executeUpdate(sqlr);
				stmtr.close();
			}
	}
}
