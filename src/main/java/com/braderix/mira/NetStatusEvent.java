package com.braderix.mira;

import java.util.HashMap;
import java.util.Map;

/**
 * An instance of NetStatusEvent describes a network status event.
 */
public class NetStatusEvent {

	

	/**
	 * Creates a NetStatusEvent instance with the given information
	 * @param levelString A String providing additional data about the event, which is the same as the value of NetStatusEvent.info["level"]
	 * @param codeString A String containing the code of the event, which is the same as the value of NetStatusEvent.info["code"]
	 * @param descriptionString A String providing additional data about the event, which is the same as the value of NetStatusEvent.info["description"]
	 */
	public NetStatusEvent(String levelString, String codeString, String descriptionString) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("level", levelString);
		map.put("code", codeString);
		map.put("description", descriptionString);

		_level = levelString;
		_code = codeString;
		_description = descriptionString;
		_info = map;
	}
	
	/**
	 * info must be a Map or null. With null, every field stays null and info(key) returns null.
	 */
	public NetStatusEvent(Object info) {
		_info = (Map<?, ?>)info;
		if(_info != null){
			_level = (String)((Map<?, ?>)_info).get("level");
			_code = (String)((Map<?, ?>)_info).get("code");
			_description = (String)((Map<?, ?>)_info).get("description");
		}
	}

	/**
	 * A String providing additional data about the event, which is the same as the value of NetStatusEvent.info["level"].
	 */
	public String level() {
		return _level;
	}
	/**
	 * A string containing the code of the event, which is the same as the value of NetStatusEvent.info["code"].
	 */
	public String code(){
		return _code;
	}
	/**
	 * A String providing additional data about the event, which is the same as the value of NetStatusEvent.info["description"].
	 */
	public String description(){
		return _description;
	}
	/**
	 * An associative array containing a list of properties pertaining to the event.
	 * @return An Object with some properties.
	 */
	public Object info(String key){
		return _info != null ? _info.get(key) : null;
	}

	private String _level;

	private String _code;

	private String _description;

	private Map<?, ?> _info;
	
}
