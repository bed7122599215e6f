/*
 * Collects the constants that the service classes share: string keys for the maps sent as
 * messages, numeric message and result codes, input-format patterns and intent action names.
 * Because this is an interface, every field is implicitly public static final. Compile-time
 * constants such as these are copied into each class that uses them. Request and response IDs come
 * in pairs with matching names, and the QUEUE_MESSAGE_ values label the Handler messages that
 * KSVPNService and P2pchannalManager post.
 */
package com.braravel.service;

public interface ConstValue {
	int MSGID_ModifyUserinfo = 3;	//修改用户信息

	//消息提交时，使用的变量
	String QUERYTYPE = "QueryType";
	String LOCAL_FLAG = "LocalFlag";		//本地处理动作标识
	String CONNECT_ID = "ConnectID";	
	String MSG_ID = "MessageID";
	String EMAIL = "Email";
	String USERNAME = "User";
	String VERSION_UPDATE_URL = "http://192.168.26.95:99/update/version.xml";
	String PASSWD = "Password";
	String OLD_PASSWD = "OldPassword";
	String NEW_PASSWORD = "NewPassword";
	/**
	 * Verification codes must be 1 to 10 characters, each a letter, digit or underscore; for
	 * example "ab_12" passes and "ab-12" fails on the hyphen.
	 */
	String VERIFY_CODE_FORMAT_REGEXP="^[a-zA-Z0-9_]{1,10}$";
	String PAY_CODE_FORMAT_REGEXP="^[a-zA-Z0-9_]{1,36}$";
	String PASSWORD_FORMAT_REGEXP="^[^\\u4e00-\\uf9a5\\s]{8,36}$";			
	String CONFIG_NAMELIST = "Config_NameList";
	String PROTOCLO_TYP = "ProtocolType";
	String REGIST_VERIFYCODE = "VerifyCode";
	/**
	 * Usernames use the same character set as verification codes, but may run up to 58 characters.
	 */
	String USERNAME_FORMAT_REGEXP="^[a-zA-Z0-9_]{1,58}$";			
	String KEY_RETRY = "Retry";
	String PAY_CODE = "PayCode";
	/**
	 * Requires word characters, an @ and at least one dot-joined part after the domain; dots,
	 * hyphens and plus signs may join word runs before the @, so "a.b+c@x-y.com" matches.
	 */
	String EMAIL_FORMAT_REGEXP="^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
	String DEVICE_ID = "DeviceID";
	String[] EMAIL_SUFFIX_SET = {"@hotmail.com","@gmail.com","@yahoo.com","@163.com","@sina.com","@yeah.net"};
	/**
	 * Device IDs follow the pay-code rule: 1 to 36 letters, digits or underscores.
	 */
	String DEVICE_ID_FORMAT_REGEXP="^[a-zA-Z0-9_]{1,36}$";			;
	String CLIENT_ID = "ClientID";
	String CLIENT_NAME = "Name";
	
	//消息返回使用的变量
	String	OPERATE_RESULT = "OperateResult";	//登陆操作结果
	String OPERATE_FAILED = "Failed";	//登陆操作结果
	/**
	 * Holds 63 characters (10 digits, 26 lowercase letters, 26 uppercase letters and the
	 * underscore), the same set that the [a-zA-Z0-9_] patterns above accept.
	 */
	String DIGITS_NUMBERIC_CHARCTER_UNDERLINE = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_";
	int UI_EORROR_WaitEquipmentUpdate = 12;
	String OPERATE_SUCCESS = "Success";
	int UI_EORROR_UnbundlingFailure = 11;		//取消绑定失败
	int UI_EORROR_EquipmentNotOnline = 10;		//设备不在线
	int UI_EORROR_WithoutPermission = 9;		//没有权限
	int UI_EORROR_DeviceNotExist = 8;		//设备不存在
	int UI_EORROR_TokenInvalid = 7;		//token到期
	String OPERATE_START = "Start";//操作开始标识
	int UI_EORROR_EmailRepetition = 6;//email重复
	String OPERATE_TYPE = "OperateType";
	int UI_EORROR_UserRepetition = 5;	//用户重复
	String KEY_REMOTESTATE = "RemoteState";
	int UI_EORROR_UserStatusInvalid = 4;	//用户登陆状态无效
	String KEY_CURRENTSTATE = "CurrentState";
	int UI_EORROR_PasswordInvalid = 3;	//密码无效
	String CLIENT_LIST = "ClientList";
	int UI_EORROR_UserInvalid = 2;		//用户无效
	String PUSH_TEXT = "Text";
	int UI_EORROR_DatabaseAbnormal = 1;
	/**
	 * UI_OK is 0 and the UI_EORROR_ codes are positive, in one group from 1 to 25 and another from
	 * 1000.
	 */
	int UI_OK = 0;
	/**
	 * Version-check results share numbers with error codes: NEED_UPDATE and UI_EORROR_NeedToRenew
	 * are both 16, NONE_UPDATE and UI_EORROR_NeedValidationCode are both 17, and this code and
	 * UI_EORROR_VerificationCodeEorror are both 18, so a code can only be read together with the
	 * message it arrives in.
	 */
	int GET_VERSION_FILE_FAILED = 18;
	String PACKAGE_URL = "PackageURL";
	/**
	 * KSVPNService.exitService sends this value as the string "0" under MSG_ID, not as an int.
	 */
	int MSG_TYPE_NET_RESET = 0;
	String PACKAGE_VERSION = "PackageVersion";
	String PACKAGE_TYPE = "PackageType";
	String KEY_LISTSTATENAME = "RemoteStateList";
	String NODE_ID = "nodeId";
	String RESPONSE_MAP = "responseMap";
	String NOTIFY_TYPE = "NotifyType";
	/**
	 * The MSG_QUERYTYPE_ values are 1, 2, 4, 8 and 16, each a separate single bit.
	 */
	int MSG_QUERYTYPE_SERVER = 4;// 获取服务端信息
	String SEEVER_DNS = "DNS";// 服务器DNS
	String SEEVER_IP = "IP";// 服务器IP
	String SEEVER_DOMAIN = "Domain";// 服务器域名
	String NAT_TYPE = "NATType";// 本地NAT类型
	int MSG_QUERYTYPE_CLIENT = 1;
	String RETCODE = "ResultCode";// 接口调用之后反馈的错误状态码
	String DEVICE_NAME = "DeviceName";
	String USER_VALIDDATE = "ValidDate";
	String RENEW_HINT_MSG = "RenewHintMsg";//用户续费过期提示
	String DEVICE_STATE = "DeviceState";
	String INNER_IP = "InnerIP";
	String DEVICE_LIST = "DeviceList";
	
