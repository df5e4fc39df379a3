package com.quatator.solr.manager;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.solr.security.APSolrHttpRequestInterceptor;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.SolrResponseBase;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Indexes, searches and deletes documents in the Solr cores of the application over HTTP. The
 * Solr URL is the setting {@code solr_url}, or else the one the embedded Solr node is started with
 * ({@code solr_cloud.node.host}, {@code solr_cloud.node.hostPort}, {@code solr_cloud.node.hostContext}),
 * followed by the core name. Searches carry the security token of the signed-on user; index
 * changes carry the internal token.
 */
public class SolrManager implements ISolrManager {

	/**
	 * The kinds of security token a request to Solr carries, named in its X-Quatator-Token-Type
	 * header.
	 */
	public enum SolrSecurityTokenType {
		/** A query made for a signed-on user, with a token of that user. */
		STANDARD_SOLR_QUERY("standard"),
		/** A request between the application and Solr nodes, with the internal token. */
		INTERNAL_SOLR_CLOUD("internal");

		private final String requestHeader;

		SolrSecurityTokenType(String requestHeader) {
			this.requestHeader = requestHeader;
		}

		/**
		 * @return the value of the X-Quatator-Token-Type header
		 */
		public String getRequestHeader() {
			return requestHeader;
		}

		/**
		 * @param requestHeader the value of the X-Quatator-Token-Type header
		 * @return the token type, or null when the value names none
		 */
		public static SolrSecurityTokenType determineTokenType(String requestHeader) {
			for (SolrSecurityTokenType type : values()) {
				if (type.requestHeader.equalsIgnoreCase(requestHeader)) {
					return type;
				}
			}
			return null;
		}
	}

	private static final Logger LOGGER = LoggingManager.getLogger(SolrManager.class.getPackage().getName());

	private static final String SOLR_MANAGER_CLASS_PROPNAME = "solr_manager_classname";

	private static final String[] UNSAFE_PARAMETERS = { "qt", "shards", "stream.url", "stream.file", "stream.body" };

	private static ISolrManager instance;

	private final Map<String, HttpSolrServer> servers = new ConcurrentHashMap<String, HttpSolrServer>();

	private final ISolrUrlResolver urlResolver = new ISolrUrlResolver() {
		@Override
		public String resolveUrl(String coreName) {
			AppProperties settings = AppProperties.getAppProperties();
			String base = settings.getStringProperty("solr_url", "");
			if (base.isEmpty()) {
				base = "http://" + settings.getStringProperty("solr_cloud.node.host", "localhost") + ":"
						+ settings.getStringProperty("solr_cloud.node.hostPort", "8080") + "/"
						+ settings.getStringProperty("solr_cloud.node.hostContext", "solr");
			}
			return base.endsWith("/") ? base + coreName : base + "/" + coreName;
		}
	};

	/**
	 * @return the Solr manager, of the class the setting {@code solr_manager_classname} names
	 */
	public static synchronized ISolrManager getSolrManager() {
		if (instance == null) {
			try {
				instance = (ISolrManager) GenericFactory.create(SOLR_MANAGER_CLASS_PROPNAME, SolrManager.class.getName());
			} catch (APException exception) {
				throw new IllegalStateException("Cannot create the Solr manager", exception);
			}
		}
		return instance;
	}

	/**
	 * @param date a date
	 * @return the date in the UTC form Solr stores, such as 2015-02-27T16:42:00.000Z
	 */
	public static String formatDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/**
	 * @param message the description of the failure
	 * @return a response in the form of a Solr response whose header has status 1 and the message
	 */
	public static JSONObject generateErrorJSON(String message) {
		JSONObject header = new JSONObject();
		header.put("status", 1);
		header.put("description", message);
		return new JSONObject().put("responseHeader", header);
	}

	private HttpSolrServer server(String solrCoreName, SolrSecurityTokenType tokenType) {
		String key = tokenType.name() + ':' + solrCoreName;
		HttpSolrServer server = servers.get(key);
		if (server == null) {
			SystemDefaultHttpClient client = new SystemDefaultHttpClient();
			client.addRequestInterceptor(APSolrHttpRequestInterceptor.createInstance(tokenType));
			server = new HttpSolrServer(urlResolver.resolveUrl(solrCoreName), client);
			servers.put(key, server);
		}
		return server;
	}

	private static APException failure(String action, String solrCoreName, Exception cause) {
		ExceptionLogger.log(cause, SolrManager.class, action);
		return new APException("Solr " + action + " on core '" + solrCoreName + "' failed", cause);
	}

	@Override
	public JSONObject index(List<SolrInputDocument> inputDocuments, String solrCoreName) throws APException {
		try {
			return toJSON(server(solrCoreName, SolrSecurityTokenType.INTERNAL_SOLR_CLOUD).add(inputDocuments));
		} catch (SolrServerException | IOException | SolrException exception) {
			throw failure("index", solrCoreName, exception);
		}
	}

