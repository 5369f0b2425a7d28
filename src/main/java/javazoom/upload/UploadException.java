/*
 * Checked exception that passes its message straight to Exception; the static strings are the
 * fixed messages callers compare with getMessage().
 */
package javazoom.upload;

/**
 * Upload related exception.
 */
public class UploadException extends Exception
{
// Messages.
public static String UPLOADLIMITREACHED="Upload limit reached";
public static String UPLOADSTORENOTFOUND="Upload store not found";
public static String INVALIDREQUEST="Invalid request";

	public UploadException(String message)
	{
		super(message);
	}
}
