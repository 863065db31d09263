/*
 * Builds and owns the HTTP machinery that carries OData requests to one backend, and hands each
 * typed request to its concrete implementation for execution. initialise turns the foundation
 * properties into a configured Apache HTTP client (timeouts, pool limits, TLS keystore, optional
 * proxy, header interceptors), an optional second client for SSO, one cookie store and a CSRF
 * handler. Every request then runs against a fresh RequestContext holding the shared client, a new
 * HttpContext over the shared cookie store, the CSRF handler and the cache. The service document
 * and metadata schema are fetched lazily by getRequestBuilder and kept until shutdown, which
 * releases pools, clears cookies and cache and drops all state until initialise runs again.
 */
package com.sap.mobile.healthcare.foundation.impl;

import android.content.Context;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.foundation.Blob;
import com.sap.mobile.healthcare.foundation.CacheControl;
import com.sap.mobile.healthcare.foundation.CompatibilityControl;
import com.sap.mobile.healthcare.foundation.CredentialsProvider;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.FoundationProperties;
import com.sap.mobile.healthcare.foundation.FoundationStrategy;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.CacheControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.CompatibilityControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.impl.http.RequestAcceptEncodingInterceptor;
import com.sap.mobile.healthcare.foundation.impl.http.RequestAcceptInterceptor;
import com.sap.mobile.healthcare.foundation.impl.http.RequestAcceptLanguageInterceptor;
import com.sap.mobile.healthcare.foundation.impl.http.ResponseContentEncodingInterceptor;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.CreateBinaryRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.CreateEntryRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.DeleteEntryRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.FetchMetadataRequest;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.FetchServiceDocumentRequest;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.FunctionRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.ReadBinaryRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.ReadEntriesRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.ReadEntryRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.ReadRawRequestImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.UpdateEntryRequestImpl;
import com.sap.mobile.healthcare.foundation.requests.CreateBinaryRequest;
import com.sap.mobile.healthcare.foundation.requests.CreateEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.DeleteEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.FunctionRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadBinaryRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadRawRequest;
import com.sap.mobile.healthcare.foundation.requests.UpdateEntryRequest;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.util.logging.PerformanceLogger;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerParamBean;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The entry point to each foundation implementation. This foundation
 * implementation operates in HTTP REST mode on an OData based backend.
 * 
 * 
 */

public class ODataFoundationStrategy implements FoundationStrategy {

	private static final long serialVersionUID = -7968819949584289100L;

	/**
	 * Category logger shared by all instances; used for keystore diagnostics and the
	 * credentials-provider warning.
	 */
	private static final SAPLogger logger = SAPLogger
			.getCategoryLogger(ODataFoundationStrategy.class);

	/*
	 * encapsulated objects to realize HTTP REST client
	 */

	private DefaultHttpClient httpClient;

	/**
	 * Second client, built from the same properties as httpClient and used only by the SSO
	 * authentication handler; stays null when no SSO URL is configured, which shutdown and
	 * setCredentialsProvider check before touching it.
	 */
	private DefaultHttpClient ssoAuthenticationHttpClient;

	/**
	 * Single cookie store shared by every HttpContext this class creates, so the main client, the
	 * CSRF handler and the SSO handler all read and write the same cookies; null before initialise
	 * and after shutdown.
	 */
	private CookieStore cookieStore;

	/*
	 * encapsulated objects to realize CSRF protection
	 */

	private CSRFProtectionProtocolHandler csrfProtocolHandler;

	/*
	 * encapsulated objects to hold backend content descriptions
	 */

	private ServiceDocument serviceDocument;

	/**
	 * Metadata schema fetched lazily by getRequestBuilder together with serviceDocument; both stay
	 * cached until shutdown, and getCompatibilityControl needs it loaded.
	 */
	private Schema schema;

	/*
	 * Control and configuration objects
	 */

	private Cache cache;

	/**
	 * Properties from the last initialise; getRequestBuilder and the two fetch helpers read
	 * backend URI and client id from it, so they need initialise to have run with no shutdown
	 * since.
	 */
	private FoundationProperties foundationProperties;

	/**
	 * Android context used only to open a custom keystore file from the application's private
	 * files.
	 */
	private Context applicationContext;

	/**
	 * Guard for shutdown: true between shutdown and the next initialise, false otherwise; as a
	 * field it starts false, so the first shutdown is accepted.
	 */
	boolean isShutdown;