	@Override
	public JSONObject search(SolrQuery query, String solrCoreName) throws APException {
		try {
			JSONObject response = toJSON(reserveSolrServerInstance(solrCoreName).query(query));
			processResponse(response, solrCoreName);
			return response;
		} catch (SolrServerException | SolrException exception) {
			throw failure("search", solrCoreName, exception);
		}
	}

	@Override
	public JSONObject delete(List<String> docIds, String solrCoreName) throws APException {
		try {
			return toJSON(server(solrCoreName, SolrSecurityTokenType.INTERNAL_SOLR_CLOUD).deleteById(docIds));
		} catch (SolrServerException | IOException | SolrException exception) {
			throw failure("delete", solrCoreName, exception);
		}
	}

	@Override
	public JSONObject deleteAll(String solrCoreName) throws APException {
		LOGGER.warning("Deleting every document of the Solr core '" + solrCoreName + "'");
		try {
			return toJSON(server(solrCoreName, SolrSecurityTokenType.INTERNAL_SOLR_CLOUD).deleteByQuery("*:*"));
		} catch (SolrServerException | IOException | SolrException exception) {
			throw failure("deleteAll", solrCoreName, exception);
		}
	}

	/**
	 * Copies the parameters, leaving out those that would make Solr read other servers or files.
	 */
	@Override
	public SolrQuery createSolrQueryFromParams(Map<String, String[]> parameterMap) {
		SolrQuery query = new SolrQuery();
		for (Map.Entry<String, String[]> parameter : parameterMap.entrySet()) {
			boolean unsafe = false;
			for (String name : UNSAFE_PARAMETERS) {
				unsafe |= name.equalsIgnoreCase(parameter.getKey());
			}
			if (!unsafe) {
				query.add(parameter.getKey(), parameter.getValue());
			}
		}
		return query;
	}

	/**
	 * Removes the echo of the request parameters from the response header, so that filters added
	 * on the server side are not shown to the client.
	 */
	@Override
	public void processResponse(JSONObject solrResponse, String solrCoreName) {
		JSONObject header = solrResponse.optJSONObject("responseHeader");
		if (header != null) {
			header.remove("params");
		}
	}

	/**
	 * Limits the query to documents whose field named by the setting
	 * {@code solr.security_filter_field} (default {@code login_id}) holds the login id.
	 */
	@Override
	public void applySecurityFilter(SolrQuery query, String loginIdentifier) {
		String field = AppProperties.getAppProperties().getStringProperty("solr.security_filter_field", "login_id");
		query.addFilterQuery(field + ":" + ClientUtils.escapeQueryChars(loginIdentifier));
	}

	@Override
	public void commit(String solrCoreName) throws APException {
		try {
			server(solrCoreName, SolrSecurityTokenType.INTERNAL_SOLR_CLOUD).commit();
		} catch (SolrServerException | IOException | SolrException exception) {
			throw failure("commit", solrCoreName, exception);
		}
	}

	/**
	 * @return the server of the core that carries the signed-on user's token; servers are shared
	 *         between threads
	 */
	@Override
	public HttpSolrServer reserveSolrServerInstance(String solrCoreName) {
		return server(solrCoreName, SolrSecurityTokenType.STANDARD_SOLR_QUERY);
	}

	/**
	 * Servers are shared and stay open for the life of the application, so there is nothing to
	 * release.
	 */
	@Override
	public void unreserveSolrServerInstance(HttpSolrServer solrServer) {
		LOGGER.finest("Released a shared Solr server of " + solrServer.getBaseURL());
	}

	@Override
	public ISolrUrlResolver getUrlResolver() {
		return urlResolver;
	}

	private static JSONObject toJSON(SolrResponseBase response) {
		return (JSONObject) toJSONValue(response.getResponse());
	}

	private static Object toJSONValue(Object value) {
		if (value instanceof SolrDocumentList) {
			SolrDocumentList documents = (SolrDocumentList) value;
			JSONArray docs = new JSONArray();
			for (SolrDocument document : documents) {
				docs.put(toJSONValue(document));
			}
			return new JSONObject().put("numFound", documents.getNumFound()).put("start", documents.getStart())
					.put("docs", docs);
		} else if (value instanceof SolrDocument) {
			JSONObject document = new JSONObject();
			for (Map.Entry<String, Object> field : (SolrDocument) value) {
				document.put(field.getKey(), toJSONValue(field.getValue()));
			}
			return document;
		} else if (value instanceof NamedList) {
			JSONObject object = new JSONObject();
			NamedList<?> namedList = (NamedList<?>) value;
			for (int ix = 0; ix < namedList.size(); ix++) {
				object.put(namedList.getName(ix), toJSONValue(namedList.getVal(ix)));
			}
			return object;
		} else if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.put(toJSONValue(item));
			}
			return array;
		} else if (value instanceof Date) {
			return formatDate((Date) value);
		}
		return value == null ? JSONObject.NULL : value;
	}
}
