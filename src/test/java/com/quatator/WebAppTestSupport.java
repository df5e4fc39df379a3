package com.quatator;

import com.quatator.database.TestDatabase;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.utils.AppProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.KeyGenerator;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web application (a copy of src/main/webapp, the classes of this class path) once per test
 * JVM in an embedded Jetty on a free loopback port, against a MariaDB database of its own
 * ({@link TestDatabase}, dropped at exit). The shipped WEB-INF/framework.properties is used with the
 * test database settings laid over it. Tests share the program's classes and singletons with the
 * running application, so they may call them after {@link #get()}.
 */
public final class WebAppTestSupport {

	private static final File WEBAPP = new File("src/main/webapp");
	private static WebAppTestSupport instance;

	private final String baseUrl;

	private WebAppTestSupport(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * @return the running application, started on the first call
	 * @throws Exception if it cannot be started
	 */
	public static synchronized WebAppTestSupport get() throws Exception {
		if (instance == null) {
			instance = start();
		}
		return instance;
	}

	private static WebAppTestSupport start() throws Exception {
		final TestDatabase database = TestDatabase.create();
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Each boot has a folder of its own: a copy of the web root (the installer writes into it),
		// the keys, and the Solr index (so no boot sees the documents of an earlier one).
		File base = new File("target/webapp-test").getCanonicalFile();
		base.mkdirs();
		File dir = Files.createTempDirectory(base.toPath(), "boot").toFile();
		File root = new File(dir, "root");
		copy(WEBAPP.toPath(), root.toPath());
		System.setProperty("qt.solr.data", new File(dir, "solr-data").getPath());
		AppProperties settings = AppProperties.getAppProperties();
		StringBuilder properties = new StringBuilder(new String(
				Files.readAllBytes(new File(WEBAPP, "WEB-INF/framework.properties").toPath()), StandardCharsets.UTF_8));
		properties.append("\n");
		for (String name : new String[] { "database_url", "database_username", "database_password" }) {
			properties.append(name).append('=').append(settings.getStringProperty(name)).append('\n');
		}
		properties.append("solr_cloud.node.hostPort=").append(port).append('\n');
		properties.append("PAS_URL=http://127.0.0.1:").append(port).append("/PolicyAdminSimulator\n");
		properties.append("solr_home=").append(new File(root, "WEB-INF/solr").getPath().replace('\\', '/')).append('\n');
		// New keys, as start.sh makes them: the encryption key, and the Solr token key in a key store.
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256);
		File keyFile = new File(dir, "encryption.key");
		Files.write(keyFile.toPath(), Base64.getEncoder().encode(generator.generateKey().getEncoded()));
		String storePassword = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
		File passwordFile = new File(dir, "solr-keystore-password");
		Files.write(passwordFile.toPath(), storePassword.getBytes(StandardCharsets.UTF_8));
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setEntry("internal_solr_key", new KeyStore.SecretKeyEntry(generator.generateKey()),
				new KeyStore.PasswordProtection(storePassword.toCharArray()));
		File storeFile = new File(dir, "solr.p12");
		try (OutputStream out = Files.newOutputStream(storeFile.toPath())) {
			store.store(out, storePassword.toCharArray());
		}
		properties.append("security.encryption.key_file=").append(keyFile.getPath().replace('\\', '/'))
				.append("\nsolr_keystore_filename=").append(storeFile.getPath().replace('\\', '/'))
				.append("\nsolr_keystore_password_filename=").append(passwordFile.getPath().replace('\\', '/')).append('\n');
		// The copy's WEB-INF/framework.properties (PROPERTY_FILE_NAME) holds the shipped settings with these laid over them.
		Files.write(new File(root, "WEB-INF/framework.properties").toPath(), properties.toString().getBytes(StandardCharsets.UTF_8));

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		WebAppContext context = new WebAppContext(root.getPath(), "/");
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		context.addBean(new ServletContextHandler.Initializer(context, new JettyJasperInitializer()), true);
		server.setHandler(context);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
				database.drop();
			} catch (Exception ignored) {
				// the JVM ends anyway
			}
		}));
		return new WebAppTestSupport("http://127.0.0.1:" + port);
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				if (!path.getFileName().toString().equals("framework_local.properties")) {
					Files.copy(path, to.resolve(from.relativize(path).toString()));
				}
			}
		}
	}

	/**
	 * @return the address of the application, such as http://127.0.0.1:40123 (no trailing slash)
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * @return a new browser (its own cookies, so its own session) on this application
	 */
	public Browser browser() {
		return new Browser(baseUrl);
	}

	/**
	 * Adds a user who signs in with the login id and password (USERID and PASSWORD), member of the
	 * user group "agents" (group_id 1, the user's primary group) and of a role of its own
	 * ("role-" + login id) holding the permissions named and accessSAMPLE (the line of business of
	 * the sample product, as README's first user holds every permission).
	 *
	 * @param loginId the login id
	 * @param password the password
	 * @param permissions names of permissions (security_permission.name), created when missing
	 * @return the new user's user_id
	 * @throws Exception if the user cannot be stored
	 */
	public int createUser(String loginId, String password, String... permissions) throws Exception {
		int userId = nextId("user_id", "security_user");
		execute("INSERT IGNORE INTO security_group (group_id, name, group_type) VALUES (1, 'agents', 'usergroup')");
		execute("INSERT INTO security_user (user_id, login_id, password_hash, first_name, last_name, primary_group_id) VALUES (?, ?, ?, ?, ?, 1)",
				userId, loginId, CredentialsAgent.get().hash(password), loginId, "Test");
		execute("INSERT INTO security_group_member (group_id, member_id, member_type) VALUES (1, ?, 'user')", userId);
		int roleId = nextId("group_id", "security_group");
		execute("INSERT INTO security_group (group_id, name, group_type) VALUES (?, ?, 'role')", roleId, "role-" + loginId);
		execute("INSERT INTO security_group_member (group_id, member_id, member_type) VALUES (?, ?, 'user')", roleId, userId);
		List<String> names = new java.util.ArrayList<String>(java.util.Arrays.asList(permissions));
		names.add("accessSAMPLE");
		for (String permission : names) {
			execute("INSERT INTO security_permission (permission_id, name) SELECT n.id, ? FROM (SELECT COALESCE(MAX(permission_id), 0) + 1 AS id"
					+ " FROM security_permission) n WHERE NOT EXISTS (SELECT 1 FROM security_permission WHERE name = ?)", permission, permission);
			execute("INSERT INTO security_role_permission (group_id, permission_id) SELECT ?, permission_id FROM security_permission WHERE name = ?",
					roleId, permission);
		}
		return userId;
	}

	private int nextId(String column, String table) throws SQLException {
		try (Connection connection = connect();
				PreparedStatement next = connection.prepareStatement("SELECT COALESCE(MAX(" + column + "), 0) + 1 FROM " + table);
				ResultSet rs = next.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Runs one SQL statement with parameters on the application's database.
	 *
	 * @param sql the statement
	 * @param parameters its parameters
	 * @return the update count
	 * @throws SQLException if it fails
	 */
	public int execute(String sql, Object... parameters) throws SQLException {
		try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int ix = 0; ix < parameters.length; ix++) {
				statement.setObject(ix + 1, parameters[ix]);
			}
			return statement.executeUpdate();
		}
	}

	/**
	 * @return a new connection to the application's database (the caller closes it)
	 * @throws SQLException if it cannot be opened
	 */
	public Connection connect() throws SQLException {
		AppProperties settings = AppProperties.getAppProperties();
		return DriverManager.getConnection(settings.getStringProperty("database_url"),
				settings.getStringProperty("database_username"), settings.getStringProperty("database_password"));
	}

	/** An HTTP answer. */
	public static final class Reply {
		/** The status code. */
		public final int status;
		/** The Location header, or null. */
		public final String location;
		/** The body as UTF-8 text. */
		public final String body;
		/** The body as bytes. */
		public final byte[] bytes;

		Reply(int status, String location, byte[] bytes) {
			this.status = status;
			this.location = location;
			this.bytes = bytes;
			this.body = new String(bytes, StandardCharsets.UTF_8);
		}

		@Override
		public String toString() {
			return status + (location != null ? " -> " + location : "") + "\n" + body;
		}
	}

	/**
	 * Makes requests with cookies of its own; redirects are not followed unless asked. It keeps the
	 * last CSRF token (security.csrf_token_name, default CSRF_TOKEN) seen in a page's hidden input and
	 * sends it with each POST, as a form of that page would.
	 */
	public static final class Browser {
		private static final String TOKEN_NAME = AppProperties.getAppProperties().getStringProperty("security.csrf_token_name", "CSRF_TOKEN");
		private static final Pattern TOKEN_INPUT = Pattern.compile("<input[^>]*name=\"" + TOKEN_NAME + "\"[^>]*>");
		private static final Pattern VALUE = Pattern.compile("value=\"([^\"]*)\"");
		private final String baseUrl;
		private final CookieManager cookies = new CookieManager();
		private String csrfToken;

		Browser(String baseUrl) {
			this.baseUrl = baseUrl;
		}

		/**
		 * @param path the path with query, such as /FrontServlet?a=b
		 * @return the answer
		 * @throws IOException if the request fails
		 */
		public Reply get(String path) throws IOException {
			return send("GET", path, null, null);
		}

		/**
		 * @param path the path
		 * @param namesAndValues form fields: name, value, name, value, ...
		 * @return the answer
		 * @throws IOException if the request fails
		 */
		public Reply post(String path, String... namesAndValues) throws IOException {
			StringBuilder form = new StringBuilder();
			for (int ix = 0; ix + 1 < namesAndValues.length; ix += 2) {
				form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(namesAndValues[ix], "UTF-8"))
						.append('=').append(URLEncoder.encode(namesAndValues[ix + 1], "UTF-8"));
			}
			if (csrfToken != null) {
				form.append(form.length() > 0 ? "&" : "").append(TOKEN_NAME)
						.append('=').append(URLEncoder.encode(csrfToken, "UTF-8"));
			}
			return send("POST", path, "application/x-www-form-urlencoded; charset=UTF-8", form.toString().getBytes(StandardCharsets.UTF_8));
		}

		/**
		 * Follows redirects of an answer (at most 10) with GET requests.
		 *
		 * @param reply an answer
		 * @return the last answer
		 * @throws IOException if a request fails
		 */
		public Reply follow(Reply reply) throws IOException {
			for (int ix = 0; ix < 10 && reply.location != null && reply.status / 100 == 3; ix++) {
				URI target = URI.create(baseUrl + "/").resolve(reply.location);
				reply = get(target.getRawPath() + (target.getRawQuery() != null ? "?" + target.getRawQuery() : ""));
			}
			return reply;
		}

		/**
		 * Signs in through the security filter with USERID and PASSWORD.
		 *
		 * @param loginId the login id
		 * @param password the password
		 * @return the answer after redirects
		 * @throws IOException if a request fails
		 */
		public Reply signIn(String loginId, String password) throws IOException {
			return follow(post("/DisplayWorkInProgress", "USERID", loginId, "PASSWORD", password));
		}

		/**
		 * @return the last CSRF token seen in a page, or null
		 */
		public String csrfToken() {
			return csrfToken;
		}

		/**
		 * Sends a request with this browser's cookies (no CSRF token is added).
		 *
		 * @param method the HTTP method
		 * @param path the path with query
		 * @param contentType the content type of the body, or null without body
		 * @param body the body, or null
		 * @return the answer
		 * @throws IOException if the request fails
		 */
		public Reply send(String method, String path, String contentType, byte[] body) throws IOException {
			URI uri = URI.create(baseUrl + path);
			HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod(method);
			for (Map.Entry<String, List<String>> header : cookies.get(uri, Collections.<String, List<String>>emptyMap()).entrySet()) {
				for (String value : header.getValue()) {
					connection.addRequestProperty(header.getKey(), value);
				}
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int status = connection.getResponseCode();
			cookies.put(uri, connection.getHeaderFields());
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			if (in != null) {
				try (InputStream stream = in) {
					byte[] buffer = new byte[8192];
					for (int n; (n = stream.read(buffer)) > 0;) {
						answer.write(buffer, 0, n);
					}
				}
			}
			Reply reply = new Reply(status, connection.getHeaderField("Location"), answer.toByteArray());
			Matcher input = TOKEN_INPUT.matcher(reply.body);
			if (input.find()) {
				Matcher value = VALUE.matcher(input.group());
				csrfToken = value.find() ? value.group(1) : csrfToken;
			}
			return reply;
		}
	}
}
