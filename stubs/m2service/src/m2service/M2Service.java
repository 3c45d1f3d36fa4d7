// Stand-in for the M2 web service, which cannot be had here: a small HTTPS server on 127.0.0.1
// that answers the app's seven methods from the users in m2data.json beside it.
package m2service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request is a JSON POST to /services/M2RE/<method>. Tickets are random and belong to the
 * user they were issued to. Uploads are saved to the uploads folder. GET requests serve the M2Blue
 * pages that GetUrlToM2Blue points at.
 */
public class M2Service
{
	public static final String SERVICE_PATH = "/services/M2RE/";
	private static final int OK = 0, TICKET_NOT_VALID = 3, INVALID_CREDENTIALS = 4, INVALID_PARAMETERS = 6;
	private static final String[] CLAIM_GROUPS = { "IncompleteClaims", "SendForApprovalClaims", "ApprovedClaims", "PaidClaims" };

	private final JSONArray users;
	private final File uploads;
	private final Map<String, JSONObject> tickets = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private HttpsServer server;
	private int tripCount = 0;

	public M2Service(File dataFile, File uploads) throws IOException, JSONException
	{
		users = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getJSONArray("Users");
		this.uploads = uploads;
	}

	/** Starts on 127.0.0.1:port (0 takes a free port), with a certificate made by keytool when the keystore is missing. */
	public M2Service start(int port, File keystore, String password) throws Exception
	{
		if (!keystore.exists())
			makeKeystore(keystore, password);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore))
		{
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	static void makeKeystore(File keystore, String password) throws IOException, InterruptedException
	{
		keystore.getAbsoluteFile().getParentFile().mkdirs();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "m2", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", password, "-keypass", password)
				.inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String reply;
		String type = "application/json; charset=utf-8";
		try
		{
			if ("GET".equals(exchange.getRequestMethod()))
			{
				type = "text/html; charset=utf-8";
				reply = "<html><body><h1>M2Blue</h1><p>" + path + "</p><a href=\"/Logout/MobileIndex\">Log out</a></body></html>";
			}
			else if (path.startsWith(SERVICE_PATH))
			{
				JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
				String host = exchange.getRequestHeaders().getFirst("Host");
				synchronized (this)
				{
					reply = answer(path.substring(SERVICE_PATH.length()), request, host);
				}
				if (reply == null)
				{
					status = 404;
					reply = "";
				}
			}
			else
			{
				status = 404;
				reply = "";
			}
		}
		catch (JSONException e)
		{
			status = 400;
			reply = "";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** The reply text for one method, or null for an unknown method. */
	protected String answer(String method, JSONObject request, String host) throws JSONException, IOException
	{
		switch (method)
		{
			case "GetTicket":
			{
				JSONObject user = findUser(request.optString("Username"), request.optString("Customer"));
				if (user == null || !user.getString("Password").equals(request.optString("Password")))
					return code(INVALID_CREDENTIALS).toString();
				return code(OK).put("Ticket", issueTicket(user)).toString();
			}
			case "GetTicketWithGuid":
			{
				JSONObject user = findUser(request.optString("UserID"), request.optString("Customer"));
				if (user == null || !user.getString("Guid").equals(request.optString("Guid")))
					return code(INVALID_CREDENTIALS).toString();
				return code(OK).put("Ticket", issueTicket(user)).put("Username", user.getString("Username")).toString();
			}
			case "TestTicket":
				return String.valueOf(ticketUser(request) == null ? TICKET_NOT_VALID : OK);
			case "SaveData":
			{
				JSONObject user = ticketUser(request);
				if (user == null)
					return String.valueOf(TICKET_NOT_VALID);
				return String.valueOf(saveData(request));
			}
			case "GetData":
			{
				JSONObject user = ticketUser(request);
				if (user == null)
					return code(TICKET_NOT_VALID).toString();
				return getData(user, request.optInt("RequestedDataSets", 0)).toString();
			}
			case "EndAbsence":
			{
				JSONObject user = ticketUser(request);
				if (user == null)
					return code(TICKET_NOT_VALID).toString();
				user.put("ReplacerItems", new JSONArray());
				return getData(user, 256).toString();
			}
			case "GetUrlToM2Blue":
			{
				JSONObject user = ticketUser(request);
				if (user == null)
					return code(TICKET_NOT_VALID).toString();
				return code(OK).put("Url", "https://" + host + "/M2Blue/Index?user=" + user.getString("Username")).toString();
			}
			default:
				return null;
		}
	}

	private static JSONObject code(int returnCode) throws JSONException
	{
		return new JSONObject().put("ReturnCode", returnCode);
	}

	private JSONObject findUser(String username, String customer) throws JSONException
	{
		for (int i = 0; i < users.length(); i++)
		{
			JSONObject user = users.getJSONObject(i);
			if (user.getString("Username").equalsIgnoreCase(username) && user.getString("Customer").equalsIgnoreCase(customer))
				return user;
		}
		return null;
	}

	private String issueTicket(JSONObject user)
	{
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		tickets.put(ticket, user);
		return ticket;
	}

	/** The user the request's ticket was issued to, when the request names that user; else null. */
	private JSONObject ticketUser(JSONObject request) throws JSONException
	{
		JSONObject user = tickets.get(request.optString("Ticket"));
		if (user == null || user != findUser(request.optString("Username"), request.optString("Customer")))
			return null;
		return user;
	}

	private JSONObject getData(JSONObject user, int sets) throws JSONException
	{
		JSONObject reply = code(OK);
		JSONArray messages = user.getJSONArray("Messages");
		if ((sets & 1) != 0)
		{
			reply.put("TravelClaims", user.getJSONArray("TravelClaims"));
			reply.put("CostClaims", user.getJSONArray("CostClaims"));
		}
		if ((sets & 2) != 0)
		{
			reply.put("MessageCount", messages.length());
			reply.put("NewMessageCount", newMessages(messages).length());
		}
		if ((sets & 4) != 0)
			reply.put("Messages", messages);
		if ((sets & 8) != 0)
			reply.put("TravelClaimSummary", new JSONObject()
					.put("IncompleteClaimCount", user.getJSONArray(CLAIM_GROUPS[0]).length())
					.put("SendForApprovalClaimCount", user.getJSONArray(CLAIM_GROUPS[1]).length())
					.put("ApprovedClaimCount", user.getJSONArray(CLAIM_GROUPS[2]).length())
					.put("PaidClaimCount", user.getJSONArray(CLAIM_GROUPS[3]).length()));
		if ((sets & 16) != 0)
		{
			for (String group : CLAIM_GROUPS)
				reply.put(group, user.getJSONArray(group));
			reply.put("PaidClaimsStartDate", user.get("PaidClaimsStartDate"));
			reply.put("PaidClaimsEndDate", user.get("PaidClaimsEndDate"));
		}
		if ((sets & 32) != 0)
			reply.put("ExternalEventCount", user.getJSONArray("ExternalEvents").length());
		if ((sets & 64) != 0)
			reply.put("ExternalEvents", user.getJSONArray("ExternalEvents"));
		if ((sets & 128) != 0)
			reply.put("DeputySummary", new JSONObject()
					.put("DeputyCount", user.getJSONArray("DeputyItems").length())
					.put("ReplacerCount", user.getJSONArray("ReplacerItems").length()));
		if ((sets & 256) != 0)
		{
			reply.put("DeputyItems", user.getJSONArray("DeputyItems"));
			reply.put("ReplacerItems", user.getJSONArray("ReplacerItems"));
		}
		if ((sets & 512) != 0)
		{
			reply.put("Messages", newMessages(messages));
			for (int i = 0; i < messages.length(); i++)
				messages.getJSONObject(i).put("IsNew", 0);
		}
		return reply;
	}

	private static JSONArray newMessages(JSONArray messages) throws JSONException
	{
		JSONArray result = new JSONArray();
		for (int i = 0; i < messages.length(); i++)
			if (messages.getJSONObject(i).optInt("IsNew") == 1)
				result.put(new JSONObject(messages.getJSONObject(i).toString()));
		return result;
	}

	private int saveData(JSONObject request) throws JSONException, IOException
	{
		uploads.mkdirs();
		JSONArray attachments = request.optJSONArray("Attachments");
		JSONArray trips = request.optJSONArray("Trips");
		if (attachments == null && trips == null)
			return INVALID_PARAMETERS;
		for (int i = 0; attachments != null && i < attachments.length(); i++)
		{
			JSONObject attachment = attachments.getJSONObject(i);
			String name = new File(attachment.optString("Filename")).getName();
			if (name.isEmpty())
				return INVALID_PARAMETERS;
			Files.write(new File(uploads, name).toPath(), decode(attachment.optString("AttachmentBytes")));
			Files.write(new File(uploads, name + ".json").toPath(), new JSONObject()
					.put("ReferenceID", attachment.optInt("ReferenceID"))
					.put("Description", attachment.optString("Description")).toString().getBytes(StandardCharsets.UTF_8));
		}
		for (int i = 0; trips != null && i < trips.length(); i++)
		{
			byte[] trip = decode(trips.getString(i));
			if (trip == null || !isTravelFile(trip))
				return INVALID_PARAMETERS;
			Files.write(new File(uploads, "trip-" + (++tripCount) + ".rb3").toPath(), trip);
		}
		return OK;
	}

	private static byte[] decode(String base64)
	{
		try
		{
			return Base64.getUrlDecoder().decode(base64);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	/**
	 * "RBDATAV3\0", then packets of type (2 bytes), size (2 bytes, little-endian, the whole packet),
	 * data and one checksum byte, the XOR of all bytes before it; the first packet starts the
	 * travel (type 1), the last ends it (type 2).
	 */
	static boolean isTravelFile(byte[] file)
	{
		byte[] header = "RBDATAV3\0".getBytes(StandardCharsets.US_ASCII);
		if (file.length < header.length)
			return false;
		for (int i = 0; i < header.length; i++)
			if (file[i] != header[i])
				return false;
		int pos = header.length;
		int firstType = -1, lastType = -1;
		while (pos < file.length)
		{
			if (pos + 5 > file.length)
				return false;
			int type = (file[pos] & 0xff) | ((file[pos + 1] & 0xff) << 8);
			int size = (file[pos + 2] & 0xff) | ((file[pos + 3] & 0xff) << 8);
			if (size < 5 || pos + size > file.length)
				return false;
			byte xor = 0;
			for (int i = pos; i < pos + size - 1; i++)
				xor ^= file[i];
			if (xor != file[pos + size - 1])
				return false;
			if (firstType < 0)
				firstType = type;
			lastType = type;
			pos += size;
		}
		return firstType == 1 && lastType == 2;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** java m2service.M2Service [port]: runs until stopped. */
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		M2Service service = new M2Service(new File(System.getProperty("m2service.data", "stubs/m2service/m2data.json")),
				new File(System.getProperty("m2service.uploads", "target/m2uploads")))
				.start(port, new File(System.getProperty("m2service.keystore", "target/m2service.p12")),
						System.getProperty("m2service.storepass", "m2service"));
		System.out.println("M2 service stand-in on https://127.0.0.1:" + service.getPort() + SERVICE_PATH
				+ " (in the app: server Other, 127.0.0.1:" + service.getPort() + ")");
		Thread.currentThread().join();
	}
}
