/*
 * Holds the state of one page run: the instance, session, client and query details, a parameter
 * map read back as Object arrays, and the writer or stream that output goes to. The request
 * constructor copies the incoming parameters, sets _PageID, activates the session and, for a
 * multipart body, merges uploaded form fields and files into the same map. Writer and stream are
 * supplied afterwards through their setters, and callers swap the object execution context in as
 * objects run. The other constructors build a copy sharing most of this state, or a bare state
 * with no request.
 */
package palio;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

import palio.config.PalioConfig;
import palio.modules.Util;
import palio.pelements.PPage;
import palio.pelements.PSession;
import palio.pelements.PUser;

public final class Current {

	private final Instance instance;
	private PSession session;
	private String clientType;
	/**
	 * Maps a parameter name to its values; getParam casts every entry to Object[], so each value
	 * put here must be an Object array.
	 */
	private HashMap paramsMap = new HashMap();
	private String clientIP;
	private HashMap headers;
	private String queryProtocol;
	private String queryHost;
	private String queryURI;
	private String queryParams;
	private HttpServletRequest request;
	private HttpServletResponse response;
	
	private OutputStream outputStream;
	private PrintWriter writer;
	private ErrorFormatter errorFormatter;
	
	private Throwable lastException;
	
	private Long pageID;
	private String pageCode;
	/**
	 * Taken from the page by the request constructor; the copy and formatter constructors force it
	 * to true, while the scheduler constructor leaves it false.
	 */
	private boolean notBinary;
	
	private ObjectExecutionContext object;
	/**
	 * Created on the first setModuleData call; until then getModuleData returns null for every
	 * key.
	 */
	private HashMap moduleData = null;
    /**
     * Counts counterCheck calls; the request, scheduler and formatter constructors start it at 1.
     */
    private int iteratorCounter;
	
	public Current(Instance instance, ErrorFormatter errorFormatter, String clientType,
					PPage page, HttpServletRequest request, HttpServletResponse response,
					 Map parameters, PSession session, String clientIP, HashMap headers,
					 String queryProtocol, String queryHost, String queryURI, String queryParams)
				throws PalioException {
		this.instance = instance;
		this.session = session;
		this.clientType = clientType;
		this.notBinary = page.isNotBinary();
		this.pageID = page.getID();
		this.pageCode = page.getCode();
		this.clientIP = clientIP;
		this.headers = headers;
		this.request = request;
		this.response = response;

        //copy content of a parameters-map
	    Map.Entry entry;
	    // Copying means later setParam calls and upload merging change only this map, not the
	    // caller's.
	    for (Iterator ii = parameters.entrySet().iterator(); ii.hasNext();) {
	        entry = (Map.Entry)ii.next();
	        paramsMap.put(entry.getKey(), entry.getValue());
	    }
		
		this.queryProtocol = queryProtocol;
		this.queryHost = queryHost;
		this.queryURI = queryURI;
		this.queryParams = queryParams;
		this.errorFormatter = errorFormatter;
        iteratorCounter = 1;		
		// Set after the copy, so it replaces any incoming parameter that is also named _PageID.
		setParam("_PageID", new Object[] {pageID});
		if (session != null) {
			session.activate();
		}
		// Runs last, so uploaded form fields are appended to any values already copied under the
		// same name.
		if (ServletFileUpload.isMultipartContent(new ServletRequestContext(request))) {
			parseUploadForm();
		}
	}

