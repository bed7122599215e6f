package com.braravel.data;

/**
 *  data indexes passed to the data model under the "dataIndex" key
 */

//index has 2 parts: the high bits (0x00F00000) are the object index, the low bits (0x000FFFFF) the operator index

public interface DataIndex {

	/**
	 * For example, allDevices 0x00100001 splits into object 0x00100000, which is devicesList, and
	 * operator 1.
	 */
	int devicesList = 0x00100000;
    int allDevices = 0x00100001;
    int oneDevice = 0x00100002;
    int updateCheckedStateByIndex = 0x00100003;
    int updateCheckedStateById = 0x00100004;
    int updateConnectState = 0x00100005;
    int queryoOperatingDevice = 0x00100006;


	int loginInfo = 0x00200000;
	int allLoginInfo = 0x00200001;
	int username = 0x00200002;
	int token = 0x00200003;

}