	int LOGIN_TYPE_ANDROID_MOBILE = 3;
	int MSG_TYPE_NATCHECKRSP = 1;
	/**
	 * Progress runs from PROCESS_INIT 0 through PROCESS_RUN 50 to PROCESS_COMPLETE 100, with -1
	 * outside that range for an error.
	 */
	int PROCESS_ERROR = -1;
	int    PROCESS_INIT = 0;
	int    PROCESS_RUN = 50;
	int    PROCESS_COMPLETE = 100;

	/**
	 * Intent action strings: a receiver matches the string value, not the constant's name.
	 */
	String   ACTION_PUSH_TEXT = "com.braravel.ACTION_PUSH_TEXT";;
	String ACTION_DELETE_CLIENT="com.braravel.ACTION_DELETE_CLIENT";
	String	AUTOLOGIN = "autologin";	//自动登陆接口
	int    	MSG_QUERYTYPE_VERSION = 2;// 获取服务端版本信息
	String 	LOGIN_TYPE = "LoginType";
	int MSG_QUERYTYPE_AREALIST = 16;
	int UI_EORROR_MESSAGETIMEOUT = 1007;	
	String HAS_SCANED_ALL_GUIDE_PAGES = "hasScanedAllGuidePages";	
	int FAQ_INDEX = 4;
	int SETTINGS_PAGE_INDEX = 1;
	 int NONE_UPDATE      = 17;
	 /**
	  * Request IDs carry 0x1001 in the high half and their paired response IDs carry 0x7001 with
	  * the same low half; for example, Polling_Req is 0x10010021 and Polling_Rsp is 0x70010021.
	  */
	 int MSGID_Polling_Req				= 0x10010021;
	 int MSGID_Polling_Rsp				= 0x70010021;
	 int MSGID_PushText                 = 0x10010020;
	
	/**
	 * Values for Message.what: QUEUE_MESSAGE_Notify (3) is posted by both service classes and
	 * QUEUE_MESSAGE_NetMessage (2) by P2pchannalManager, each with its map stored under the Bundle
	 * key "map".
	 */
	int QUEUE_MESSAGE_RetConfig = 6;
    int QUEUE_MESSAGE_UpudataConfig = 4;
    int QUEUE_MESSAGE_GetConfig = 5;
    int QUEUE_MESSAGE_Notify = 3;
    int QUEUE_MESSAGE_NetMessage = 2;
    int QUEUE_MESSAGE_Operation = 1;
    int QUEUE_MESSAGE_Init = 0;
    String SOCKET_TYPE = "SocketType";
    int NEED_UPDATE       = 16;
    int UI_EORROR_NeedValidationCode = 17;
    int MSG_QUERYTYPE_NATCHECK =8;
    int MSGID_Polling_State			   = 0x00000002;
    int MSGID_ClientNeedBeOffline      = 0x10010018;
	String ACTION_APP_EXIT = "com.braravel.ACTION_APP_EXIT";
	String ACTION_CLIENT_NEED_BE_OFFLINE = "com.braravel.ACTION_CLIENT_NEED_BE_OFFLINE";
	String ACTION_USER_SWITCH = "com.braravel.ACTION_USER_SWITCH";
	
	/**
	 * The value reads "UERLOGIN" while the name reads "USERLOGIN", and receivers must match the
	 * value.
	 */
	String ACTINO_USERLOGIN_TIMEOUT = "com.braravel.ACTINO_UERLOGIN_TIMEOUT";
	
    String ACTION_RENEW="com.braravel.ACTION_RENEW";
	int    MSGID_UserLoginReq         = 0x10010003;
    int    MSGID_UserLoginRsp         = 0x70010003;
    
