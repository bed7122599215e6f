/*
 * Drives DataModel's area list, stored area, device list and request counter through its map-based
 * update calls. The helpers build those maps: states() sends a RemoteStateList, device() builds
 * one device entry, and update() tags a map with a DataIndex before passing it to updateData. Each
 * test reads back model fields or DataCommonFunc results to pin down the merge rules.
 */
package com.braravel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.braravel.AppDriver;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataModelTest extends AppDriver {
	DataModel model() {
		return DataModel.getInstance();
	}

	/**
	 * Varargs, so states() with no arguments sends an empty array.
	 */
	void states(String... list) {
		Map<String, Object> map = new HashMap<>();
		map.put("RemoteStateList", list);
		model().updataStateInfo(map);
	}

	@Test
	public void areaListDropsEmptyNamesAndFallsBackToItsFirstArea() {
		// The empty name is dropped. With no area chosen, the first entry "JP" becomes the current
		// area.
		states("JP", "", "US");
		assertEquals(Arrays.asList("JP", "US"), model().listStateName);
		assertEquals("JP", model().strRemoteState);

		model().strRemoteState = "FR";
		// "FR" is not in the new list, so the current area falls back to the list's first entry,
		// "US".
		states("US", "DE");
		assertEquals("US", model().strRemoteState);

		// With an empty list there is nothing to fall back to, and the current area becomes "".
		states();
		assertEquals("", model().strRemoteState);
	}

	@Test
	public void whileConnectedTheCurrentAreaIsKeptAtTheHeadOfTheList() {
		// With the connection state at 0, the current area "FR" is put at the head even though the
		// server list lacks it.
		model().iConnnectState = 0;
		model().strRemoteState = "FR";
		states("JP", "US");
		assertEquals(Arrays.asList("FR", "JP", "US"), model().listStateName);
		assertEquals("FR", model().strRemoteState);
	}

	@Test
	public void chosenAreaIsStoredForTheNextStart() {
		Map<String, Object> map = new HashMap<>();
		map.put("RemoteState", "DE");
		model().updataStateInfo(map);
		assertEquals("DE", PreferenceManager.getDefaultSharedPreferences(app).getString("Last_State", null));
	}

	HashMap<String, Object> device(String id, String state) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("DeviceID", id);
		map.put("DeviceName", "n" + id);
		map.put("DeviceState", state);
		map.put("NATType", "1");
		return map;
	}

	/**
	 * DATA_INDEX selects which update updateData applies to the rest of the map.
	 */
	void update(int index, Map<String, Object> map) {
		map.put(DataKeySet.DATA_INDEX, index);
		model().updateData(map);
	}

	void serverList(HashMap<String, Object>... devices) {
		Map<String, Object> map = new HashMap<>();
		map.put("devicesList", new ArrayList<>(Arrays.asList(devices)));
		update(DataIndex.allDevices, map);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void deviceListPutsOnlineDevicesFirstAndKeepsTheCheckedOne() {
		// B, with DeviceState "0", sorts ahead of A, gets onlineState 0 and is checked by default;
		// A stays unchecked.
		serverList(device("A", "1"), device("B", "0"));
		List<Map<String, Object>> list = DataCommonFunc.getDevicesList();
		assertEquals("B", list.get(0).get("DeviceID"));
		assertEquals(0, list.get(0).get("onlineState"));
		assertEquals(true, list.get(0).get("checkState"));
		assertEquals(false, list.get(1).get("checkState"));

		// Marks A as checked and sets its imageLevel to 0, so the next server list shows whether
		// both survive a refresh.
		Map<String, Object> check = new HashMap<>();
		check.put("lastCheckedIndex", 0);
		check.put("checkedId", "A");
		update(DataIndex.updateCheckedStateById, check);
		Map<String, Object> level = new HashMap<>();
		level.put("DeviceID", "A");
		level.put("imageLevel", 0);
		update(DataIndex.updateConnectState, level);

		// The list object fetched earlier is read again, so updates change it in place. C sorts
		// first, A keeps its check and imageLevel, and B, now absent, can no longer be looked up.
		serverList(device("C", "0"), device("A", "1"));
		assertEquals("C", list.get(0).get("DeviceID"));
		assertEquals(false, list.get(0).get("checkState"));
		assertEquals(true, list.get(1).get("checkState"));
		assertEquals(0, list.get(1).get("imageLevel"));
		assertEquals("A", DataCommonFunc.queryoOperatingDevice().get("DeviceID"));
		assertEquals("nC", DataCommonFunc.getOneDevice("C").get("DeviceName"));
		assertNull(DataCommonFunc.getOneDevice("B"));

		serverList();
		assertTrue(list.isEmpty());
		Map<String, Object> unknown = new HashMap<>();
		// An index value not used above; getData must answer it with an empty map.
		unknown.put(DataKeySet.DATA_INDEX, 0x00300001);
		assertTrue(model().getData(unknown).isEmpty());
	}

	@Test
	public void requestCounterCountsOnWifiAndIsPinnedOnMobile() {
		// On Wi-Fi the counter goes 0, 1, 2 and resets to 0. Off Wi-Fi it reads 99 after an
		// increment and still 99 after a reset.
		wifi(true);
		model().resetRequestCout();
		model().upRequestCout();
		model().upRequestCout();
		assertEquals(2, model().getRequestCout());
		model().resetRequestCout();
		assertEquals(0, model().getRequestCout());
		wifi(false);
		model().upRequestCout();
		assertEquals(99, model().getRequestCout());
		model().resetRequestCout();
		assertEquals(99, model().getRequestCout());
	}
}
