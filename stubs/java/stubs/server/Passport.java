/*
 * Stand-in for the AlteRio passport API (sandbox http://test-bill.gamesdk.example:82/api/).
 * Keeps the accounts it is given (addAccount) and answers:
 *   Login             form UserName, Password (the password MD5), Sign, AppId
 *   Guest/GuestLogin  form UserType=50, DeviceId (a device's first guest login makes its guest account)
 *   Guest/Bind        form Token, UserName, Password: the account page binds a guest to a name and password
 *   thirdlogin        JSON body (Facebook: "" = the Facebook user id, AccessToken, UserType=4, AppId)
 * with JSON UId, UserName, Token, ChangedPassword, BindType, UserType (and FirstLogin for thirdlogin);
 * unknown accounts and wrong passwords get {"Message": ...} and no UId.
 */
package stubs.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Passport {

	/** BindType "" = nothing bound (a guest); ChangedPassword "0" = the password must be changed first. */
	static class Account {
		String uid, userName, pwMD5, userType, changedPassword, bindType, token;
	}

	private static final AtomicInteger nextId = new AtomicInteger(100001);
	/** by user name; guests by "guest:" + DeviceId; third-party by "<UserType>:" + id */
	private static final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();

	/** Adds (or replaces) an account; returns its UId. */
	public static String addAccount(String userName, String pwMD5, String userType, String changedPassword, String bindType) {
		Account a = new Account();
		a.uid = String.valueOf(nextId.getAndIncrement());
		a.userName = userName;
		a.pwMD5 = pwMD5;
		a.userType = userType;
		a.changedPassword = changedPassword;
		a.bindType = bindType;
		accounts.put(userName, a);
		return a.uid;
	}

	/** A fresh start: no accounts. */
	static void install(final GameServer s) {
		accounts.clear();
		s.handle("/api/Login", form -> {
			Account a = accounts.get(String.valueOf(form.get("UserName")));
			if (a == null || a.pwMD5 == null || !a.pwMD5.equals(form.get("Password"))) {
				return refuse("Wrong user name or password");
			}
			return reply(a, null);
		});
		s.handle("/api/Guest/GuestLogin", form -> {
			String device = form.get("DeviceId");
			if (device == null || device.length() == 0) {
				return refuse("No device id");
			}
			Account a = accounts.get("guest:" + device);
			if (a == null) {
				a = new Account();
				a.uid = String.valueOf(nextId.getAndIncrement());
				a.userName = "guest" + a.uid;
				a.userType = "50";
				a.changedPassword = "1";
				a.bindType = "";
				accounts.put("guest:" + device, a);
			}
			return reply(a, null);
		});
		s.handle("/api/Guest/Bind", form -> {
			Account guest = null;
			for (Account a : accounts.values()) {
				if (a.token != null && a.token.equals(form.get("Token")) && "50".equals(a.userType)) {
					guest = a;
				}
			}
			String name = form.get("UserName");
			if (guest == null || name == null || name.length() == 0 || accounts.containsKey(name)) {
				return refuse("Cannot bind this account");
			}
			guest.userName = name;
			guest.pwMD5 = form.get("Password");
			guest.userType = "1";
			guest.bindType = "1";
			accounts.put(name, guest);
			return reply(guest, null);
		});
		s.handle("/api/thirdlogin", form -> {
			// The app posts a JSON body, which the server's form decoding does not read: take it from the log.
			JSONObject body = null;
			synchronized (s.requests) {
				for (int i = s.requests.size() - 1; i >= 0 && body == null; i--) {
					String r = s.requests.get(i);
					if (r.startsWith("POST /api/thirdlogin ")) {
						body = new JSONObject(r.substring("POST /api/thirdlogin ".length()));
					}
				}
			}
			String token = body == null ? "" : body.optString("AccessToken");
			String type = body == null ? "" : body.optString("UserType");
			String id = body == null ? "" : body.optString("");
			if (token.length() == 0 || id.length() == 0) {
				return refuse("No third-party token");
			}
			Account a = accounts.get(type + ":" + id);
			boolean first = a == null;
			if (first) {
				a = new Account();
				a.uid = String.valueOf(nextId.getAndIncrement());
				a.userName = "fb" + id;
				a.userType = type;
				a.changedPassword = "1";
				a.bindType = type;
				accounts.put(type + ":" + id, a);
			}
			return reply(a, first);
		});
	}

	private static String refuse(String message) throws Exception {
		return new JSONObject().put("Message", message).toString();
	}

	private static String reply(Account a, Boolean firstLogin) throws Exception {
		a.token = UUID.randomUUID().toString().replace("-", "");
		JSONObject json = new JSONObject()
				.put("UId", a.uid)
				.put("UserName", a.userName)
				.put("Token", a.token)
				.put("ChangedPassword", a.changedPassword)
				.put("BindType", a.bindType)
				.put("UserType", a.userType);
		if (firstLogin != null) {
			json.put("FirstLogin", firstLogin.booleanValue());
		}
		return json.toString();
	}
}