    int    MSGID_AccountRenewReq      = 0x10010019;
    int    MSGID_AccountRenewRsp      = 0x70010019;
	int UI_EORROR_ReachachieveClientLimit = 14;//到达上限终端数
    int    MSGID_UserLogOutReq        = 0x10010004;
    int    MSGID_UserLogOutRsp        = 0x70010004;
    int    MSGID_HeartbeatReq			   = 0x10010005;
    int    MSGID_HeartbeatRsp         = 0x70010005;
    
	int    MSGID_P2PStateReq			   = 0x10010023;
    int    MSGID_P2PStateRsp          = 0x70010023;
    int UI_EORROR_PrepaidCardInvalid = 15;
    int    MSGID_ResetAccountReq	   = 0x10010028;
    int    MSGID_ResetAccountRsp 	   = 0x70010028;
    int UI_EORROR_EMAILADRESSEorror = 20;
    int UI_EORROR_SMTPEorror = 19;

    String LINK_TOKEN = "Token";
    int UI_EORROR_VerificationCodeEorror = 18;
    int UI_EORROR_DEVICEIDEorror = 22;
    int UI_EORROR_USERHASLOGGEDEorror = 23;
    int UI_EORROR_STATENODEVICE = 24;
    int UI_EORROR_TRAILCOUNTMAX = 25;
    String ACTION_USERINFO = "com.braravel.USERINFO";
    String SHARED_PREFERNCES_FILE = "sharedPreferenceVPN";
    int UI_EORROR_DEVICESTATEEorror = 21;
    int    UI_EORROR_P2PFailureInform = 1000;
    int    UI_EORROR_DEVICECONNECTTIMEOUT = 1009;
    String REMEMBER_PASSWORD = "rememberPassword";
    int    UI_EORROR_P2PEquipmentInform = 1001;
    int    UI_EORROR_DeviceListEmpty  = 1003;
    int    UI_EORROR_NetworkErr         = 1002;
    int    UI_EORROR_NeedToRenew        = 16;

	int    UI_EORROR_USERNAMEEMPTY      = 1004;
	int UI_EORROR_DeviceHasBeen = 13;	//设备已存在
	/**
	 * KSVPNService.exitService reports this code as RETCODE "99" when onUnbind tears down an open
	 * interface.
	 */
	int UI_INER_EORROR_VPNSERVICE_ERR = 99;
	int    UI_EORROR_PASSWORDEMPTY      = 1005;
	String OPERATE_STOP = "Stop";  //操作结束标识
	int    UI_EORROR_USERNOTLONGIN      = 1008;
	
	
	 String ACTION_CONNECT_CHANGE = "com.braravel.CONNECT_CHANGE";
	 String ACTION_STATE_IFNO_CHANGE = "com.braravel.STATE_INFO_CHANGE";
     String  ACTION_NATSTATE       = "com.braravel.NATSTATE";
     int    MSGID_P2PConnectReq       = 0x10010010;
     int    MSGID_P2PConnectRsp       = 0x70010010;
     
     int    MSGID_NATReq              = 0x10010011;
     int    MSGID_NATRsp              = 0x70010011;
     
     int    MSGID_P2PSendDataReq      = 0x10010012;
     int    MSGID_P2PSendDataRsp      = 0x70010012;
     int    MSGID_Update_Version      = 0x10010013;
     String  ACTION_UPDATE_VERSION     = "com.braravel.ACTION_UPDATE_VERSION";
     
     //终端管理
     int    MSGID_ModifyClientInfoReq  = 0x10010016;
     int    MSGID_ModifyClientInfoRsp  = 0x70010016;
     
     String ACTION_MODIFY_CLIENT_INFO = "com.braravel.ACTION_MODIFY_CLIENT_INFO";
     int    MSGID_QueryClientsListReq  = 0x10010015;
     int    MSGID_QueryClientsListRsp  = 0x70010015;

     int    MSGID_DeleteClientReq      = 0x10010017;
     int    MSGID_DeleteClientRsp      = 0x70010017;
     int    MSGID_UserRegisterReq      = 0x10010001;
     int    MSGID_UserRegisterRsp      = 0x70010001;
     
     int    MSGID_UserUnBindDeviceReq  = 0x10010007;
     int    MSGID_UserUnBindDeviceRsp  = 0x70010007;
     int    MSGID_ModifyDeviceInfoReq  = 0x10010008;
     int    MSGID_ModifyDeviceInfoRsp  = 0x70010008;
     int    MSGID_UserBindDeviceReq    = 0x10010006;
     int    MSGID_UserBindDeviceRsp    = 0x70010006;
     int    MSGID_UserModifyPasswordReq= 0x10010002;
     int    MSGID_UserModifyPasswordRsp= 0x70010002;
     
     int    MSGID_ModifyUsernameReq    = 0x10010026;
     int    MSGID_ModifyUsernameRsp    = 0x70010026;
     
     int    MSGID_ModifyEmailReq       = 0x10010027;
     int    MSGID_ModifyEmailRsp     	= 0x70010027;
}
