/*
 * Stores, reads, changes and deletes one note on the platform's API, then asks the label service
 * for a ZPL label. main wires a console trace log and an OAuth provider, picked by the first
 * argument, into a small Notes service. Each Notes call joins the API address with the note id and
 * passes the HTTP reply through processResponse. The calls must run in this order, since read,
 * change and delete reuse the id that store returned, and the last read is expected to fail
 * because the note is gone.
 */
package example;

import com.norrara.devcenter.services.core.IAuthProvider;
import com.norrara.devcenter.services.core.ServiceBase;
import com.norrara.devcenter.services.core.ServiceException;
import com.norrara.devcenter.services.core.ServiceResponseException;
import com.norrara.devcenter.services.core.oauth.OAuthProvider;
import com.norrara.devcenter.services.core.oauth.OAuthProviderLocal;
import com.norrara.devcenter.services.core.oauth.OAuthRecord;
import com.norrara.devcenter.services.label.LabelService;
import com.norrara.devcenter.services.tools.logger.ILogger;
import com.norrara.devcenter.services.tools.logger.TraceFormatter;
import com.norrara.devcenter.services.tools.logger.TraceLog;

import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.ConsoleHandler;

import org.json.JSONObject;

/**
 * Signs in, stores, reads, changes and deletes a note, then asks for a ZPL label.
 * Arguments: browser|nobrowser|local HOST CLIENT_ID CLIENT_SECRET CLIENT_URI LOGIN PASSWORD
 * LABEL_USER LABEL_PASSWORD LABEL_XML_FILE, where HOST is the address of the servers, ending in '/'.
 */
public class Example {

	/**
	 * The caller's part: the smallest service of the platform's API.
	 */
	static class Notes extends ServiceBase {
		private final String api;

		Notes(IAuthProvider authProvider, String api, ILogger logger) {
			super(authProvider, "application/json", "application/json", logger);
			this.api = api;
		}

		String store(String note) throws UnsupportedEncodingException, ServiceException { return processResponse(doPost(api, note)); }
		/**
		 * The id is joined as text, so any Object works; a JSON id of 7 gives HOST +
		 * "api/notes/7".
		 */
		String read(Object id) throws UnsupportedEncodingException, ServiceException { return processResponse(doGet(api + "/" + id)); }
		String change(Object id, String note) throws UnsupportedEncodingException, ServiceException { return processResponse(doPut(api + "/" + id, note)); }
		String delete(Object id) throws UnsupportedEncodingException, ServiceException { return processResponse(doDelete(api + "/" + id)); }
	}

	public static void main(String[] args) throws Exception {
		TraceLog log = new TraceLog("example");
		ConsoleHandler handler = new ConsoleHandler();
		handler.setFormatter(new TraceFormatter());
		log.addTraceListener(handler);

		String host = args[1];
		boolean local = args[0].equals("local");
		// In local mode the token base is HOST/local/, otherwise HOST/oauth/; the sign-in pages
		// always sit under HOST/sso/.
		OAuthRecord record = new OAuthRecord(host + (local ? "local/" : "oauth/"), host + "sso/login", args[2], args[3],
				args[4], "User", host + "sso/", args[5], args[6]);
		// Browser mode is a static switch and is set before the provider is built; only the
		// argument browser turns it on, so local and nobrowser both leave it off.
		OAuthProvider.setEnableBrowserMode(args[0].equals("browser"));
		IAuthProvider provider = local ? new OAuthProviderLocal(record, log) : new OAuthProvider(record, log);

		Notes notes = new Notes(provider, host + "api/notes", log);
		String stored = notes.store("{\"text\":\"Call the carrier\"}");
		System.out.println("Stored: " + stored);
		Object id = new JSONObject(stored).get("id");
		System.out.println("Read: " + notes.read(id));
		System.out.println("Changed: " + notes.change(id, "{\"text\":\"Carrier called\"}"));
		System.out.println("Deleted: " + notes.delete(id));
		System.out.println(provider.checkLogin());
		// A read of the deleted note should throw ServiceResponseException, whose status, message
		// and raw content are printed; any other ServiceException still ends main.
		try {
			notes.read(id);
		} catch (ServiceResponseException e) {
			System.out.println("Reading the deleted note: " + e.getStatusCode() + " " + e.getMessage() + "\n" + e.getResponseContent());
		}

		String document = new String(Files.readAllBytes(Paths.get(args[9])), "UTF-8");
		System.out.println("Label:\n" + new LabelService(args[7], args[8]).GetLabelZpl(document, "example-label"));
	}
}