	/**
	 * Property keys read while building the clients. Values are cast directly, so user agent,
	 * keystore file name, keystore password, proxy host and SSO URL must be Strings and the
	 * timeouts, connection limits and proxy port Integers, or initialise fails with a
	 * ClassCastException.
	 */
	public static final String FP_USER_AGENT_NAME = "com.sap.mobile.healthcare.emr.foundation.UserAgent";
	public static final String FP_SOCKET_TIME_OUT = "com.sap.mobile.healthcare.emr.foundation.SOTimeout";
	public static final String FP_CONNECTION_ESTABLISHMENT_TIME_OUT = "com.sap.mobile.healthcare.emr.foundation.HttpConnectionTimeout";
	public static final String FP_MAX_CONNECTIONS = "com.sap.mobile.healthcare.emr.foundation.MaxConnections";
	public static final String FP_MAX_CONNECTIONS_PER_ROUTE = "com.sap.mobile.healthcare.emr.foundation.MaxConnectionsPerRoute";
	public static final String FP_CERTIFICATE_KEYSTORE_FILE_NAME = "com.sap.mobile.healthcare.emr.foundation.CertificateKeystoreFileName";
	public static final String FP_CERTIFICATE_KEYSTORE_PASSWORD = "com.sap.mobile.healthcare.emr.foundation.CertificateKeystorePassword";
	public static final String FP_PROXY_HOST = "com.sap.mobile.healthcare.emr.foundation.ProxyHost";
	public static final String FP_PROXY_PORT = "com.sap.mobile.healthcare.emr.foundation.ProxyPort";
	public static final String FP_SSO_URL = "com.sap.mobile.healthcare.emr.foundation.SSOURL";

	/**
	 * Messages logged by createCustomKeystoreBackedSSLFactory just before it returns the default
	 * SSL factory instead of a custom one.
	 */
	private static final String ERROR_KEYSTORE_NOT_FOUND = "Error! Keystore could not be found. Falling back to default SSLSocketFactory. Most likely HTTPS will not work properly. Check foundation properties value for key "
			+ "com.sap.mobile.healthcare.emr.foundation.CertificateKeystorePath";
	private static final String ERROR_KEYSTORE_NOT_INSTANTIATED = "Error! Keystore could not be instantiated. Falling back to default SSLSocketFactory. Most likely HTTPS will not work properly. Check foundation properties value for key "
			+ "com.sap.mobile.healthcare.emr.foundation.CertificateKeystorePath";
	private static final String ERROR_KEYSTORE_NOT_LOADED = "Error! Keystore could not be loaded. Falling back to default SSLSocketFactory. Most likely HTTPS will not work properly. Check foundation properties value for key "
			+ "com.sap.mobile.healthcare.emr.foundation.CertificateKeystorePath"
			+ " and make sure that required certificates have been imported.";

	/**
	 * Constructor for {@link ODataFoundationStrategy}.
	 * 
	 * @param cache
	 *            initialized {@link Cache} instance.
	 * @param applicationContex
	 *            the application context
	 */
	public ODataFoundationStrategy(Cache cache, Context applicationContex) {
		super();
		// Only stores the cache and context; no HTTP objects exist until initialise. A null cache
		// is accepted: getCacheControl then throws and shutdown skips clearing it.
		this.cache = cache;
		applicationContext = applicationContex;
	}

	@Override
	public synchronized void initialise(FoundationProperties props) {
		// Marks the strategy live again, which reset relies on after its shutdown call. The steps
		// below must keep their order: the cookie store must exist before the clients because SSO
		// setup calls createHttpContext, and httpClient must exist before the CSRF handler, which
		// is built around it.
		this.isShutdown = false;

		/*
		 * check input params
		 */

		if (props == null) {
			throw new IllegalArgumentException(
					"Error! Foundation Properties may not be null.");
		}

		/*
		 * store properties
		 */
		this.foundationProperties = props;

		/*
		 * create central cookie store
		 */
		this.cookieStore = new BasicCookieStore();

		/*
		 * create HTTP Client
		 */
		initializeHttpClient(props);

		/*
		 * create CSRF Protocol handler
		 */
		initializeCSRFProtectionProtocolHandler(props, cookieStore);

	}

	/**
	 * Returns a new HttpContext on each call, all pointing at the one shared cookie store, so
	 * cookies set by any response are sent on later requests. Throws IllegalStateException before
	 * initialise or after shutdown, when the store is null.
	 */
	private HttpContext createHttpContext() {

		/*
		 * check cookie store instance
		 */
		if (this.cookieStore == null) {
			throw new IllegalStateException(
					"Error! CookieStore instance is null. Cannot create proper HttpContext.");
		}

		/*
		 * create HttpContext
		 */
		BasicHttpContext httpContext = new BasicHttpContext();
		// ClientContext.COOKIE_STORE is the attribute the Apache client consults to load and store
		// cookies for a request executed with this context.
		httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);

