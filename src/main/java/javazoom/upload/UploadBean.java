package javazoom.upload;

/**
 * Upload settings read by DefaultDBStore: table and column names of the upload table.
 */
public class UploadBean
{
// Upload table and its columns (see upload.sql).
public static String SQLUPLOADTABLE="uploads";
public static String SQLUPLOADID="uploadid";
public static String SQLUPLOADFILENAME="filename";
public static String SQLUPLOADFILE="binaryfile";
// true: file content bound as bytes, false: streamed.
public static boolean INSERTASBYTES=false;
}
