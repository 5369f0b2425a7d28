package javazoom.upload;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import javazoom.upload.parsing.CosMultipartParser;
import javazoom.upload.parsing.StrutsMultipartParser;

/**
* <B> Pseudo MultipartFormDataRequest Implementation to support
*  2 different parsers.
* <ul>
* <li> Cos Multipart Parser : <code>com.oreilly.servlet.multipart.MultipartParser</code> (Default)</li>
* <li> Struts Multipart Parser: <code>org.apache.struts.upload.MultipartIterator</code></li>
* </ul>
* </B>
* <p>
* Attributes and values are <code>java.lang.String</code>.
*/

public class MultipartFormDataRequest
{
// Allowed parsers
public static String COSPARSER="com.oreilly.servlet.multipart.MultipartParser";
public static String STRUTSPARSER="org.apache.struts.upload.MultipartIterator";
// Default Parser
public static String DEFAULTPARSER=COSPARSER;
// Temporary directory used by the Struts parser.
public static String STRUTSPARSERTEMPDIRECTORY=System.getProperty("java.io.tmpdir");
// Maximum Posted Data.
public static int MAXCONTENTLENGTHALLOWED=1024 * 1024 * 1024; // 1 Mb * 1024 = 1 Gb
// Default Encoding
public static String DEFAULTENCODING="iso-8859-1";

private Hashtable parameters=null;
private Hashtable files=null;

/**
* Create new MultipartFormDataRequest.
* @param request servlet request.
* @param listeners upload listeners (UploadListener), told of each file part by the Struts parser.
* @param maxSize overhaul how many bytes multipart content can handle.
* @param multipartparser multipart parser.
* @param encoding default encoding.
* @exception IOException any IO revlated exception.
* @exception UploadException any upload related exception.
*/
	public MultipartFormDataRequest(HttpServletRequest request, Vector listeners, int maxSize, String multipartparser, String encoding) throws java.io.IOException,UploadException
	{
		// Both tables are created before parsing so the getters never return null, even if a
		// parser throws partway.
		super();
		parameters = new Hashtable();
		files = new Hashtable();

		// A null request is refused before any parser sees it.
		if (request==null)
			throw new UploadException(UploadException.INVALIDREQUEST);
		if (multipartparser==null) 
				multipartparser=DEFAULTPARSER;
		// The parser name is compared without regard to case; any value other than the two known
		// class names is rejected.
		if (multipartparser.equalsIgnoreCase(COSPARSER))
			{
				CosMultipartParser parser= new CosMultipartParser();
				parser.handleRequest(request, listeners, maxSize, parameters, files, encoding);
			}
		else
			if (multipartparser.equalsIgnoreCase(STRUTSPARSER))
			{
				StrutsMultipartParser parser= new StrutsMultipartParser();
				parser.handleRequest(request, listeners, maxSize, parameters, files, STRUTSPARSERTEMPDIRECTORY, encoding);
			}
		else throw new UploadException("Unknown multipart parser");
	}

/**
* @see #MultipartFormDataRequest(HttpServletRequest request, Vector listeners,int maxSize,String multipartparser,String encoding)
*/
	public MultipartFormDataRequest(HttpServletRequest request, Vector listeners, int maxSize, String multipartparser) throws java.io.IOException,UploadException
	{
		// The given parser is used with DEFAULTENCODING.
		this(request, listeners, maxSize, multipartparser, DEFAULTENCODING);
	}	

/**
* @see #MultipartFormDataRequest(HttpServletRequest request, Vector listeners,int maxSize,String multipartparser,String encoding)
*/
	public MultipartFormDataRequest(HttpServletRequest request, Vector listeners, int maxSize) throws java.io.IOException,UploadException
	{
		this(request, listeners, maxSize, DEFAULTPARSER);
	}	

/**
* @see #MultipartFormDataRequest(HttpServletRequest request,Vector listeners,int maxSize,String multipartparser,String encoding)
*/
	public MultipartFormDataRequest(HttpServletRequest request, Vector listeners) throws java.io.IOException,UploadException
	{
		this(request, listeners, MultipartFormDataRequest.MAXCONTENTLENGTHALLOWED);
	}	

/**
* @see #MultipartFormDataRequest(HttpServletRequest request,Vector listeners,int maxSize,String multipartparser,String encoding)
*/
	public MultipartFormDataRequest(HttpServletRequest request) throws java.io.IOException,UploadException
	{
		// No listeners, and the size limit is MAXCONTENTLENGTHALLOWED, 1024 * 1024 *
		// 1024 bytes.
		this(request, null, MultipartFormDataRequest.MAXCONTENTLENGTHALLOWED);
	}

/**
* Return Hashtable with a collection of uploaded file objects.
* @return Hashtable where key is form field's name and value is the uploaded file object.
*/
	public Hashtable getFiles()
	{
		return files;
	}

/**
* Returns an Eumeration of binded form parameter names.
* @return list of form parameter name.
*/
	public Enumeration getParameterNames()
	{
		return parameters.keys();
	}

/**
* Return single String value of the parameter.
* @param name parameter name.
* @return String value of this parameter.
*/
	public String getParameter(String name)
	{
		try
		{			
			// Each parameter maps to a Vector of String values in the order they were received.
			Vector h = (Vector)parameters.get(name);
			if ((h != null) && (h.size() != 0))
			{
				// For a repeated field only the last value is returned.
				return (String)h.elementAt(h.size() - 1);
			}
			return null;
		}
		catch (Exception e)
		{
			// A value that is not a Vector, or a null name, yields null rather than an exception.
			return null;
		}
	}

/**
* Return String array of the parameter.
* @param name parameter name
* @return String array of this parameter.
*/
	public String[] getParameterValues(String name)
	{
		try
		{
			Vector h = (Vector)parameters.get(name);
			if ((h != null) && (h.size() != 0))
			{
				String[] s = new String[h.size()];
				h.copyInto(s);
				return s;
			}
			// null, never an empty array, when the field is absent.
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

/**
* Return true if the request content type is multipart/form-data, false otherwise.
* @param request servlet request.
* @return true if the request content type is multipart/form-data, false otherwise.
*/
    public static boolean isMultipartFormData(HttpServletRequest request)
    {
		// When both the header and getContentType are set, the longer one is used, since it likely
		// carries the boundary and charset parameters.
		String ct = null;
		String header=request.getHeader("Content-Type");
		String contentType = request.getContentType();
		if ((header==null) && (contentType!=null))
			ct=contentType;
		else
			if ((contentType==null) && (header!=null))
			ct=header;
		else
			if ((header!=null) && (contentType!=null)) 
			{
				ct=(header.length() > contentType.length()) ? header : contentType;
			}

		// The prefix test ignores case, so "Multipart/Form-Data; boundary=x" is accepted.
		if ((ct != null) && (ct.toLowerCase().startsWith("multipart/form-data")))
            return true;
        else
            return false;
    }

/**
* Check that the parser class is available.
* @param multipartParser parser class name.
* @exception UploadException throw if parser is missing.
*/
	public static void isParserAvailable(String multipartParser) throws UploadException
	{
		try
		{
			// Only loads the class by name; it does not check that it is one of the two supported
			// parsers.
			Class.forName(multipartParser);
			return;
		}
		catch (ClassNotFoundException e)
		{
			throw new UploadException("Parser missing : " + e.getMessage());
		}
	}

}