		return httpContext;

	}

	/**
	 * Assembles the bundle each request's execute receives: shared client, shared CSRF handler,
	 * cache and a fresh HttpContext. The null checks turn use before initialise or after shutdown
	 * into an IllegalStateException instead of a failure deep inside the request.
	 */
	private RequestContext createRequestContext() {

		/*
		 * check HttpClient & CSRFProtocolHandler instances
		 */
		if (this.httpClient == null) {
			throw new IllegalStateException(
					"Error! HttpClient instance is null. Cannot create proper RequestContext.");
		}

		if (this.csrfProtocolHandler == null) {
			throw new IllegalStateException(
					"Error! CSRFProtectionProtocolHandler instance is null. Cannot create proper RequestContext.");
		}

		/*
		 * create HttpContext
		 */
		HttpContext httpContext = createHttpContext();

		/*
		 * assemble request context
		 */
		RequestContext requestContext = new RequestContext();
		requestContext.setHttpClient(this.httpClient);
		requestContext.setHttpContext(httpContext);
		requestContext.setCsrfProtocolHandler(this.csrfProtocolHandler);
		// The cache may be null here; it is passed on as is.
		requestContext.setCache(this.cache);

		return requestContext;

	}

	/**
	 * Initializes the HttpClient object configuring it properly. This method
	 * covers following configuration aspects:
	 * 
	 * <ul>
	 * <li>Connection Manager Configuration</li>
	 * <li>Client Params such as charset</li>
	 * <li>Allocated Certificate Keystore</li>
	 * <li>Request Interceptors containing Accept Header as well as Locale
	 * related headers</li>
	 * 
	 * <ul>
	 * 
	 * @param props
	 *            foundation properties
	 */
	private void initializeHttpClient(FoundationProperties props) {

		/*
		 * create HTTP Client
		 */
		this.httpClient = createAndSetupHttpClient(props);

		/*
		 * initialize separate client for SSO authentication
		 */
		iniatializeSSOCapabilities(props);
	}

	/**
	 * Installs SSO only when FP_SSO_URL holds non-blank text; otherwise the main client keeps its
	 * default target authentication handler and ssoAuthenticationHttpClient stays null. It must
	 * run after httpClient and cookieStore are set, since it calls setTargetAuthenticationHandler
	 * on the one and createHttpContext over the other.
	 */
	private void iniatializeSSOCapabilities(FoundationProperties props) {

		/*
		 * initalize SSO & TargetAuthenticationHandler
		 */
		String ssoUrl = (String) props.getProperty(FP_SSO_URL);
		// trim makes whitespace-only values count as unset, e.g. "  " installs no SSO handler.
		if (ssoUrl != null && !ssoUrl.trim().isEmpty()) {

			/*
			 * create auxillary Http Client for SSO authentication
			 */
			this.ssoAuthenticationHttpClient = createAndSetupHttpClient(props);

			/*
			 * create HttpContext
			 */
			HttpContext httpContext = createHttpContext();

			// Any request the handler executes with this context reads and writes the same cookie
			// store the main requests use.
			this.httpClient
					.setTargetAuthenticationHandler(new SSOTargetAuthenticationHandler(
							ssoUrl, this.ssoAuthenticationHttpClient,
							httpContext));
		}

	}

	/**
	 * Builds one fully configured client from the properties; called for the main client and again
	 * for the SSO client, so both get identical limits, TLS setup, timeouts, proxy and
	 * interceptors but separate connection managers and pools.
	 */
	private DefaultHttpClient createAndSetupHttpClient(FoundationProperties props) {

		/*
		 * extract required properties
		 */
		String userAgentParam = (String) props.getProperty(FP_USER_AGENT_NAME,
				"SAP-Mobile-Client");
		// Both timeouts default to 20 * 1000 = 20000 ms; SO_TIMEOUT bounds waiting for data on an
		// open socket, CONNECTION_TIMEOUT bounds establishing the connection.
		Integer soTimeoutParam = (Integer) props.getProperty(FP_SOCKET_TIME_OUT,
				20 * 1000);
		Integer httpTimeoutParam = (Integer) props.getProperty(FP_CONNECTION_ESTABLISHMENT_TIME_OUT,
				20 * 1000);
		// Pool limits default to 200 connections in total and 120 per route.
		Integer maxConnections = (Integer) props.getProperty(FP_MAX_CONNECTIONS,
				200);
		Integer maxConnectionsPerRoute = (Integer) props.getProperty(FP_MAX_CONNECTIONS_PER_ROUTE,
				120);
		// Keystore name, password and proxy settings have no defaults and stay null when absent.
		String keystoreFileName = (String) props.getProperty(FP_CERTIFICATE_KEYSTORE_FILE_NAME);
		String keystorePassword = (String) props.getProperty(FP_CERTIFICATE_KEYSTORE_PASSWORD);
		String proxyHost = (String) props.getProperty(FP_PROXY_HOST);
		Integer proxyPort = (Integer) props.getProperty(FP_PROXY_PORT);

		/*
		 * create scheme registry with https protocol handler
		 */
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain HTTP is always registered on port 80; only the HTTPS socket factory depends on the
		// keystore setting.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		// Without a keystore file name the default SSL factory is used; with one,
		// createCustomKeystoreBackedSSLFactory tries to load it and falls back to the default
		// factory itself on failure, so HTTPS is registered on 443 in both branches.
		if (keystoreFileName == null) {
			logger.debug("Creating SSLSocketFactory with system keystore.");
			SSLSocketFactory sslSocketFactory = createSystemKeystoreBackedSSLFactory();
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		} else {
			logger.debug("Creating SSLSocketFactory with custom keystore (merged with system keystore).");
			SSLSocketFactory sslSocketFactory = createCustomKeystoreBackedSSLFactory(
					keystoreFileName, keystorePassword);
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		}

		/*
		 * create HttpParams instance
		 */
		HttpParams connectionManagerParams = new BasicHttpParams();

		/*
		 * build parameter object to specify connection management parameter
		 * values
		 */
		ConnPerRouteBean connectionsPerRoute = new ConnPerRouteBean();
		ConnManagerParamBean connectionManagerParamsHelper = new ConnManagerParamBean(
				connectionManagerParams);
		// ConnManagerParamBean writes the total limit and the per-route bean into
		// connectionManagerParams, which the ThreadSafeClientConnManager below reads when
		// constructed.
		connectionManagerParamsHelper.setMaxTotalConnections(maxConnections);
		connectionsPerRoute.setDefaultMaxPerRoute(maxConnectionsPerRoute);
		connectionManagerParamsHelper
				.setConnectionsPerRoute(connectionsPerRoute);

		/*
		 * Create the connection manager itself
		 */
		ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(
				connectionManagerParams, schemeRegistry);

		/*
		 * define additional client params
		 */
		HttpParams clientParams = new BasicHttpParams();
		// Protocol and connection settings live in clientParams, separate from the pool parameters
		// above, and apply to every request this client executes.
		clientParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET,
				"UTF-8");
		clientParams.setParameter(CoreProtocolPNames.USER_AGENT,
				userAgentParam);
		clientParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, soTimeoutParam);
		clientParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, httpTimeoutParam);

		// Credentials are encoded as ISO-8859-1 when the client builds authentication headers such
		// as Basic.
		AuthParams.setCredentialCharset(clientParams, "ISO-8859-1");

		/*
		 * define HTTP proxy (if necessary)
		 */
		if (proxyHost != null && proxyPort != null) {
			// A proxy is used only when both host and port are set; a host without a port leaves
			// the client connecting directly.
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			clientParams
					.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		/*
		 * create HttpClient object with determined configuration
		 */
		DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager,
				clientParams);

		/*
		 * initialize client with accept headers
		 */
		httpClient.addRequestInterceptor(new RequestAcceptInterceptor());

		/*
		 * initialize client with locale related headers
		 */
		String localeString = new StringBuilder().append(
				Locale.getDefault().getLanguage()).append("-").append(
				Locale.getDefault().getCountry().toLowerCase()).toString();

		// The Accept-Language value is the default locale's language, a hyphen and its lowercased
		// country, fixed when this client is built: Locale.GERMANY gives "de-de", and a locale
		// with no country gives a trailing hyphen such as "en-". Later changes to the default
		// locale do not reach an existing client.
		httpClient
				.addRequestInterceptor(new RequestAcceptLanguageInterceptor(
						localeString));

		/*
		 * initialize client with accept encoding header
		 */
		httpClient.addRequestInterceptor(new RequestAcceptEncodingInterceptor());

		/*
		 * initialize client with content encoding processor
		 */
		httpClient
				.addResponseInterceptor(new ResponseContentEncodingInterceptor());

		return httpClient;

	}

	/**
	 * Points the CSRF handler at the backend root with the client id as query parameter, e.g.
	 * client id 100 gives the backend URI followed by "/?sap-client=100". Must run after
	 * initializeHttpClient, since it passes this.httpClient, and after the cookie store exists,
	 * since it calls createHttpContext.
	 */
	private void initializeCSRFProtectionProtocolHandler(
			FoundationProperties props, CookieStore cookieStore) {

		/*
		 * derive CSRF endpoint URI from props
		 */
		final String backendUri = props.getBackendUri();
		final String clientId = props.getClientId();
		final String csrfProtectionUri = new StringBuilder().append(backendUri)
				.append("/?sap-client=").append(clientId).toString();

		/*
		 * create HttpContext
		 */
		HttpContext httpContext = createHttpContext();

		/*
		 * create handler
		 */
		this.csrfProtocolHandler = new CSRFProtectionProtocolHandler(
				this.httpClient, httpContext, csrfProtectionUri);

	}

	/**
	 * Tears down in place: both clients' connection pools are shut down, cookies and cache are
	 * cleared, and the fetched documents are dropped so the first getRequestBuilder after the next
	 * initialise fetches them again. A second call with no initialise in between throws
	 * IllegalStateException.
	 */
	@Override
	public synchronized void shutdown() {

		/*
		 * check if already shutdown
		 */
		if (this.isShutdown) {
			throw new IllegalStateException(
					"Error! You are trying to shut down the foundation strategy, although it was already shut down.");
		}
		// Set before teardown, so the guard already holds if a step below throws.
		this.isShutdown = true;

		/*
		 * shut down components
		 */
		this.csrfProtocolHandler = null;

		// Shutting down the connection manager closes its pooled connections and the client cannot
		// be reused, so the field is nulled and createRequestContext rejects further requests.
		this.httpClient.getConnectionManager().shutdown();
		this.httpClient = null;

		if (this.ssoAuthenticationHttpClient != null) {
			this.ssoAuthenticationHttpClient.getConnectionManager().shutdown();
			this.ssoAuthenticationHttpClient = null;
		}

		// Clearing the store itself also empties it for any HttpContext or handler still holding a
		// reference to it.
		this.cookieStore.clear();
		this.cookieStore = null;

		if (this.cache != null) {
			// The cache is cleared but kept, because it came from the constructor and is used
			// again after the next initialise.
			this.cache.clear();
		}

		this.serviceDocument = null;
		this.schema = null;
		this.foundationProperties = null;

	}

	/**
	 * A full shutdown followed by initialise with the new properties; cookies, cache contents and
	 * fetched documents do not survive. It needs a live strategy: after a shutdown, the inner
	 * shutdown throws IllegalStateException and initialise is not reached. Checking props first
	 * keeps invalid input from tearing anything down.
	 */
	@Override
	public synchronized void reset(FoundationProperties props) {

		// check input params
		if (props == null) {
			throw new IllegalArgumentException(
					"Error! Foundation Properties may not be null.");
		}

		/*
		 * perform reset
		 */
		shutdown();
		initialise(props);
	}

	/**
	 * Returns the library's default SSL socket factory, used when no custom keystore is named and
	 * as the fallback when loading one fails.
	 */
	private SSLSocketFactory createSystemKeystoreBackedSSLFactory() {

		/*
		 * return default SSL Socket Factory
		 */
		return SSLSocketFactory.getSocketFactory();

	}

	/**
	 * Loads a keystore of the platform default type from the application's private files via
	 * Context.openFileInput and passes it to SSLSocketFactory as its trust store. Each listed
	 * exception is logged and the default factory returned, so a missing or unreadable keystore
	 * never aborts initialise; HTTPS then runs without the custom certificates.
	 */
	private SSLSocketFactory createCustomKeystoreBackedSSLFactory(String path,
			String pass) {

		try {

			/*
			 * load key store of default type from the application's files
			 */
			KeyStore certificateKeystore = KeyStore.getInstance(KeyStore
					.getDefaultType());

			FileInputStream keystoreInputStream = applicationContext
					.openFileInput(path);
			// load reads the whole keystore and checks it against the password; a wrong password
			// surfaces as an IOException, handled below.
			certificateKeystore.load(keystoreInputStream, pass.toCharArray());
			keystoreInputStream.close();

			return new SSLSocketFactory(certificateKeystore);

		} catch (FileNotFoundException fileNotFoundException) {
			// A missing file is logged only as a warning; the failures below log the exception as
			// errors.
			logger.warn(ERROR_KEYSTORE_NOT_FOUND);
		} catch (KeyStoreException keyStoreException) {
			logger.error(ERROR_KEYSTORE_NOT_INSTANTIATED, keyStoreException);
		} catch (NoSuchAlgorithmException noSuchAlgorithmException) {
			logger.error(ERROR_KEYSTORE_NOT_LOADED, noSuchAlgorithmException);
		} catch (CertificateException certificateException) {
			logger.error(ERROR_KEYSTORE_NOT_LOADED, certificateException);
		} catch (IOException iOException) {
			logger.error(ERROR_KEYSTORE_NOT_LOADED, iOException);
		} catch (KeyManagementException keyManagementException) {
			logger.error(ERROR_KEYSTORE_NOT_LOADED, keyManagementException);
		} catch (UnrecoverableKeyException unrecoverableKeyException) {
			logger.error(ERROR_KEYSTORE_NOT_LOADED, unrecoverableKeyException);
		}

		/*
		 * return default SSL Socket Factory
		 */
		return SSLSocketFactory.getSocketFactory();

	}

	/**
	 * Provides access to the cookie store managed in this implementation. This
	 * method is not part of the {@link FoundationStrategy} interface as it
	 * provides implementation dependent access to the internal state.
	 * 
	 * @return cookie store
	 */
	public CookieStore getCookieStore() {
		// Returns the live store, not a copy; null before initialise and after shutdown.
		return cookieStore;
	}

	/**
	 * Fetches the service document and then the schema on first use, each with its own request,
	 * and reuses both until shutdown. A fetch that throws leaves its field null, so the next call
	 * retries it. Each checked failure is wrapped in RequestBuilderException with the original as
	 * cause.
	 */
	@Override
	public synchronized RequestBuilder getRequestBuilder()
			throws RequestBuilderException {
		try {
			// The service document comes first; if it fails, no metadata request is sent.
			if (serviceDocument == null) {
				serviceDocument = getServiceDocument();
			}

			if (schema == null) {
				schema = getMetadataDocument();
			}

			final String backendUri = foundationProperties.getBackendUri();
			final String clientId = foundationProperties.getClientId();

			// A new builder per call, sharing the cached documents.
			return new ODataRequestBuilder(backendUri, clientId,
					serviceDocument, schema);
		} catch (BackendConnectionException e) {
			throw new RequestBuilderException(
					"Error! Could not retrieve service document or schema information from server.",
					e);
		} catch (AuthenticationException e) {
			throw new RequestBuilderException(
					"Error! Authentication to backend failed.", e);
		} catch (DataFormatException e) {
			throw new RequestBuilderException(
					"Error! Could not retrieve service document or schema information from server.",
					e);
		}

	}

	/**
	 * Sends one metadata request through a fresh request context and returns the parsed schema;
	 * exceptions from execute pass straight through to getRequestBuilder.
	 */
	private Schema getMetadataDocument() throws DataFormatException,
			BackendConnectionException, AuthenticationException {

		final String backendUri = foundationProperties.getBackendUri();
		final String clientId = foundationProperties.getClientId();

		/*
		 * assemble context
		 */
		RequestContext requestContext = createRequestContext();

		/*
		 * send request
		 */
		FetchMetadataRequest fetchMetadataRequest = new FetchMetadataRequest(
				backendUri, clientId);
		Response<Schema> schemaResponse = fetchMetadataRequest
				.execute(requestContext);

		return schemaResponse.getData();

	}

	/**
	 * Same flow as getMetadataDocument, but for the service document.
	 */
	private ServiceDocument getServiceDocument() throws DataFormatException,
			BackendConnectionException, AuthenticationException {

		final String backendUri = foundationProperties.getBackendUri();
		final String clientId = foundationProperties.getClientId();

		/*
		 * assemble context
		 */
		RequestContext requestContext = createRequestContext();

		/*
		 * send request
		 */
		FetchServiceDocumentRequest fetchServiceDocumentRequest = new FetchServiceDocumentRequest(
				backendUri, clientId);
		Response<ServiceDocument> response = fetchServiceDocumentRequest
				.execute(requestContext);

		return response.getData();

	}

	/**
	 * Starts an HTTP timing measurement labelled with the request URI; the returned measurement
	 * must be passed to perfLogHttpRequestStop to end it.
	 */
	@SuppressWarnings("unused")
	private final PerformanceLogger.Measurement perfLogHttpRequestStart(URI uri) {
		return PerformanceLogger.getInstance().startMeasurement(
				PerformanceLogger.MeasurementType.HttpRequest, "HTTP {0} ", uri.toString());
	}

	@SuppressWarnings("unused")
	private final void perfLogHttpRequestStop(PerformanceLogger.Measurement measurement,
			String message, Object... args) {
		PerformanceLogger.getInstance().stopMeasurement(measurement, message,
				args);
	}

	/**
	 * Parsing counterpart of the HTTP pair: the returned measurement goes to perfLogParsingStop.
	 */
	@SuppressWarnings("unused")
	private final PerformanceLogger.Measurement perfLogParsingStart(URI uri) {
		return PerformanceLogger.getInstance().startMeasurement(
				PerformanceLogger.MeasurementType.Parsing, "Parsing {0} ", uri.toString());
	}

	@SuppressWarnings("unused")
	private final void perfLogParsingStop(PerformanceLogger.Measurement measurement,
			String message, Object... args) {
		PerformanceLogger.getInstance().stopMeasurement(measurement, message,
				args);
	}

	/**
	 * Adapts the foundation provider to the Apache credentials interface and installs the same
	 * adapter on both clients, so SSO and normal requests answer authentication challenges with
	 * the same credentials. Unlike the lifecycle methods it is not synchronized, and it
	 * dereferences httpClient, so the strategy must be initialised.
	 */
	@Override
	public void setCredentialsProvider(
			CredentialsProvider foundationCredentialsProvider) {

		if (foundationCredentialsProvider == null) {

			logger
					.warn("Warning! CredentialsProvider is null. Removing credentials provider from HTTP Client.");
			this.httpClient.setCredentialsProvider(null);

		} else {

			HttpCredentialsProviderImpl httpCredentialsProvider = new HttpCredentialsProviderImpl(
					foundationCredentialsProvider);

			this.httpClient.setCredentialsProvider(httpCredentialsProvider);

			if (this.ssoAuthenticationHttpClient != null) {
				this.ssoAuthenticationHttpClient
						.setCredentialsProvider(httpCredentialsProvider);
			}
		}

	}

	/**
	 * Returns a new CacheControlImpl wrapper on each call over the constructor's cache; throws
	 * when the strategy was built without one.
	 */
	@Override
	public CacheControl getCacheControl()
			throws CacheControlUnsupportedException {

		if (cache == null) {
			throw new CacheControlUnsupportedException(
					"Error! No cache in use (cache is null).");
		}

		return new CacheControlImpl(cache);
	}

	/**
	 * schema is only loaded by getRequestBuilder, so this throws until a request builder has been
	 * obtained since the last initialise.
	 */
	@Override
	public CompatibilityControl getCompatibilityControl()
			throws CompatibilityControlUnsupportedException {

		if (schema == null) {
			throw new CompatibilityControlUnsupportedException(
					"Error! Schema (metadata) instance is null. "
							+ "Make sure foundation layer is properly initialised.");
		}

		return new CompatibilityControlImpl(schema);

	}

	/**
	 * Each sendRequest overload accepts only this package's concrete request class, because
	 * execute(RequestContext) is called on that class, and runs it with a fresh context. Any other
	 * implementation of the interface is rejected with IllegalArgumentException before any network
	 * traffic.
	 */
	@Override
	public Response<DataEntry> sendRequest(CreateEntryRequest r)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException {

		if (!(r instanceof CreateEntryRequestImpl)) {
			throw new IllegalArgumentException(
					"Error! Unsupported CreateEntryRequest implementation. "
							+ "Foundation Layer cannot handle this request.");
		}

		// assemble context
		RequestContext requestContext = createRequestContext();

		CreateEntryRequestImpl request = (CreateEntryRequestImpl) r;

		// execute performs the HTTP exchange; backend, authentication and format failures
		// propagate unchanged to the caller.
		return request.execute(requestContext);

	}

	@Override
	public Response<DataEntry> sendRequest(ReadEntryRequest r)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException {

		// Same guard as for create; the context is built only after the type check passes, so a
		// rejected request touches no state.
		if (!(r instanceof ReadEntryRequestImpl)) {
			throw new IllegalArgumentException(
					"Error! Unsupported ReadEntryRequest implementation. "
							+ "Foundation Layer cannot handle this request.");

		}

		// assemble context
		RequestContext requestContext = createRequestContext();

		ReadEntryRequestImpl request = (ReadEntryRequestImpl) r;

		return request.execute(requestContext);

	}

	@Override
	public Response<List<DataEntry>> sendRequest(ReadEntriesRequest r)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException {

		// These overloads are not synchronized; concurrent calls share the thread-safe connection
		// pool and wait for a free connection once its per-route maximum is reached.
		if (!(r instanceof ReadEntriesRequestImpl)) {
			throw new IllegalArgumentException(
					"Error! Unsupported ReadEntriesRequest implementation. "
							+ "Foundation Layer cannot handle this request.");
		}

		// assemble context
		RequestContext requestContext = createRequestContext();

		ReadEntriesRequestImpl request = (ReadEntriesRequestImpl) r;

		return request.execute(requestContext);

	}

	@Override
	public Response<Void> sendRequest(UpdateEntryRequest r)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException {

		// Update returns Response<Void>, which carries no data.
		if (!(r instanceof UpdateEntryRequestImpl)) {
			throw new IllegalArgumentException(
					"Error! Unsupported UpdateEntryRequest implementation. "
							+ "Foundation Layer cannot handle this request.");
		}

		// assemble context
		RequestContext requestContext = createRequestContext();

		UpdateEntryRequestImpl request = (UpdateEntryRequestImpl) r;

		return request.execute(requestContext);

	}

	@Override
	public Response<Void> sendRequest(DeleteEntryRequest r)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException {

		// Delete uses the same data-less response as update.
		if (!(r instanceof DeleteEntryRequestImpl)) {
			throw new IllegalArgumentException(
					"Error! Unsupported DeleteEntryRequest implementation. "
							+ "Foundation Layer cannot handle this request.");
		}

		// assemble context
		RequestContext requestContext = createRequestContext();

		DeleteEntryRequestImpl request = (DeleteEntryRequestImpl) r;

		return request.execute(requestContext);

	}

	@Override
	public Response<List<DataEntry>> sendRequest(FunctionRequest r)
			throws BackendConnectionException, AuthenticationException,
			DataFormatException {

		// Function calls return a list of entries like ReadEntries, but must be
		// FunctionRequestImpl instances.
		if (!(r instanceof FunctionRequestImpl)) {
			throw new IllegalArgumentException(
					"Error! Unsupported FunctionRequest implementation. "
							+ "Foundation Layer cannot handle this request.");
		}

		// assemble context
		RequestContext requestContext = createRequestContext();

		FunctionRequestImpl request = (FunctionRequestImpl) r;

		return request.execute(requestContext);

	}

    @Override
    public Response<Blob> sendRequest(final ReadRawRequest r) throws BackendConnectionException,
            AuthenticationException, DataFormatException {

        // Raw reads return a Blob instead of parsed entries.
        if (!(r instanceof ReadRawRequestImpl)) {
            throw new IllegalArgumentException("Error! Unsupported ReadRawRequest implementation. "
                    + "Foundation Layer cannot handle this request.");
        }

        // assemble context
        RequestContext requestContext = createRequestContext();

        ReadRawRequestImpl request = (ReadRawRequestImpl) r;

        return request.execute(requestContext);

    }

    /**
     * {@inheritDoc}
     * @see com.sap.mobile.healthcare.foundation.FoundationStrategy#sendRequest(com.sap.mobile.healthcare.foundation.requests.ReadBinaryRequest)
     */
    @Override
    public Response<Blob> sendRequest(ReadBinaryRequest r) throws BackendConnectionException,
            AuthenticationException, DataFormatException {
        if (!(r instanceof ReadBinaryRequestImpl)) {
            throw new IllegalArgumentException("Error! Unsupported ReadBinaryRequest implementation. "
                    + "Foundation Layer cannot handle this request.");
        }

        // assemble context
        RequestContext requestContext = createRequestContext();

        ReadBinaryRequestImpl request = (ReadBinaryRequestImpl) r;

        return request.execute(requestContext);

    }

    @Override
    public Response<Void> sendRequest(CreateBinaryRequest r) throws BackendConnectionException,
            AuthenticationException, DataFormatException {
        // Binary uploads return a data-less response, like update and delete.
        if (!(r instanceof CreateBinaryRequestImpl)) {
            throw new IllegalArgumentException("Error! Unsupported CreateBinaryRequest implementation. "
                    + "Foundation Layer cannot handle this request.");
        }

        // assemble context
        RequestContext requestContext = createRequestContext();

        CreateBinaryRequestImpl request = (CreateBinaryRequestImpl) r;

        return request.execute(requestContext);

    }

}
