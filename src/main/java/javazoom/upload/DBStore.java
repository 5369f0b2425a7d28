package javazoom.upload;

import java.sql.Connection;

/**
 * Database store for uploaded files: holds the JDBC connection, subclasses do the work.
 */
public abstract class DBStore
{
	private Connection connection=null;

	protected Connection getConnection()
	{
		return connection;
	}

	protected void setConnection(Connection connection)
	{
		this.connection=connection;
	}

	public abstract void connect(Object connection, Object dburl, Object dbproperties) throws Exception;

	public abstract void store(UploadFile uploadedFile, boolean overwrite) throws Exception;

	public abstract int countFiles() throws Exception;

	public abstract void reset() throws Exception;
}