	/**
	 * Parses the multipart body with commons-fileupload. A form field is decoded in the configured
	 * charset and appended when its name already has values; a file replaces the name's entry with
	 * {bytes, file name without path, size as Long, content type}. Upload and charset failures are
	 * rethrown as PalioException.
	 */
	private void parseUploadForm() throws PalioException {
		try {
			// Uploads up to 65536 bytes are held in memory; larger ones go to the temp directory,
			// since the repository argument is null, and each temp file is deleted once read. A body
			// over the setting palio.maxUploadSize is refused.
			ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory(65536,null));
			upload.setSizeMax(PalioConfig.getMaxUploadSize());
			for (FileItem item : (List<FileItem>) upload.parseRequest(request)) {
				if (item.isFormField()) {
					try {
						Object[] obj = (Object[])paramsMap.get(item.getFieldName());
						if (obj == null) {
							paramsMap.put(item.getFieldName(), new Object[] {item.getString(PalioConfig.getCharset())});
						}
						else {
							paramsMap.put(item.getFieldName(), expandArray(obj, item.getString(PalioConfig.getCharset())));
						}
					}
					catch (UnsupportedEncodingException e) {
						throw PalioException.putException(e);
					}
				}
				else {
					paramsMap.put(item.getFieldName(), new Object[] 
						{item.get(), Util.removePath(item.getName()), new Long(item.getSize()), item.getContentType()});
				}
				// Releases the item's memory or temp file once its content has been copied into
				// the map.
				item.delete();
			}
		}
		catch (FileUploadException e) {
			throw PalioException.putException(e);
		}
	}
	
	/**
	 * Returns a new array one longer than source with value at the end; for source {"a","b"} and
	 * value "c" it yields {"a","b","c"} and leaves source unchanged.
	 */
	private Object[] expandArray(Object[] source, Object value) {
		int s = source.length;
		Object[] o = new Object[s+1];
		System.arraycopy(source, 0, o, 0, s);
		o[s] = value;
		return o; 
	}
	
	public final Instance getInstance() {
		return instance;
	}
	
	public final PrintWriter getWriter() {
		return writer;
	}

	public final void setWriter(PrintWriter writer) {
		this.writer = writer;
	}

	public final void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public final OutputStream getOutputStream() {
		return outputStream;
	}	

	public final HttpServletRequest getRequest() {
		return request;
	}
	
	public final HttpServletResponse getResponse() {
		return response;
	}
	
	/**
	 * Locals live in the current object execution context, so reading or writing one with no
	 * context set throws PalioException.
	 */
	public final Object getLocalParam(String name) throws PalioException {
	    if(object == null)
	        throw new PalioException("No object execution context");
		return object.getLocal(name);
	}
	
	public final void setLocalParam(String name, Object value) throws PalioException {
        if(object == null)
            throw new PalioException("No object execution context");
        object.setLocal(name, value);
    }
	
	public final Object[] getParam(String name) {
		return (Object[])paramsMap.get(name);
	}
	
	public final void setParam(String name, Object[] values) {
		paramsMap.put(name, values);
	}

	/**
	 * Wraps a single value in a one-element array, so getParam later returns {value}.
	 */
	public final void setParam(String name, Object value) {
		paramsMap.put(name, new Object[] {value});
	}
	
	/**
	 * With a user, the session becomes the one user.login returns, which is given the old session;
	 * without a user an anonymous session is created only when none exists, and null is returned
	 * otherwise. Login cookies are written to the response when the instance uses session cookies,
	 * and the new session's ID is returned.
	 */
	public final Long createSession(PUser user) throws PalioException {
		if (user != null) {
			session = user.login(clientIP, headers, session);
		}
		else {
			if (session != null) return null;
			session = new PSession(instance, null, clientIP, headers);
		}
	    if (instance.isSessionCookies()) {
	    	Utils.loginCookies(response, instance.getName(), session);
    	}
    	return session.getID();
	}
	
	public final PSession getSession() {
		return session;
	}
	
	public final Throwable getLastException() {
        return lastException;
    }

    public final void setLastException(Throwable lastException) {
        this.lastException = lastException;
    }

    public final void writeError(String message, Object param) {
		writeError(message, param, null, null, null);
	}	

	public final void writeError(String message, Object param1, String message2, Object param2) {
		writeError(message, param1, message2, param2, null);
	}	
	
	/**
	 * Builds one log line from the instance name, the running object's ID and code, the messages
	 * and the parameter strings, then, when a writer and formatter are both set, hands the raw
	 * arguments to the formatter for page output. A Throwable param3 is passed to the logger as
	 * the cause instead of being appended. Formatter failures are caught and logged so they do not
	 * propagate to the caller.
	 */
	public final void writeError(String message, Object param1, String message2, Object param2, Object param3) {
		StringBuilder sb;
		// Capacity estimate of 70 characters of slack plus each part's length; with no object, a
		// 4-character instance name and a 10-character message it reserves 84 for a 36-character
		// line.
		int size = 70;
		Long page = null;
		String str1 = null;
		String str2 = null;
		String str3 = null;
		PSession s = Instance.getCurrent().getSession();
		if (s != null) {
			s.getID();
			s.getUserID();
			s.getUserName();
		}
		if (page != null) size += pageCode.length();
		if (object != null) size += object.getCode().length();
		size += instance.getName().length();
		if (message != null) size += message.length();
		if (param1 != null) {
			str1 = param1.toString();
			size += str1.length();
		}
		if (message2 != null) {
			size += message2.length();
			if (param2 != null) {
				str2 = param2.toString();
				size += str2.length();
			}
		}
		if (param3 != null) {
			str3 = param3.toString();
			size += str3.length();
		}
		sb = new StringBuilder(size);
		sb.append("ERROR: Instance ").append(instance.getName()).append(" | ");
		if (page != null) {
			sb.append("Page: ").append(page).append(" (").append(pageCode).append(") | ");
		}
		if (object != null) {
			sb.append("Object: ").append(object.getID()).append(" (").append(object.getCode()).append(")");
		}
		sb.append(" | ").append(message);
		if (param1 != null) {
			sb.append(str1);
		}
		if (message2 != null) {
			sb.append(" | ").append(message2);
			if (param2 != null) {
				sb.append(str2);
			}
		}
		if (param3 != null) {
			if (param3 instanceof Throwable) {
				Logger.error(instance, sb.toString(), (Throwable)param3);
			}
			else {
				sb.append(" (").append(str3).append(")\n");
				Logger.error(instance, sb.toString());
			}
		}
		else {
			Logger.error(instance, sb.toString());
		}
		// Reports at fatal level when the text outgrew the estimate, giving both lengths.
		if (sb.length() > size) {
			Logger.fatal(instance, "Current log count: "+sb.length()+", reserved: "+size);
		}
		
		try {
			// In a copy and in the scheduler state both are null, so the error is only logged.
			if (writer != null && errorFormatter != null) {
				errorFormatter.writeError(writer, message, param1, message2, param2, param3);
			}
		} 
		catch (Throwable th) {
			Logger.error(instance, "Can't write Error:", th);
		}
	}	
	
	public final Long getPageID() {
	    return pageID;
	}
	
    public final String getPageCode() {
        return pageCode;
    }
	
	public final Long getObjectID() {
		return object == null ? null : object.getID();
	}
	
	public ObjectExecutionContext getObjectExecutionContext() {
	    return object;
	}
	    
	/**
	 * Returns the object's positional parameter at paramNumber, or null when no context or no
	 * parameter array is set; an index outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public final Object getObjectParam(Long paramNumber) {
		Object[] p;
		if (object == null || (p = object.getParams()) == null) return null; 
		return p[paramNumber.intValue()];
	}	
	
	public void setObjectExecutionContext(ObjectExecutionContext object) {
	    this.object = object;
	}

	public final String getClientType() {
	    return clientType;
	}
	
	public final boolean isNotBinary() {
	    return notBinary;
	}	
	
	public final String getClientIP() {
	    return clientIP;
	}
	
	public final String getQueryProtocol() {
	    return queryProtocol;
	}

	public final String getQueryHost() {
	    return queryHost;
	}

	public final String getQueryURI() {
	    return queryURI;
	}

	public final String getQueryParams() {
	    return queryParams;
	}

	/**
	 * Guards against runaway loops: the counter is read before it is incremented, so starting from
	 * 1, calls 1 to 99999 return and the 100000th and every later call throw PalioException with
	 * the Error.ObjectKink label.
	 */
	public final void counterCheck() throws PalioException {
	    if (iteratorCounter++ < 100000) return;
	    throw new PalioException(Messages.getLabel("Error.ObjectKink"));
	}
	
	public final Object getModuleData(String key) {
		return moduleData != null ? moduleData.get(key) : null;
	}
	
	public final void setModuleData(String key, Object value) {
		if (moduleData == null) moduleData = new HashMap(32);
		moduleData.put(key, value);
	}

	//Clone constructor
	public Current(Current c) {
		instance = c.instance;
		session = c.session;
		clientType = c.clientType;
		// The parameter map and module data are shallow copies, so names added in the copy leave
		// the source alone while the value arrays are shared; session, headers and context are
		// shared outright. Writer, stream, request, response and error formatter are not copied
		// and stay null.
		paramsMap = (HashMap) c.paramsMap.clone();
		clientIP = c.clientIP;
		headers = c.headers;
		queryProtocol = c.queryProtocol;
		queryHost = c.queryHost;
		queryURI = c.queryURI;
		queryParams = c.queryParams;
		lastException = c.lastException;
		pageID = c.pageID;
		pageCode = c.pageCode;
		notBinary = true;
		object = c.object;
		if (c.moduleData != null) {
			moduleData = (HashMap) c.moduleData.clone();
		}
	}

	/**
	 * State with no request or session: client type "scheduler", empty parameters and no error
	 * formatter, so writeError only logs.
	 */
	public Current(Instance instance) {
		this.instance = instance;
		iteratorCounter = 1;
		clientType = "scheduler";
	}

	/**
	 * Bare state with an error formatter but no request; a writer must be set with setWriter
	 * before writeError produces page output.
	 */
	public Current(Instance instance, ErrorFormatter errorFormatter) {
		this.instance = instance;
		this.errorFormatter = errorFormatter;
		iteratorCounter = 1;
		notBinary = true;
	}
}
