/*
 * Stand-in for the game's pay servers (pay.gamesdk.example / test-bill.gamesdk.example, port 82):
 * the pay channel list XML, the Google Pay purchase callback (checks the MD5 Sign GPPayManager makes),
 * the Codapay txn request and the Codapay / Unipin web pages. Each request is also in GameServer.requests.
 */
package stubs.server;

import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PayServer {

	/** Salt GPPayManager appends before hashing the Sign. */
	static final String SALT = "SIGN_SALT_PLACEHOLDER";

	/** Channels the list offers: name and enable flag, in order. */
	static final String[][] CHANNELS = { { "google", "1" }, { "codapaynormal", "1" }, { "codapayatm", "1" },
			{ "codapayalfamart", "1" }, { "unipin", "1" } };

	public static void install(GameServer s) {
		s.put("/pay/channels.xml", channelList(CHANNELS));

		final Set<String> orders = ConcurrentHashMap.newKeySet();
		// Google Pay callback: result 0 = credited, 1 = bad request or sign, 4 = order already credited
		s.handle("/pay/google/callback", new GameServer.Api() {
			public String answer(Map<String, String> f) throws Exception {
				String[] need = { "OrderId", "ThirdOrderId", "Puid", "Price", "Gamecoins", "ProductId", "Sign",
						"INAPPPURCHASEDATA", "INAPPDATASIGNATURE" };
				for (String k : need) {
					if (f.get(k) == null || f.get(k).length() == 0) {
						return "{\"result\":1,\"msg\":\"missing " + k + "\"}";
					}
				}
				String sign = md5(f.get("OrderId") + f.get("ThirdOrderId") + f.get("Puid") + f.get("Price")
						+ f.get("Gamecoins") + SALT);
				if (!sign.equalsIgnoreCase(f.get("Sign"))) {
					return "{\"result\":1,\"msg\":\"bad sign\"}";
				}
				if (!orders.add(f.get("OrderId"))) {
					return "{\"result\":4,\"msg\":\"order exists\"}";
				}
				return "{\"result\":0,\"msg\":\"ok\",\"orderid\":\"" + f.get("OrderId") + "\",\"gamecoins\":"
						+ f.get("Gamecoins") + "}";
			}
		});

		final Map<String, String> txns = new ConcurrentHashMap<String, String>();
		final AtomicLong next = new AtomicLong(7200000001L);
		// Codapay txn request: the body is the txn id alone
		s.handle("/pay/codapay/txn", new GameServer.Api() {
			public String answer(Map<String, String> f) {
				for (String k : new String[] { "name", "code", "price", "orderid", "paytype", "user_id" }) {
					if (f.get(k) == null || f.get(k).length() == 0) {
						return null;
					}
				}
				String txn = String.valueOf(next.getAndIncrement());
				txns.put(txn, f.get("name") + " IDR " + f.get("price") + " order " + f.get("orderid"));
				return txn;
			}
		});
		// Codapay payment page for a txn; a known txn gives the top-up page titled OSTopUp
		s.handle("/pay/codapay/page", new GameServer.Api() {
			public String answer(Map<String, String> f) {
				String item = txns.get(String.valueOf(f.get("txn_id")));
				if (item == null) {
					return page("Codapay", "Unknown transaction " + f.get("txn_id"));
				}
				return page("OSTopUp", "Transaction " + f.get("txn_id") + ": " + item);
			}
		});
		// Unipin payment page for an order id
		s.handle("/pay/unipin/page", new GameServer.Api() {
			public String answer(Map<String, String> f) {
				return page("Unipin", "Order " + f.get("orderid"));
			}
		});
	}

	/** The channel list XML for the given {name, enable} pairs. */
	public static String channelList(String[][] channels) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<payment>\n");
		sb.append("  <paymentchannels>").append(channels.length).append("</paymentchannels>\n");
		for (int i = 0; i < channels.length; i++) {
			sb.append("  <paymentchannelid").append(i).append('>').append(i + 1).append("</paymentchannelid").append(i).append(">\n");
			sb.append("  <paymentchannelname").append(i).append('>').append(channels[i][0]).append("</paymentchannelname").append(i).append(">\n");
			sb.append("  <paymentchannelenable").append(i).append('>').append(channels[i][1]).append("</paymentchannelenable").append(i).append(">\n");
		}
		return sb.append("</payment>\n").toString();
	}

	static String page(String title, String text) {
		return "<html><head><title>" + title + "</title></head><body><p>" + text + "</p></body></html>";
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
