/*
 * Holds the app's shared session and device data as one lazily created instance: login fields, a
 * device list kept from server data, the local device's connection and region state, and a fixed
 * table from two-letter region codes to display names and icons. Callers read and write the device
 * list and login data through getData and updateData, which route on a packed integer under the
 * "dataIndex" key. The updata* methods take key/value maps, change fields and then announce the
 * change with broadcasts. initInstance must run before getInstance returns anything. setHandle
 * must run before the preference, config and message methods that use the stored MainActivity.
 */
package com.braravel.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.braravel.MainActivity;
import com.braravel.R;
import com.braravel.service.ConstValue;
import com.braravel.until.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataModel {
	/**
	 * Assigned only by initInstance. It is volatile so that the double-checked locking there never
	 * hands another thread a reference to a half-built object.
	 */
	public volatile static DataModel instance=null;
	/**
	 * Appended to the user name to form the SharedPreferences key for that user's last connected
	 * device ID, so each user gets a separate entry.
	 */
	final String DEVICEID_KEY_SUFFIX="__deviceId";
	/**
	 * SharedPreferences key for strRemoteState. updataStateInfo writes it and the constructor
	 * reads it back.
	 */
	final String LAST_STATE="Last_State";
	
    /**
     * Ceiling for RequestCout. On a mobile network the counter is pinned to this value instead of
     * counting up from zero.
     */
    final int MAX_REQUEST_COUNT = 99;
	//用户信息
	String username = "";
	/**
	 * Login fields. reSetData blanks them, setLoginInfo and updataUserInfo fill them, and the
	 * getters return them unchanged.
	 */
	String connectID = "";
	String token = "";
	int validDate;
	int NATType;
	int ProtocolType;
	
	/**
	 * Nothing in this class ever makes this true. When another caller sets it, setLoginInfo forces
	 * a fixed device ID and online state, and updataStateInfo blanks the remote state.
	 */
	public boolean bIstTest = false;
	
	//设备状态信息
	public String strDeviceID = "000000000000";
	/**
	 * Starts at, and is compared against, IMAGE_LEVEL_CONNECT_INIT. updataStateInfo and
	 * updataUserInfo treat any other value as meaning a connection is active.
	 */
	public int    iConnnectState = DataValueSet.IMAGE_LEVEL_CONNECT_INIT;
	public int    iOnlineState = DataValueSet.OFFLINE;
	public String strCurrentState = "";
	/**
	 * Restored from preferences in the constructor. updataStateInfo keeps it equal to one of the
	 * entries in listStateName whenever that list is non-empty.
	 */
	public String strRemoteState = "";
	/**
	 * Built by updataStateInfo from the RemoteStateList entry. Empty strings are dropped, and the
	 * current remote state may be put at index 0.
	 */
	public List<String> listStateName;
	//设备配置信息
	public int    iTunnelProtocol = 0;
	
	/**
	 * Scratch maps that are valid only during one getData or updateData call. They are instance
	 * fields rather than locals, so two overlapping calls would overwrite each other's maps.
	 */
	Map<String, Object> returnMap;
	Map<String, Object> getDataMap;
	Map<String, Object> updateMap;
	public String strVersion;
	/**
	 * Each entry is a map with the keys DeviceID, DeviceName, imageLevel, checkState, onlineState
	 * and NATType. updateDevicesList keeps the same list object and the same entry maps, so
	 * references handed out earlier see later changes.
	 */
	ArrayList<Map<String, Object>> devicesList;

	/**
	 * Changed only by resetRequestCout and upRequestCout, and it depends on the active network
	 * type: 0 or counting up on Wi-Fi or with no network, held at MAX_REQUEST_COUNT on mobile.
	 */
	int RequestCout = 0;
	
	/**
	 * Set by setHandle. saveConnectDeviceInfo, getLastConnectSuccessDeviceID, setConfig,
	 * loadConfig and sendMessage use it without a null check.
	 */
	MainActivity MainActivityHandle = null;

	
	/**
	 * A display name and drawable resource ID for one region code. It is an inner, non-static
	 * class, so every instance holds a reference to its DataModel.
	 */
	public class StateInfo
	{
		public String strName;
		public int    iResourceICO;
		StateInfo(String name,int resICO)
		{
			strName = name;
			iResourceICO = resICO;
		}
	}
	/**
	 * Filled by reloadState and read by getStateinfo. The key is a two-letter code, with "" and
	 * "00" as extra keys.
	 */
	Map<String,StateInfo>  mapStateInfo;
	Context context;
	/**
	 * Private, so initInstance is the only way in. The stored context later serves getString,
	 * getSystemService, preferences and sendBroadcast.
	 */
	private DataModel(Context arg) {
		this.context = arg;
		devicesList  = new ArrayList<Map<String, Object>>();
		listStateName = new ArrayList<String>();
		mapStateInfo = new HashMap<String, DataModel.StateInfo>();
		// Must come after mapStateInfo is created and context is assigned, because reloadState
		// clears the map and reads strings through the context.
		reloadState();
		this.iConnnectState = DataValueSet.IMAGE_LEVEL_CONNECT_INIT;
		// Returns "" when nothing has been saved, so a first launch starts with no remote state.
		this.strRemoteState = PreferenceManager.getDefaultSharedPreferences(arg).getString(LAST_STATE,"");
	}

	/**
	 * Clears the scratch maps, the device list and the login fields. Device state, strRemoteState,
	 * bIstTest, RequestCout and listStateName stay as they are. The list is cleared in place, so a
	 * list returned earlier under "devicesList" is emptied too.
	 */
	public void reSetData()
	{
		if ( returnMap != null )
		{
			returnMap.clear();
		}
		if ( getDataMap != null )
		{
			getDataMap.clear();
		}
		if ( updateMap != null )
		{
			updateMap.clear();
		}
		if ( devicesList != null )
		{
			devicesList.clear();
		}
		username = "";
		token = "";
		connectID = "";
		validDate = 0;
		NATType = 0;
		ProtocolType = 0;
	}

	/**
	 * Rebuilds the code table from scratch and reads each name through the context when called.
	 * Calling it again therefore picks up names from the context's current resources.
	 */
	public void reloadState()
	{
		mapStateInfo.clear();
		// The empty code, the value strRemoteState has when unset, gets its own default name and
		// icon rather than falling through to the unknown case in getStateinfo.
		mapStateInfo.put("",new StateInfo(context.getString(R.string.state_default),R.drawable.ico_default));
		mapStateInfo.put("00",new StateInfo(context.getString(R.string.state_00),R.drawable.state_unknow));
		mapStateInfo.put("CN",new StateInfo(context.getString(R.string.state_cn),R.drawable.state_cn));
		mapStateInfo.put("TW",new StateInfo(context.getString(R.string.state_tw),R.drawable.state_tw));
		mapStateInfo.put("HK",new StateInfo(context.getString(R.string.state_hk),R.drawable.state_hk));
		mapStateInfo.put("JP",new StateInfo(context.getString(R.string.state_jp),R.drawable.state_jp));
		mapStateInfo.put("KR",new StateInfo(context.getString(R.string.state_kr),R.drawable.state_kr));
		mapStateInfo.put("US",new StateInfo(context.getString(R.string.state_us),R.drawable.state_us));
		mapStateInfo.put("CA",new StateInfo(context.getString(R.string.state_ca),R.drawable.state_ca));
		mapStateInfo.put("BR",new StateInfo(context.getString(R.string.state_br),R.drawable.state_br));
		mapStateInfo.put("AU",new StateInfo(context.getString(R.string.state_au),R.drawable.state_au));
		mapStateInfo.put("FR",new StateInfo(context.getString(R.string.state_fr),R.drawable.state_fr));
		mapStateInfo.put("DE",new StateInfo(context.getString(R.string.state_de),R.drawable.state_de));
		mapStateInfo.put("GB",new StateInfo(context.getString(R.string.state_gb),R.drawable.state_gb));
		mapStateInfo.put("RU",new StateInfo(context.getString(R.string.state_ru),R.drawable.state_ru));
		mapStateInfo.put("AT",new StateInfo(context.getString(R.string.state_at),R.drawable.state_at));
		mapStateInfo.put("BY",new StateInfo(context.getString(R.string.state_by),R.drawable.state_by));
		mapStateInfo.put("BE",new StateInfo(context.getString(R.string.state_be),R.drawable.state_be));
		mapStateInfo.put("BT",new StateInfo(context.getString(R.string.state_bt),R.drawable.state_bt));
		mapStateInfo.put("BO",new StateInfo(context.getString(R.string.state_bo),R.drawable.state_bo));
		mapStateInfo.put("IO",new StateInfo(context.getString(R.string.state_io),R.drawable.state_io));
		mapStateInfo.put("VG",new StateInfo(context.getString(R.string.state_vg),R.drawable.state_vg));
		mapStateInfo.put("BN",new StateInfo(context.getString(R.string.state_bn),R.drawable.state_bn));
		mapStateInfo.put("BG",new StateInfo(context.getString(R.string.state_bg),R.drawable.state_bg));
		mapStateInfo.put("MM",new StateInfo(context.getString(R.string.state_mm),R.drawable.state_mm));
		mapStateInfo.put("KH",new StateInfo(context.getString(R.string.state_kh),R.drawable.state_kh));
		mapStateInfo.put("KY",new StateInfo(context.getString(R.string.state_ky),R.drawable.state_ky));
		mapStateInfo.put("CF",new StateInfo(context.getString(R.string.state_cf),R.drawable.state_cf));
		mapStateInfo.put("CL",new StateInfo(context.getString(R.string.state_cl),R.drawable.state_cl));
		mapStateInfo.put("CO",new StateInfo(context.getString(R.string.state_co),R.drawable.state_co));
		mapStateInfo.put("CR",new StateInfo(context.getString(R.string.state_cr),R.drawable.state_cr));
		mapStateInfo.put("CI",new StateInfo(context.getString(R.string.state_ci),R.drawable.state_ci));
		mapStateInfo.put("HR",new StateInfo(context.getString(R.string.state_hr),R.drawable.state_hr));
		mapStateInfo.put("CU",new StateInfo(context.getString(R.string.state_cu),R.drawable.state_cu));
		mapStateInfo.put("CZ",new StateInfo(context.getString(R.string.state_cz),R.drawable.state_cz));
		mapStateInfo.put("DK",new StateInfo(context.getString(R.string.state_dk),R.drawable.state_dk));
		mapStateInfo.put("DJ",new StateInfo(context.getString(R.string.state_dj),R.drawable.state_dj));
		mapStateInfo.put("DM",new StateInfo(context.getString(R.string.state_dm),R.drawable.state_dm));
		mapStateInfo.put("DO",new StateInfo(context.getString(R.string.state_do),R.drawable.state_do));
		mapStateInfo.put("EG",new StateInfo(context.getString(R.string.state_eg),R.drawable.state_eg));
		mapStateInfo.put("SV",new StateInfo(context.getString(R.string.state_sv),R.drawable.state_sv));
		mapStateInfo.put("GQ",new StateInfo(context.getString(R.string.state_gq),R.drawable.state_gq));
		mapStateInfo.put("ET",new StateInfo(context.getString(R.string.state_et),R.drawable.state_et));
		mapStateInfo.put("FK",new StateInfo(context.getString(R.string.state_fk),R.drawable.state_fk));
		mapStateInfo.put("FO",new StateInfo(context.getString(R.string.state_fo),R.drawable.state_fo));
		mapStateInfo.put("FJ",new StateInfo(context.getString(R.string.state_fj),R.drawable.state_fj));
		mapStateInfo.put("FI",new StateInfo(context.getString(R.string.state_fi),R.drawable.state_fi));
		mapStateInfo.put("GA",new StateInfo(context.getString(R.string.state_ga),R.drawable.state_ga));
		mapStateInfo.put("GE",new StateInfo(context.getString(R.string.state_ge),R.drawable.state_ge));
		mapStateInfo.put("GH",new StateInfo(context.getString(R.string.state_gh),R.drawable.state_gh));
		mapStateInfo.put("GI",new StateInfo(context.getString(R.string.state_gi),R.drawable.state_gi));
		mapStateInfo.put("GR",new StateInfo(context.getString(R.string.state_gr),R.drawable.state_gr));
		mapStateInfo.put("GL",new StateInfo(context.getString(R.string.state_gl),R.drawable.state_gl));
		mapStateInfo.put("GD",new StateInfo(context.getString(R.string.state_gd),R.drawable.state_gd));
		mapStateInfo.put("GU",new StateInfo(context.getString(R.string.state_gu),R.drawable.state_gu));
		mapStateInfo.put("GT",new StateInfo(context.getString(R.string.state_gt),R.drawable.state_gt));
		mapStateInfo.put("HT",new StateInfo(context.getString(R.string.state_ht),R.drawable.state_ht));
		mapStateInfo.put("VA",new StateInfo(context.getString(R.string.state_va),R.drawable.state_va));
		mapStateInfo.put("HN",new StateInfo(context.getString(R.string.state_hn),R.drawable.state_hn));
		mapStateInfo.put("HU",new StateInfo(context.getString(R.string.state_hu),R.drawable.state_hu));
		mapStateInfo.put("IS",new StateInfo(context.getString(R.string.state_is),R.drawable.state_is));
		mapStateInfo.put("IN",new StateInfo(context.getString(R.string.state_in),R.drawable.state_in));
		mapStateInfo.put("ID",new StateInfo(context.getString(R.string.state_id),R.drawable.state_id));
		mapStateInfo.put("IR",new StateInfo(context.getString(R.string.state_ir),R.drawable.state_ir));
		mapStateInfo.put("IQ",new StateInfo(context.getString(R.string.state_iq),R.drawable.state_iq));
		mapStateInfo.put("IE",new StateInfo(context.getString(R.string.state_ie),R.drawable.state_ie));
		mapStateInfo.put("IM",new StateInfo(context.getString(R.string.state_im),R.drawable.state_im));
		mapStateInfo.put("IL",new StateInfo(context.getString(R.string.state_il),R.drawable.state_il));
		mapStateInfo.put("IT",new StateInfo(context.getString(R.string.state_it),R.drawable.state_it));
		mapStateInfo.put("JM",new StateInfo(context.getString(R.string.state_jm),R.drawable.state_jm));
		mapStateInfo.put("JO",new StateInfo(context.getString(R.string.state_jo),R.drawable.state_jo));
		mapStateInfo.put("KE",new StateInfo(context.getString(R.string.state_ke),R.drawable.state_ke));
		mapStateInfo.put("KI",new StateInfo(context.getString(R.string.state_ki),R.drawable.state_ki));
		mapStateInfo.put("KW",new StateInfo(context.getString(R.string.state_kw),R.drawable.state_kw));
		mapStateInfo.put("KG",new StateInfo(context.getString(R.string.state_kg),R.drawable.state_kg));
		mapStateInfo.put("LA",new StateInfo(context.getString(R.string.state_la),R.drawable.state_la));
		mapStateInfo.put("LV",new StateInfo(context.getString(R.string.state_lv),R.drawable.state_lv));
		mapStateInfo.put("LB",new StateInfo(context.getString(R.string.state_lb),R.drawable.state_lb));
		mapStateInfo.put("LS",new StateInfo(context.getString(R.string.state_ls),R.drawable.state_ls));
		mapStateInfo.put("LR",new StateInfo(context.getString(R.string.state_lr),R.drawable.state_lr));
		mapStateInfo.put("LY",new StateInfo(context.getString(R.string.state_ly),R.drawable.state_ly));
		mapStateInfo.put("LI",new StateInfo(context.getString(R.string.state_li),R.drawable.state_li));
		mapStateInfo.put("LT",new StateInfo(context.getString(R.string.state_lt),R.drawable.state_lt));
		mapStateInfo.put("LU",new StateInfo(context.getString(R.string.state_lu),R.drawable.state_lu));
		mapStateInfo.put("MO",new StateInfo(context.getString(R.string.state_mo),R.drawable.state_mo));
		mapStateInfo.put("MK",new StateInfo(context.getString(R.string.state_mk),R.drawable.state_mk));
		mapStateInfo.put("MG",new StateInfo(context.getString(R.string.state_mg),R.drawable.state_mg));
		mapStateInfo.put("MW",new StateInfo(context.getString(R.string.state_mw),R.drawable.state_mw));
		mapStateInfo.put("MY",new StateInfo(context.getString(R.string.state_my),R.drawable.state_my));
		mapStateInfo.put("MV",new StateInfo(context.getString(R.string.state_mv),R.drawable.state_mv));
		mapStateInfo.put("ML",new StateInfo(context.getString(R.string.state_ml),R.drawable.state_ml));
		mapStateInfo.put("MT",new StateInfo(context.getString(R.string.state_mt),R.drawable.state_mt));
		mapStateInfo.put("MU",new StateInfo(context.getString(R.string.state_mu),R.drawable.state_mu));
		mapStateInfo.put("YT",new StateInfo(context.getString(R.string.state_yt),R.drawable.state_yt));
		mapStateInfo.put("MX",new StateInfo(context.getString(R.string.state_mx),R.drawable.state_mx));
		mapStateInfo.put("MC",new StateInfo(context.getString(R.string.state_mc),R.drawable.state_mc));
		mapStateInfo.put("MN",new StateInfo(context.getString(R.string.state_mn),R.drawable.state_mn));
		mapStateInfo.put("MA",new StateInfo(context.getString(R.string.state_ma),R.drawable.state_ma));
		mapStateInfo.put("NR",new StateInfo(context.getString(R.string.state_nr),R.drawable.state_nr));
		mapStateInfo.put("NP",new StateInfo(context.getString(R.string.state_np),R.drawable.state_np));
		mapStateInfo.put("NL",new StateInfo(context.getString(R.string.state_nl),R.drawable.state_nl));
		mapStateInfo.put("NZ",new StateInfo(context.getString(R.string.state_nz),R.drawable.state_nz));
		mapStateInfo.put("NI",new StateInfo(context.getString(R.string.state_ni),R.drawable.state_ni));
		mapStateInfo.put("NE",new StateInfo(context.getString(R.string.state_ne),R.drawable.state_ne));
		mapStateInfo.put("NG",new StateInfo(context.getString(R.string.state_ng),R.drawable.state_ng));
		mapStateInfo.put("NU",new StateInfo(context.getString(R.string.state_nu),R.drawable.state_nu));
		mapStateInfo.put("KP",new StateInfo(context.getString(R.string.state_kp),R.drawable.state_kp));
		mapStateInfo.put("NO",new StateInfo(context.getString(R.string.state_no),R.drawable.state_no));
		mapStateInfo.put("OM",new StateInfo(context.getString(R.string.state_om),R.drawable.state_om));
		mapStateInfo.put("PK",new StateInfo(context.getString(R.string.state_pk),R.drawable.state_pk));
		mapStateInfo.put("PW",new StateInfo(context.getString(R.string.state_pw),R.drawable.state_pw));
		mapStateInfo.put("PA",new StateInfo(context.getString(R.string.state_pa),R.drawable.state_pa));
		mapStateInfo.put("PE",new StateInfo(context.getString(R.string.state_pe),R.drawable.state_pe));
		mapStateInfo.put("PH",new StateInfo(context.getString(R.string.state_ph),R.drawable.state_ph));
		mapStateInfo.put("PL",new StateInfo(context.getString(R.string.state_pl),R.drawable.state_pl));
		mapStateInfo.put("PT",new StateInfo(context.getString(R.string.state_pt),R.drawable.state_pt));
		mapStateInfo.put("RO",new StateInfo(context.getString(R.string.state_ro),R.drawable.state_ro));
		mapStateInfo.put("RW",new StateInfo(context.getString(R.string.state_rw),R.drawable.state_rw));
		mapStateInfo.put("SM",new StateInfo(context.getString(R.string.state_sm),R.drawable.state_sm));
		mapStateInfo.put("SA",new StateInfo(context.getString(R.string.state_sa),R.drawable.state_sa));
		mapStateInfo.put("SC",new StateInfo(context.getString(R.string.state_sc),R.drawable.state_sc));
		mapStateInfo.put("SG",new StateInfo(context.getString(R.string.state_sg),R.drawable.state_sg));
		mapStateInfo.put("SK",new StateInfo(context.getString(R.string.state_sk),R.drawable.state_sk));
		mapStateInfo.put("SB",new StateInfo(context.getString(R.string.state_sb),R.drawable.state_sb));
		mapStateInfo.put("ZA",new StateInfo(context.getString(R.string.state_za),R.drawable.state_za));
		mapStateInfo.put("ES",new StateInfo(context.getString(R.string.state_es),R.drawable.state_es));
		mapStateInfo.put("LK",new StateInfo(context.getString(R.string.state_lk),R.drawable.state_lk));
		mapStateInfo.put("SD",new StateInfo(context.getString(R.string.state_sd),R.drawable.state_sd));
		mapStateInfo.put("SE",new StateInfo(context.getString(R.string.state_se),R.drawable.state_se));
		mapStateInfo.put("CH",new StateInfo(context.getString(R.string.state_ch),R.drawable.state_ch));
		mapStateInfo.put("SY",new StateInfo(context.getString(R.string.state_sy),R.drawable.state_sy));
		mapStateInfo.put("TJ",new StateInfo(context.getString(R.string.state_tj),R.drawable.state_tj));
		mapStateInfo.put("TH",new StateInfo(context.getString(R.string.state_th),R.drawable.state_th));
		mapStateInfo.put("BS",new StateInfo(context.getString(R.string.state_bs),R.drawable.state_bs));
		mapStateInfo.put("TL",new StateInfo(context.getString(R.string.state_tl),R.drawable.state_tl));
		mapStateInfo.put("TG",new StateInfo(context.getString(R.string.state_tg),R.drawable.state_tg));
		mapStateInfo.put("TO",new StateInfo(context.getString(R.string.state_to),R.drawable.state_to));
		mapStateInfo.put("TN",new StateInfo(context.getString(R.string.state_tn),R.drawable.state_tn));
		mapStateInfo.put("TR",new StateInfo(context.getString(R.string.state_tr),R.drawable.state_tr));
		mapStateInfo.put("TM",new StateInfo(context.getString(R.string.state_tm),R.drawable.state_tm));
		mapStateInfo.put("UG",new StateInfo(context.getString(R.string.state_ug),R.drawable.state_ug));
		mapStateInfo.put("UA",new StateInfo(context.getString(R.string.state_ua),R.drawable.state_ua));
		mapStateInfo.put("AE",new StateInfo(context.getString(R.string.state_ae),R.drawable.state_ae));
		mapStateInfo.put("UY",new StateInfo(context.getString(R.string.state_uy),R.drawable.state_uy));
		mapStateInfo.put("UZ",new StateInfo(context.getString(R.string.state_uz),R.drawable.state_uz));
		mapStateInfo.put("VE",new StateInfo(context.getString(R.string.state_ve),R.drawable.state_ve));
		mapStateInfo.put("VN",new StateInfo(context.getString(R.string.state_vn),R.drawable.state_vn));
		mapStateInfo.put("VI",new StateInfo(context.getString(R.string.state_vi),R.drawable.state_vi));
		mapStateInfo.put("YE",new StateInfo(context.getString(R.string.state_ye),R.drawable.state_ye));
		mapStateInfo.put("ZW",new StateInfo(context.getString(R.string.state_zw),R.drawable.state_zw));
	}
	
	/**
	 * Lazily creates the single instance with double-checked locking. Only the first call's
	 * context is kept, and later calls ignore their argument.
	 */
	public static DataModel initInstance(Context context){
		if (instance == null) {
			synchronized (DataModel.class) {
				if (instance == null) {
					instance = new DataModel(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Returns null until initInstance has run once. Every caller must make sure of that order.
	 */
	public static DataModel getInstance() {
		return instance;
	}
	
	public int getRequestCout()
	{
		return RequestCout;
	}
	/**
	 * Sets the counter from the active network: 0 on Wi-Fi, MAX_REQUEST_COUNT on mobile, and 0
	 * with no active network. Any other network type leaves the counter as it is.
	 */
	public void resetRequestCout()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, which the else branch
		// treats the same as Wi-Fi.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if ( activeNetInfo != null )
		{
			int activeNetType = activeNetInfo.getType();
			
			if ( ConnectivityManager.TYPE_WIFI == activeNetType )
			{
				RequestCout = 0;
			}
			else if (ConnectivityManager.TYPE_MOBILE == activeNetType)
			{
				RequestCout = MAX_REQUEST_COUNT;
			}
		}
		else
		{
			RequestCout = 0;
		}
	}
	/**
	 * Counts one more request on Wi-Fi or with no network, for example going from 3 to 4. On
	 * mobile it sets the counter to MAX_REQUEST_COUNT instead of counting. Other network types
	 * leave it unchanged.
	 */
	public void upRequestCout()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if ( activeNetInfo != null )
		{
			int activeNetType = activeNetInfo.getType();
			
			if ( ConnectivityManager.TYPE_WIFI == activeNetType )
			{
				RequestCout++;
			}
			else if (ConnectivityManager.TYPE_MOBILE == activeNetType)
			{
				RequestCout = MAX_REQUEST_COUNT;
			}
		}
		else
		{
			RequestCout++;
		}
	}
	/**	从数据Model中获取数据
	 * @param DataMap
	 * 		其中 dataIndex 高12位 为 一级索引，用于区分 登录数据、设备列表
	 * 	低20位 为 二级索引，用于区分具体操作
	 */
	public Map<String, Object> getData(Map<String, Object> DataMap){
		// A new map is made on every call, so a map returned earlier is not cleared by later
		// calls, except by getLoginInfo's reset of this same map.
		returnMap = new HashMap<String, Object>();
		// Shared with getOneDevice and similar helpers, which read their arguments from this field
		// rather than from a parameter. That is why they only work while getData is running.
		getDataMap = DataMap;
		// Unboxing the Object throws NullPointerException if "dataIndex" is missing and
		// ClassCastException if it is not an Integer.
		int dataIndex = (int) getDataMap.get("dataIndex");
		// Integer.MAX_VALUE << 20 is 0xFFF00000, which keeps the top 12 bits. For example,
		// 0x00300005 gives 0x00300000, which then picks the first-level branch.
		int deviceIndex = dataIndex & (Integer.MAX_VALUE << 20);
		switch(deviceIndex){
		case DataIndex.devicesList:
			getDevicesList(dataIndex);
			break;
		case DataIndex.loginInfo:
			getLoginInfo(dataIndex);
			break;
		default:
			break;
		}
		// Cleared so that helper calls made outside getData cannot see stale arguments. Any such
		// call would hit a null map.
		getDataMap = null;
		Logger.getLogger().d("returnMap "+ returnMap);
		return returnMap;
	}
	/**	更新数据Model中的数据
	 * @param DataMap
	 * 		其中 dataIndex 高12位 为 一级索引，用于区分 登录数据、设备列表
	 * 	低20位 为 二级索引，用于区分具体操作
	 */
	public int updateData(Map<String, Object> DataMap){
		// Read by the update helpers and set back to null afterwards. setLoginInfo() with no
		// arguments needs it to be non-null, so it only works while this call is running.
		updateMap = DataMap;
		int dataIndex = (int) updateMap.get("dataIndex");
		int deviceIndex = dataIndex & (Integer.MAX_VALUE << 20);
		switch(deviceIndex){
		case DataIndex.devicesList:
			updateDevicesList(dataIndex);
			break;
		default:
			break;
		}
		updateMap = null;
		// Always returns 0, whether or not any branch matched or changed anything.
		return 0;
	}
	/**
	 * Looks up a region code. An unknown code, such as "XX", gets a new StateInfo whose name is
	 * the code itself and whose icon is state_unknow. That object is not added to the map.
	 */
	public StateInfo getStateinfo(String strStateCode) {
		StateInfo tempStateInfo = null;
		tempStateInfo = mapStateInfo.get(strStateCode);
		if (tempStateInfo == null) {
			Logger.getLogger().d("getStateinfo for " + strStateCode + "failed!");
			tempStateInfo = new StateInfo(strStateCode,R.drawable.state_unknow);
		}
		return tempStateInfo;
	}
	/**
	 * Secondary codes: allDevices returns the whole list, oneDevice one device by DeviceID, and
	 * queryoOperatingDevice the first device whose imageLevel is not 1. Any other value adds
	 * nothing.
	 */
	void getDevicesList(int dataIndex){

		// Compares the full dataIndex, not just the low 20 bits, so each second-level constant
		// must also carry the top 12 bits of devicesList.
		switch(dataIndex){
		case DataIndex.allDevices:
			returnMap.put("devicesList", devicesList);
			break;
		case DataIndex.oneDevice:
			getOneDevice();
			break;
		case DataIndex.queryoOperatingDevice:
			queryoOperatingDevice();
			break;
			
		}
	}
	/**
	 * Returns the first entry whose DeviceID matches the request. With no match, or an empty list,
	 * returnMap gets no "oneDevice" key. A null requested ID throws once the list has an entry.
	 */
	void getOneDevice(){
		String deviceId = (String) getDataMap.get("DeviceID");
		for(Map<String, Object> tempmap:devicesList){
			if(deviceId.equals(tempmap.get("DeviceID"))){
				returnMap.put("oneDevice", tempmap);
				break;
			}
		}
	}
	/**
	 * Unboxing imageLevel throws if an entry lacks that key. Entries written by updateDevicesList
	 * always have it.
	 */
	void queryoOperatingDevice(){
		for(Map<String, Object> tempmap:devicesList){
			int imageLevel = (int) tempmap.get("imageLevel");
			if(DataValueSet.IMAGE_LEVEL_CONNECT_INIT != imageLevel){
				returnMap.put("oneDevice", tempmap);
				break;
			}
		}
	}
	/**
	 * Like getDevicesList, this switches on the full dataIndex. An unmatched value changes
	 * nothing.
	 */
	void updateDevicesList(int dataIndex){

		switch(dataIndex){
		case DataIndex.allDevices:
			updateDevicesList();
			break;
		case DataIndex.oneDevice:
			updateOneDevice();
			break;
		case DataIndex.updateCheckedStateByIndex:
			updateCheckedStateBuIndex();
			break;
		case DataIndex.updateCheckedStateById:
			updateCheckedStateById();
			break;
		case DataIndex.updateConnectState:
			updateConnectState();
			break;
		}
	}
	/**
	 * Sets imageLevel on the first entry with a matching DeviceID. The level is unboxed first, so
	 * a missing imageLevel throws before the list is searched.
	 */
	void updateConnectState(){
		String deviceId = (String) updateMap.get("DeviceID");
		int level       = (int) updateMap.get("imageLevel");
		for(Map<String, Object> tempmap:devicesList){
			if(deviceId.equals(tempmap.get("DeviceID"))){
				tempmap.put("imageLevel", level);
				break;
			}
		}
	}
	void updateCheckedStateBuIndex(){
		// A negative index means none. Indices are not bounds-checked, so one past the end throws
		// IndexOutOfBoundsException. The clear runs before the set, so equal indices leave that
		// entry checked.
		int lastCheckedIndex = (int) updateMap.get("lastCheckedIndex");
		if(0 <= lastCheckedIndex){
			devicesList.get(lastCheckedIndex).put("checkState", false);
		}
		int checkedIndex = (int) updateMap.get("checkedIndex");
		if(0 <= checkedIndex){
			devicesList.get(checkedIndex).put("checkState", true);
		}
	}
	/**
	 * Unlike the by-index variant, this clears the old index only if it is inside the list. It
	 * then checks the device by ID, so the new selection survives reordering.
	 */
	void updateCheckedStateById(){
		int lastCheckedDeviceIndex = (int) updateMap.get("lastCheckedIndex");
		if(0 <= lastCheckedDeviceIndex 
				&& lastCheckedDeviceIndex < devicesList.size() && null != devicesList.get(lastCheckedDeviceIndex)){
			devicesList.get(lastCheckedDeviceIndex).put("checkState", false);
		}
		String checkedDeviceId = (String) updateMap.get("checkedId");
		Logger.getLogger().d("checkedDeviceId " + checkedDeviceId);
		// A null checkedId only clears the old selection. An ID with no match also leaves nothing
		// checked.
		if(null != checkedDeviceId){
			for(Map<String, Object> tempmap:devicesList){
				if(checkedDeviceId.equals(tempmap.get("DeviceID"))){
					tempmap.put("checkState", true);
					break;
				}
			}
		}
	}
	/**
	 * Copies the raw imageLevel object without unboxing. A missing key therefore stores null,
	 * which later makes queryoOperatingDevice fail when it unboxes it.
	 */
	void updateOneDevice(){
		String deviceId = (String) updateMap.get("DeviceID");
		Logger.getLogger().d("deviceId = "+deviceId);
		for(Map<String, Object> tempmap:devicesList){
			if(deviceId.equals(tempmap.get("DeviceID"))){
				tempmap.put("imageLevel", updateMap.get("imageLevel"));
				break;
			}
		}
	}
	/**
	 * Merges a fresh server list into the existing list in place. It keeps the checked device's
	 * imageLevel, resets every other entry, rebuilds each field, sorts by online state and sends
	 * an update broadcast.
	 */
	void updateDevicesList(){
		String checkedDeviceId = null;
		Map<String, Object> checkedMap = null;
		// Finds the first checked entry and saves its ID and imageLevel before the entry maps are
		// overwritten position by position below.
		if(null != devicesList){   // 局部更新列表，不 new 新列表
			for(Map<String, Object> tempmap:devicesList){
				// Unboxing assumes every entry has checkState, which holds once this method has
				// filled the list.
				if((boolean) tempmap.get("checkState")){
					checkedMap = new HashMap<String, Object>();
					checkedDeviceId = (String) tempmap.get("DeviceID");
					checkedMap.put("imageLevel", tempmap.get("imageLevel"));
					
					checkedMap.put("checkState", true);
					Logger.getLogger().d("checkedMap " + checkedMap);
					
					break;
				}
			}
		}else{
			devicesList = new ArrayList<Map<String,Object>>();
		}
		// This list's entries must carry DeviceID, DeviceName, NATType and DeviceState, with
		// DeviceState as a numeric String.
		ArrayList<Map<String, Object>> devicesListServer = (ArrayList<Map<String, Object>>) updateMap.get("devicesList");
		// Makes the local size match the server size. With 1 local and 3 server entries, two empty
		// maps are added. With 3 local and 2 server entries, index 2 is removed.
		if(devicesList.size() < devicesListServer.size()){
			int diffSize = devicesListServer.size() - devicesList.size();
			for(int i = 0; i < diffSize; i++){
				Map<String, Object> map = new HashMap<String, Object>();
				devicesList.add(map);
			}
		}else{
			// Always removes at the server size, so the list shrinks from the tail and the leading
			// maps are reused.
			while(devicesList.size() > devicesListServer.size()){
				devicesList.remove(devicesListServer.size());
			}
		}
		// Stays true unless the previously checked ID is still in the new list. In that case the
		// first entry after sorting gets checked instead.
		boolean isNeedSetDefaultCheckedDevice = true;
		for(int i = 0; i < devicesList.size(); i++){
			Map<String, Object> mapLocal = (Map<String, Object>) devicesList.get(i);
			Map<String, Object> mapServer = (Map<String, Object>) devicesListServer.get(i);
			String id = (String) mapServer.get("DeviceID");
			// Compared by ID rather than position, so the checked device keeps its selection and
			// connection level even if its index changed. When there is no checked ID, this is
			// equals(null), which is false.
			if(id.equals(checkedDeviceId)){
				mapLocal.put("imageLevel", checkedMap.get("imageLevel"));
				mapLocal.put("checkState", true);
				isNeedSetDefaultCheckedDevice = false;
			}else{
				mapLocal.put("imageLevel", DataValueSet.IMAGE_LEVEL_CONNECT_INIT);
				mapLocal.put("checkState", false);
			}
			// Every field below is overwritten, because position i may have held a different
			// device before this update.
			mapLocal.put("DeviceName", mapServer.get("DeviceName"));
			mapLocal.put("DeviceID", mapServer.get("DeviceID"));
			// "0" means online and any other number means offline. A value that is not numeric
			// throws NumberFormatException.
			int iDeviceState = Integer.valueOf((String)mapServer.get("DeviceState"));
			if ( 0 == iDeviceState )
			{
				mapLocal.put("onlineState", DataValueSet.ONLINE);
			}
			else
			{
				mapLocal.put("onlineState", DataValueSet.OFFLINE);
			}
			mapLocal.put("NATType", mapServer.get("NATType"));
		}
		Logger.getLogger().d("devicesList:" + devicesList);
		class MYComparator implements Comparator<Map<String, Object>>{

			@Override
			public int compare(Map<String, Object> leftMap,
					Map<String, Object> rightMap) {
				Logger.getLogger().d("leftMap:" + leftMap);
				Logger.getLogger().d("rightMap:" + rightMap);
				
				int iLeft = (int) leftMap.get("onlineState");
				int iRight = (int) rightMap.get("onlineState");
				
				// Subtracting the two values orders entries by ascending onlineState, so the
				// constant with the smaller value comes first.
				return iLeft - iRight;
			}
		}
		MYComparator comp = new MYComparator(); 
		// Collections.sort is stable, so devices with the same online state keep their server
		// order.
		Collections.sort(devicesList,comp);
		// Runs after sorting, so the default choice is the first device in sorted order rather
		// than the first one from the server.
		if(isNeedSetDefaultCheckedDevice){
			if(0 < devicesList.size()){
				devicesList.get(0).put("checkState", true);
			}
		}
		// Sent with no extras. Receivers must read the new list back through getData.
		Intent intent = new Intent();
		intent.setAction("com.koolvpn.data.UPDATE_DATA");
		sendBroadcast(intent);
	}
	/**
	 * Reads updateMap, so it only works while updateData is running. At any other time updateMap
	 * is null and this throws.
	 */
	public void setLoginInfo(){
		username = (String) updateMap.get("User");
		token    = (String) updateMap.get("Token");
	}
	/**
	 * Ignores dataIndex. resetReturnMap clears the map getData just made, and User and Token are
	 * then added as they stand.
	 */
	public void getLoginInfo(int dataIndex){
		resetReturnMap();
		returnMap.put("User", username);
		returnMap.put("Token", token);
	}
	/**
	 * Creates returnMap if it is missing and otherwise empties it in place, so whatever holds the
	 * current map sees it emptied.
	 */
	void resetReturnMap(){
		if(null == returnMap){
			returnMap = new HashMap<String, Object>();
		}else{
			returnMap.clear();
		}
	}
	public String getUserName(){
		return username;
	}
	public String getToken(){
		return token;
	}


	public int getValidDate()
	{ 
		return validDate; 
	}
	public void setValidDate(int date)
	{
		this.validDate = date;
	}
	
	public int getNATType()
	{
		return NATType; 
	} 
	public void setNATType( int argNATType )
	{
		this.NATType = argNATType;
	}
	

	public int getProtocolType()
	{ 
		return ProtocolType; 
	} 
	public void setProtocolType( int argProtocolType)
	{
		this.ProtocolType = argProtocolType;
	}
	
	public String getConnectID(){ 
		return connectID; 
	} 
	public void setConnectID( String argConnectID )
	{
		this.connectID = argConnectID;
	}
	/**
	 * Must run before any method that uses MainActivityHandle. It also caches the version string
	 * from the activity.
	 */
	public void setHandle( MainActivity input )
	{
		MainActivityHandle = input;
		strVersion = MainActivityHandle.getAppInfo();
	}
	/**
	 * Copies the known keys in whatever order the map iterates. A DeviceID entry and test mode
	 * both write strDeviceID, so which one wins depends on that order.
	 */
	public void setLoginInfo( Map<String,Object> map )
	{
		if ( map != null )
		{
			 for ( Map.Entry<String ,Object> entry : map.entrySet() )
			 {
			 	if ( entry.getKey().equals("User") )
			 	{
			 		username = (String)entry.getValue();
			 		// The input map never changes bIstTest. A value set elsewhere decides whether
			 		// test mode forces online state and the fixed device ID.
			 		if ( bIstTest )
			 		{
			 			// 测试账号使用固定的设备ID
			 			bIstTest = true;
			 			iOnlineState = DataValueSet.ONLINE;
			 			strDeviceID = "000000000000";
			 		}
			 		else
					{
						bIstTest = false;
					}
			 	}
			 	else if ( entry.getKey().equals("DeviceID") )
			 	{
			 		strDeviceID = (String)entry.getValue();
			 	}
			 	else if ( entry.getKey().equals("Token") )
			 	{
			 		token = (String)entry.getValue();
			 	}
			 	else if ( entry.getKey().equals("ValidDate") )
			 	{
			 		// ValidDate must be a decimal String. Anything else throws
			 		// NumberFormatException partway through, leaving earlier keys already applied.
			 		validDate = Integer.valueOf((String)entry.getValue());
			 	}	
			 }
			// Sent once after the loop, even when the map is empty.
			sendBroadcast(new Intent("com.braravel.STATE_INFO_CHANGE"));
		}
		else
		{
			Logger.getLogger().d("updataStateInfo no update ");
		}
	}
	/**
	 * Returns a new map on each call, unlike getLoginInfo(int), which fills the shared returnMap.
	 */
	public Map<String,Object>  getLoginInfo()
	{
		Map<String,Object>  map = new HashMap<String, Object>();
		map.put("User", username);
		map.put("Token", token);
		return map;
	}
	
	public void saveConnectDeviceInfo(String deviceid)
	{
		// Uses the activity as the preferences context, so setHandle must already have run.
		SharedPreferences sPreference = PreferenceManager.getDefaultSharedPreferences(MainActivityHandle);
		SharedPreferences.Editor editor = sPreference.edit();
		//存入数据
		String key = DataModel.getInstance().getUserName()+ DEVICEID_KEY_SUFFIX;
		Logger.getLogger().d("key : " + key);
		editor.putString(key, deviceid);
		Logger.getLogger().d("DEVICE_ID: " + deviceid);
		// commit writes to storage synchronously before returning, on the calling thread.
		editor.commit();
	}
	
	/**
	 * Reads the same per-user key that saveConnectDeviceInfo writes, for example "u1__deviceId".
	 * It returns "" if nothing was saved for that user.
	 */
	public String getLastConnectSuccessDeviceID()
	{
		SharedPreferences sPreference = PreferenceManager.getDefaultSharedPreferences(MainActivityHandle);
		String key = DataModel.getInstance().getUserName()+ DEVICEID_KEY_SUFFIX;
		Logger.getLogger().d("getLastConnectSuccessDeviceID key : " + key);
		return sPreference.getString(key	, "");
	}
	/**
	 * Handles three keys in map iteration order. If RemoteStateList comes before RemoteState, the
	 * list is checked against the old remote value.
	 */
	public void updataStateInfo( Map<String,Object> map )
	{
		if ( map != null )
		{
			 for ( Map.Entry<String ,Object> entry : map.entrySet() )
			 {
			 	if ( entry.getKey().equals("CurrentState") )
			 	{
			 		strCurrentState = (String)entry.getValue();
			 	}
			 	else if ( entry.getKey().equals("RemoteState") )
			 	{
			 		// In test mode, any remote value that is sent in is replaced by "", and that
			 		// empty value is what gets persisted.
			 		if ( bIstTest )
			 		{
			 			strRemoteState = "";
			 		}
			 		else
					{
						strRemoteState = (String)entry.getValue();
					}
			 		// Persists every change to the remote state so the constructor can restore it.
			 		// The request counter is then reset for the current network.
			 		SharedPreferences sPreference = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = sPreference.edit();
					//存入数据
					editor.putString(LAST_STATE, strRemoteState);
					editor.commit();
			 		resetRequestCout();
			 	}
			 	else if ( entry.getKey().equals("RemoteStateList") )
			 	{
			 		// The value must be a String[], and any other type throws ClassCastException.
			 		// Empty names are skipped.
			 		String[] tmpList = (String[])entry.getValue();
			 		listStateName.clear();
			 		//state list是否包含当前remote状态
			 		boolean bHasRemote = false;
			 		for ( int i = 0; i < tmpList.length; i ++ )
			 		{
			 			if( tmpList[i].length() > 0 )
			 			{
			 				listStateName.add(tmpList[i]);
			 				if ( strRemoteState.equals(tmpList[i]))
							{
								bHasRemote = true;
							}
			 			}
			 		}
			 		//断开连接的时候不要将remote状态添加到状态列表
			 		if ( !bHasRemote && DataValueSet.IMAGE_LEVEL_CONNECT_INIT != iConnnectState )
			 		{
			 			// While connected, a remote state the server no longer lists is kept at
			 			// the front. For example, remote "CN" with list {US, JP} becomes [CN, US,
			 			// JP].
			 			listStateName.add(0,strRemoteState);
			 		}
			 		// Makes sure the remote state is in the list. With list [US, JP], remote "CN"
			 		// and no connection, nothing was prepended above, so remote becomes "US".
			 		if ( listStateName.size() > 0 )
			 		{
			 			if ( strRemoteState.equals("") )
			 			{
			 				strRemoteState = listStateName.get(0);
			 			}
			 			else
						{
				 			//remote不在state列表中，当前状态不合法,切换到默认
				 			int inState = 0;
				 			for( inState = 0; inState < listStateName.size(); inState ++ )
				 			{
				 				if ( strRemoteState.equals(listStateName.get(inState)) )
								{
									break;
								}
				 			}
				 			if ( inState >= listStateName.size() )
							{
								strRemoteState = listStateName.get(0);
							}
						}
			 		}
			 		else
					{
						// No usable names means no remote state.
						strRemoteState = "";
					}
			 	}
			 }
			// Sent once after all entries, whether or not any key matched.
			sendBroadcast(new Intent("com.braravel.STATE_INFO_CHANGE"));
		}
		else
		{
			Logger.getLogger().d("updataStateInfo no update ");
		}
	}
	
	/**
	 * Applies User, DeviceID, DeviceState and Token entries in iteration order, then sends a
	 * single change broadcast.
	 */
	public void updataUserInfo( Map<String,Object> map )
	{
		if ( map != null )
		{
			 for ( Map.Entry<String ,Object> entry : map.entrySet() )
			 {
			 	if ( entry.getKey().equals("User") )
			 	{
			 		username = (String)entry.getValue();
			 	}
			 	else if ( entry.getKey().equals("DeviceID") )
			 	{
			 		strDeviceID = (String)entry.getValue();
			 	}
			 	else if ( entry.getKey().equals("DeviceState") )
			 	{
			 		// DeviceState must be a decimal String, and its integer is compared directly
			 		// with DataValueSet.OFFLINE.
			 		iOnlineState = Integer.valueOf((String)entry.getValue());
			 		//设备离线,自动disconnect
			 		if ( DataValueSet.OFFLINE == iOnlineState && DataValueSet.IMAGE_LEVEL_CONNECT_INIT != iConnnectState )
			 		{
			 			// Asks for a disconnect only when the device has gone offline while a
			 			// connection is not in its initial state. An offline report while idle
			 			// sends nothing.
			 			sendBroadcast(new Intent("com.koolvpn.data.NEED_DISCONNECT_DEVICE"));
			 		}
			 	}
			 	else if ( entry.getKey().equals("Token") )
			 	{
			 		token = (String)entry.getValue();
			 	}
			 }
			sendBroadcast(new Intent("com.braravel.STATE_INFO_CHANGE"));
		}
		else
		{
			Logger.getLogger().d("updataStateInfo no update ");
		}
	}
	
	/**
	 * Stores the new state before broadcasting, so receivers that read iConnnectState see the new
	 * value.
	 */
	public void updataConnectState( int iState )
	{
		iConnnectState = iState;
		sendBroadcast(new Intent("com.braravel.CONNECT_CHANGE"));
		Logger.getLogger().d("iConnnectState"+iConnnectState);
	}
	
	/**
	 * Hands the map to MainActivity's message queue under the config-update code. No field here is
	 * changed.
	 */
	public void setConfig( HashMap<String, Object > msgMap )
	{
		MainActivityHandle.sendMessage( ConstValue.QUEUE_MESSAGE_UpudataConfig, msgMap);
	}
	
	/**
	 * TunnelProtocol must be an Integer, and a missing key throws NullPointerException on
	 * unboxing.
	 */
	public void updataConfig( Map<String,Object> map )
	{
		iTunnelProtocol = (int)map.get("TunnelProtocol");
		Logger.getLogger().d("iTunnelProtocol"+iTunnelProtocol);
	}
	
	/**
	 * Sends a queue message asking for the value of the name TunnelProtocol. updataConfig is the
	 * method that stores a TunnelProtocol value into iTunnelProtocol.
	 */
	public void loadConfig( )
	{
		List<String> configName = new ArrayList<String>();
		configName.add("TunnelProtocol");
		HashMap<String, Object> message = new HashMap<String, Object>();
		message.put("Config_NameList", configName);
		MainActivityHandle.sendMessage( ConstValue.QUEUE_MESSAGE_GetConfig, message);
	}
	/**
	 * Uses the context stored at construction, not MainActivityHandle, so broadcasts work before
	 * setHandle.
	 */
	public void sendBroadcast(Intent intent){
		context.sendBroadcast(intent);
	}
	/**
	 * Passes the map straight to MainActivity's commitMsg, so setHandle must already have run.
	 */
	public void sendMessage( HashMap<String, Object> msgMap )
	{
		MainActivityHandle.commitMsg( msgMap ) ;
	}
}
