/*
 * Holds one object run's ID, code and positional parameters, plus a mutable name-to-value map of
 * locals that Current reads and writes through getLocalParam and setLocalParam.
 */
package palio;

import java.util.HashMap;
import java.util.Map;

public class ObjectExecutionContext {
	private final Long ID;
	private final String code;
	/**
	 * Stored as passed, not copied, so Current.getObjectParam indexes the caller's array.
	 */
	private final Object[] params;
	private final Map<String, Object> locals = new HashMap<String, Object>();
	
	public Long getID() {
		return ID;
	}
	public String getCode() {
		return code;
	}
	public Object[] getParams() {
		return params;
	}
	
	public Object getLocal(String name) {
		return locals.get(name);
	}
	
	public void setLocal(String name, Object value) {
		locals.put(name, value);
	}
	
	public ObjectExecutionContext(Long ID, String code, Object[] params) {
		super();
		this.ID = ID;
		this.code = code;
		this.params = params;
	}
}
