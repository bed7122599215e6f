/*
 * String constants used as keys in the request and response maps exchanged with the data model,
 * plus broadcast action names.
 */
package com.braravel.data;

/**
 *  keys used in the maps passed to the data model, and broadcast actions
 */
public interface DataKeySet {

	/**
	 * Request maps carry this key with a DataIndex code that selects the query, as DataCommonFunc
	 * does.
	 */
	final String DATA_INDEX = "dataIndex";
    final String DEVICES_LIST = "devicesList";
    final String ONE_DEVICE = "oneDevice";
    final String REQUEST_OBJECT_INDEX = "requestObjectIndex";
    final String CHECKED_INDEX = "checkedIndex";
    final String LAST_CHECKED_INDEX = "lastCheckedIndex";
    final String CHECKED_ID = "checkedId";
    final String LAST_CHECKED_ID = "lastCheckedId";
    final String ONLINE_STATE = "onlineState";
    final String IMAGE_LEVEL = "imageLevel";
    final String CHECK_STATE = "checkState";
    final String UPDATE_OPERATOR = "updateOperator";
    final String IS_NEED_REFRESH_NOW = "isNeedRefreshNow";
    final String UPDATE_LEVEL = "updateDataLevel";

    //action
    final String ACTION_UPDATE_DATA = "com.koolvpn.data.UPDATE_DATA";
    /**
     * BaseFragmentWithResponse.onStart registers both actions, so subclasses get them in
     * handleBroadcastMessage.
     */
    final String ACTION_NEED_DISCONNECT_DEVICE = "com.koolvpn.data.NEED_DISCONNECT_DEVICE";


}
