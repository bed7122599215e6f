package com.braravel.service;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries the request or answer map in every Message and broadcast, under the key "map" or
 * "responseMap".
 */
public class MapSerializable implements Serializable {
	private static final long serialVersionUID = 1L;
	private Map<String, Object> map;

	public Map<String, Object> getMap() {
		return map;
	}

	public void setMap(Map<String, Object> map) {
		this.map = map;
	}
}
