/*
 * Stand-in, in process, for the sign-in service and the server that commands the devices, which
 * sit behind the native channel library (see p2pchannal.c). It keeps accounts, devices, clients
 * and sessions in memory and answers each request from its input through
 * P2pchannalManager.recverMessage. It grants no trial (25) and sells nothing (renew answers 15).
 * Settings (system properties): stub.areas, stub.packageVersion, stub.packageUrl, stub.natType,
 * stub.protocolType, stub.tunAddress, stub.dns.
 */
package stubs;

import com.braravel.service.ConstValue;
import com.braravel.service.P2pchannalManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class ChannelServer {
	static final long VALID_SECONDS = 30L * 24 * 3600;

	static class Account {
		String password, email;
		long validUntil;
		Map<String, String> clients = new LinkedHashMap<>();
	}

	static class Session {
		String user, connectId, area = "", pendingEmail, pendingCode;
	}

	static Map<String, Account> accounts = new HashMap<>();
	static Map<String, String> deviceOwner = new LinkedHashMap<>();
	static Map<String, String> deviceName = new HashMap<>();
	static Map<String, Session> sessions = new HashMap<>();
	static Map<String, Object> config = new HashMap<>();
	static P2pchannalManager manager;
	static int socketFd;
	static Random random = new Random();

	/** Forgets every account, device, session and setting kept so far. */
	public static void reset() {
		accounts.clear();
		deviceOwner.clear();
		deviceName.clear();
		sessions.clear();
		config.clear();
	}

	public static int init(P2pchannalManager m, Object parm, int fd) {
		manager = m;
		socketFd = fd;
		return 0;
	}

	public static int release(P2pchannalManager m, Object unused, int fd) {
		manager = null;
		return 0;
	}

	@SuppressWarnings("unchecked")
	public static int updataConfig(P2pchannalManager m, Object message, int fd) {
		config.putAll((Map<String, Object>) message);
		return 0;
	}

	public static Map<String, Object> getConfig(List<String> names) {
		HashMap<String, Object> out = new HashMap<>();
		for (String name : names)
			out.put(name, Integer.valueOf(String.valueOf(config.getOrDefault(name, "0"))));
		return out;
	}

	@SuppressWarnings("unchecked")
	public static int sendMessage(P2pchannalManager m, Object message, int fd) {
		Map<String, Object> req = (Map<String, Object>) message;
		int id = Integer.parseInt((String) req.get("MessageID"));
		HashMap<String, Object> answer = new HashMap<>();
		answer.put("MessageID", String.valueOf(id - ConstValue.MSGID_UserRegisterReq + ConstValue.MSGID_UserRegisterRsp));
		if (id == ConstValue.MSGID_Polling_Req)
			answer.put("QueryType", s(req, "QueryType"));
		answer.put("ResultCode", String.valueOf(handle(id, req, answer)));
		m.recverMessage(answer);
		return 0;
	}

	static String s(Map<String, Object> req, String key) {
		Object v = req.get(key);
		return v == null ? "" : v.toString();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static int handle(int id, Map<String, Object> req, HashMap<String, Object> answer) {
		String user = s(req, "User");
		Account account = accounts.get(user);
		switch (id) {
		case ConstValue.MSGID_UserRegisterReq: // register
			if (account != null)
				return 5;
			if (ownedByOther(s(req, "DeviceID"), user))
				return 13;
			account = new Account();
			account.password = s(req, "Password");
			account.email = s(req, "Email");
			account.validUntil = now() + VALID_SECONDS;
			accounts.put(user, account);
			own(s(req, "DeviceID"), user);
			return 0;
		case ConstValue.MSGID_UserModifyPasswordReq: // change password
			if (account == null)
				return 2;
			if (!account.password.equals(s(req, "OldPassword")))
				return 3;
			account.password = s(req, "NewPassword");
			return 0;
		case 268500995: // login
			if (user.equals("test"))
				return 25;
			if (account == null)
				return 2;
			if (!account.password.equals(s(req, "Password")))
				return 3;
			if (account.validUntil < now())
				return 16;
			Session session = new Session();
			session.user = user;
			String token = UUID.randomUUID().toString().replace("-", "");
			sessions.put(token, session);
			account.clients.putIfAbsent(s(req, "ClientID"), s(req, "ClientID"));
			answer.put("Token", token);
			answer.put("ValidDate", String.valueOf(account.validUntil));
			return 0;
		case 268501017: // renew: the billing stand-in always answers unpaid
			return 15;
		case ConstValue.MSGID_ResetAccountReq: // reset password
			if (account == null)
				return 2;
			if (!user.equals(deviceOwner.get(s(req, "DeviceID"))))
				return 22;
			account.password = s(req, "NewPassword");
			return 0;
		default:
			break;
		}
		Session session = sessions.get(s(req, "Token"));
		if (session == null)
			return 7;
		account = accounts.get(session.user);
		String device = s(req, "DeviceID");
		switch (id) {
		case ConstValue.MSGID_UserLogOutReq: // logout
			sessions.remove(s(req, "Token"));
			return 0;
		case ConstValue.MSGID_UserBindDeviceReq: // bind
			if (ownedByOther(device, session.user))
				return 13;
			own(device, session.user);
			return 0;
		case ConstValue.MSGID_UserUnBindDeviceReq: // unbind
			if (!session.user.equals(deviceOwner.get(device)))
				return 9;
			deviceOwner.remove(device);
			deviceName.remove(device);
			return 0;
		case ConstValue.MSGID_ModifyDeviceInfoReq: // rename device
			if (!session.user.equals(deviceOwner.get(device)))
				return 9;
			deviceName.put(device, s(req, "DeviceName"));
			return 0;
		case ConstValue.MSGID_P2PConnectReq: // connect
			if (!session.user.equals(deviceOwner.get(device)))
				return 9;
			if (!areas().contains(s(req, "RemoteState")))
				return 24;
			if (manager.operatorTun(0, System.getProperty("stub.tunAddress", "10.7.0.2"),
					System.getProperty("stub.dns", "10.7.0.1"), String.valueOf(socketFd)) <= 0)
				return ConstValue.UI_INER_EORROR_VPNSERVICE_ERR;
			session.connectId = UUID.randomUUID().toString().replace("-", "");
			session.area = s(req, "RemoteState");
			answer.put("ConnectID", session.connectId);
			return 0;
		case ConstValue.MSGID_P2PStateReq: // disconnect
			if (session.connectId == null || !session.connectId.equals(s(req, "ConnectID")))
				return 9;
			manager.operatorTun(1, "", "", "");
			session.connectId = null;
			session.area = "";
			return 0;
		case ConstValue.MSGID_QueryClientsListReq: { // clients list
			ArrayList<HashMap<String, String>> list = new ArrayList<>();
			for (Map.Entry<String, String> client : account.clients.entrySet()) {
				HashMap<String, String> entry = new HashMap<>();
				entry.put("ClientID", client.getKey());
				entry.put("Name", client.getValue());
				list.add(entry);
			}
			answer.put("ClientList", list);
			return 0;
		}
		case ConstValue.MSGID_ModifyClientInfoReq: // rename client
			if (!account.clients.containsKey(s(req, "ClientID")))
				return 9;
			account.clients.put(s(req, "ClientID"), s(req, "Name"));
			return 0;
		case ConstValue.MSGID_DeleteClientReq: // delete client
			if (!session.user.equals(deviceOwner.get(device)))
				return 22;
			account.clients.remove(s(req, "ClientID"));
			return 0;
		case ConstValue.MSGID_Polling_Req: // query
			return query(Integer.parseInt(s(req, "QueryType")), session, answer);
		case ConstValue.MSGID_ModifyUsernameReq: // change user name
			if (!account.password.equals(s(req, "Password")))
				return 3;
			if (accounts.containsKey(user))
				return 5;
			accounts.put(user, accounts.remove(session.user));
			for (Map.Entry<String, String> owner : deviceOwner.entrySet())
				if (owner.getValue().equals(session.user))
					owner.setValue(user);
			for (Session other : sessions.values())
				if (other.user.equals(session.user) && other != session)
					other.user = user;
			session.user = user;
			return 0;
		case ConstValue.MSGID_ModifyEmailReq: // change e-mail: the code comes back with the same e-mail and password
			if (!account.password.equals(s(req, "Password")))
				return 3;
			if (s(req, "VerifyCode").isEmpty()) {
				session.pendingEmail = s(req, "Email");
				session.pendingCode = String.format("%06d", random.nextInt(1000000));
				// stands in for the mail server
				System.out.println("ChannelServer: verification code for " + session.pendingEmail + ": " + session.pendingCode);
				return 0;
			}
			if (session.pendingCode == null || !session.pendingCode.equals(s(req, "VerifyCode"))
					|| !session.pendingEmail.equals(s(req, "Email")))
				return 18;
			account.email = session.pendingEmail;
			session.pendingCode = null;
			return 0;
		default:
			return 1;
		}
	}

	static int query(int type, Session session, HashMap<String, Object> answer) {
		if ((type & ConstValue.MSG_QUERYTYPE_CLIENT) > 0) {
			ArrayList<HashMap<String, String>> list = new ArrayList<>();
			for (Map.Entry<String, String> owner : deviceOwner.entrySet()) {
				if (!owner.getValue().equals(session.user))
					continue;
				HashMap<String, String> device = new HashMap<>();
				device.put("DeviceID", owner.getKey());
				device.put("DeviceName", deviceName.get(owner.getKey()));
				device.put("DeviceState", "0");
				device.put("NATType", System.getProperty("stub.natType", "1"));
				list.add(device);
			}
			answer.put("DeviceList", list);
		}
		if ((type & ConstValue.MSG_QUERYTYPE_VERSION) > 0) {
			answer.put("PackageVersion", System.getProperty("stub.packageVersion", ""));
			answer.put("PackageURL", System.getProperty("stub.packageUrl", ""));
		}
		if ((type & ConstValue.MSG_QUERYTYPE_AREALIST) > 0) {
			answer.put("CurrentState", session.area);
			answer.put("RemoteStateList", System.getProperty("stub.areas", "JP;US;DE"));
		}
		if ((type & ConstValue.MSG_QUERYTYPE_NATCHECK) > 0) {
			HashMap<String, Object> notice = new HashMap<>();
			notice.put("MessageID", String.valueOf(ConstValue.MSG_TYPE_NATCHECKRSP));
			notice.put("ResultCode", "0");
			notice.put("ProtocolType", System.getProperty("stub.protocolType", "0"));
			notice.put("NATType", System.getProperty("stub.natType", "1"));
			manager.notifyCallBack(notice);
		}
		return 0;
	}

	static List<String> areas() {
		List<String> out = new ArrayList<>();
		for (String area : System.getProperty("stub.areas", "JP;US;DE").split(";"))
			out.add(area);
		return out;
	}

	static boolean ownedByOther(String device, String user) {
		String owner = deviceOwner.get(device);
		return owner != null && !owner.equals(user);
	}

	static void own(String device, String user) {
		deviceOwner.put(device, user);
		deviceName.putIfAbsent(device, device);
	}
}
