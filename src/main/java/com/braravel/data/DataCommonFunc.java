/*
 * Static helpers that query the data model singleton. Each builds a request map whose dataIndex
 * entry selects the query, passes it to getData, and casts one entry of the returned map to the
 * list or map type the caller expects.
 */
package com.braravel.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCommonFunc {
    public DataCommonFunc() {

    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getDevicesList() {
        Map<String, Object> data_map = new HashMap<>();
        data_map.put(DataKeySet.DATA_INDEX, DataIndex.allDevices);
        Map<String, Object> devicesMap = DataModel.getInstance().getData(data_map);
        // The cast is unchecked, so an element of the wrong type only fails where a caller uses
        // it.
        return (List<Map<String, Object>>) devicesMap.get(DataKeySet.DEVICES_LIST);
    }

    @SuppressWarnings("unchecked")
	public static Map<String, Object> getOneDevice(String deviceId) {
	    Map<String, Object> data_map = new HashMap<String, Object>();
        data_map.put(DataKeySet.DATA_INDEX, DataIndex.oneDevice);
	    // The device id goes in under the literal key "DeviceID", not a DataKeySet constant.
	    data_map.put("DeviceID", deviceId);
	    Map<String, Object> oneDevice = DataModel.getInstance().getData(data_map);
	    return (Map<String, Object>)oneDevice.get(DataKeySet.ONE_DEVICE);
    }

    @SuppressWarnings("unchecked")
	public static Map<String, Object> queryoOperatingDevice() {
	    Map<String, Object> data_map = new HashMap<>();
        data_map.put(DataKeySet.DATA_INDEX, DataIndex.queryoOperatingDevice);
	    Map<String, Object> operatingDevice = DataModel.getInstance().getData(data_map);
	    // The result is read from the ONE_DEVICE key, as in getOneDevice.
	    return (Map<String, Object>)operatingDevice.get(DataKeySet.ONE_DEVICE);
    }

}
