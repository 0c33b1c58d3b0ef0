package com.norrara.devcenter.services.core;

import com.norrara.devcenter.services.tools.logger.ILogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Base for HTTP calls. It builds a new client for each request, sets the Accept and Content-Type
 * headers, passes the request to beforeRequest, and turns status codes into exceptions in
 * processResponse.
 */
public class HttpClientHelper {
	public final String REQUEST_CONTENT_ACCEPT_XML_TYPE = "application/xml";
	public final String REQUEST_CONTENT_ACCEPT_JSON_TYPE = "application/json";
	public final String REQUEST_TYPE = "requestType";

	/**
	 * Verbs that doRequest supports; each constant has its own case in doRequest's switch.
	 */
	protected enum Method{
		GET,
		POST,
		PUT,
		DELETE
	}
	
	/**
	 * Type of content for the header of request (default is "application/json")
	 */
	private String contentType = REQUEST_CONTENT_ACCEPT_JSON_TYPE;	

	/**
	 * Type of content for the header of request (default is "application/json")
	 */
	protected String getContentType() { return contentType; }
	protected void setContentType(String contentType) { this.contentType = contentType; }

	/**
	 * Accept-Type of content for the header of request (default is "application/json")
	 */
	private String acceptType = REQUEST_CONTENT_ACCEPT_JSON_TYPE;

	/**
	 * Accept-Type of content for the header of request (default is "application/json")
	 */
	protected String getAcceptType() { return acceptType; }
	protected void setAcceptType(String acceptType) { this.acceptType = acceptType; }

	/**
	 * Logger instance
	 */
	protected ILogger logger;

	protected ILogger getLogger() { return logger; }
	protected void setLogger(ILogger logger) { this.logger = logger; }

	/**
	 * The logger stays null here, so trace calls do nothing until setLogger is called.
	 */
	public HttpClientHelper(String contentType, String acceptType) {
		this.contentType = contentType;
		this.acceptType = acceptType;
	}

	public HttpClientHelper(String contentType, String acceptType, ILogger logger) {
		this.contentType = contentType;
		this.acceptType = acceptType;
		this.logger = logger;
	}        
	
	/**
	 * Executes before each request.
	 * @param request The request being made.
	 * @throws UnsupportedEncodingException
	 * @throws ServiceException 
	 */
	protected void beforeRequest(HttpUriRequest request) throws UnsupportedEncodingException, ServiceException { 
		
	}

	/**
	 * Executes requests
	 * @param uri URI part of the request
	 * @param method Name of the requested method
	 * @param contentType String with content type to use for the request
	 * @param acceptType String with content type for waiting response
	 * @param body String with body of the request
	 * @param cookies Cookies for the request				 
	 * @return HttpResponse
	 * @throws UnsupportedEncodingException
	 * @throws ServiceException 
	 */
	protected HttpResponse doRequest(String uri, Method method, String contentType, String acceptType, String body, CookieStore cookies) throws UnsupportedEncodingException, ServiceException
	{
		trace("Request method: %1$s", method.toString());

		// Only spaces are escaped, so "/orders/a b" becomes "/orders/a%20b". Other characters must
		// already be encoded, because the request constructors parse this string as a URI.
		uri = uri.replaceAll(" ", "%20");

		// Each call gets a fresh client and connection manager, so no connections are kept between
		// requests, and cookies come only from the store passed in.
		HttpClient httpclient = getNewHttpClient();
		// Redirects are not followed. A 3xx response comes back to the caller as is, and
		// processResponse sends it to its default branch.
		HttpClientParams.setRedirecting(httpclient.getParams(), false);

		// Every Method constant has a case, so request is set before it is used below.
		HttpRequestBase request = null;		
		switch (method)
		{
		case GET:
			request = new HttpGet(uri);
			break;
		case POST:
			request = new HttpPost(uri);
			// The body is attached only when it is non-empty, and it is encoded as UTF-8.
			if(body != null && !body.isEmpty()) {
				trace("Request body: %1$s", body);

				StringEntity entity = new StringEntity(body, "UTF-8");
				((HttpPost)request).setEntity(entity);
			}
			break;
		case DELETE:
			request = new HttpDelete(uri);
			break;
		case PUT:
			request = new HttpPut(uri);
			if(body != null && !body.isEmpty()) {
				trace("Request body: %1$s", body);

				StringEntity entity = new StringEntity(body, "UTF-8");
				((HttpPut)request).setEntity(entity);
			}
			break;
		default:
			break;
		}

		// The hook runs before Accept and Content-Type are set. Any header of those names that it
		// adds is replaced by the setHeader calls below.
		beforeRequest(request);

		// Accept is left out when null. Content-Type is set on every request, including GET and
		// DELETE with no body.
		if (acceptType != null) {
			request.setHeader("Accept", acceptType);
		} 

		request.setHeader("Content-Type", contentType);	

		HttpContext hc = new BasicHttpContext();
		hc.setAttribute(ClientContext.COOKIE_STORE, cookies);

		HttpResponse response = null;
		try {
			trace("Request address: %1$s", request.getURI().toString());

			trace("Request headers:");
			Header[] headers = request.getAllHeaders();
			// Headers are numbered from 1 in the trace output.
			for (int i = 0; i < headers.length; i++) {
				// credentials are not written to the log
				String value = "Authorization".equalsIgnoreCase(headers[i].getName()) ? "***" : headers[i].getValue();
				trace("\t\t\t\t  %1$d. %2$s : %3$s", i + 1, headers[i].getName(), value);	
			}

			// Only I/O failures are wrapped in ServiceException here. Error statuses come back in
			// the response and are checked by processResponse.
			response = httpclient.execute(request, hc);
		} catch (IOException e) {
			throw new ServiceException(e.getMessage(), e);
		}

		trace("Response status: " + response.getStatusLine().toString());

		return response;
	}

	/**
	 * Public method for GET request
	 * @param uri URI to call
	 * @return HttpResponse
	 * @throws ServiceException 
	 * @throws UnsupportedEncodingException 
	 */
	protected HttpResponse doGet(String uri) throws UnsupportedEncodingException, ServiceException { return doGet(uri, null); }
	protected HttpResponse doGet(String uri, CookieStore cookie) throws UnsupportedEncodingException, ServiceException { 
		return doRequest(uri, Method.GET, contentType, acceptType, null, cookie);
	}

	/**
	 * Public method for POST request
	 * @param uri URI to call
	 * @return HttpResponse
	 * @throws ServiceException 
	 * @throws UnsupportedEncodingException 
	 */
	protected HttpResponse doPost(String uri, String body) throws UnsupportedEncodingException, ServiceException { return doPost(uri, body, null, contentType, acceptType); }
	protected HttpResponse doPost(String uri, String body, CookieStore cookies) throws UnsupportedEncodingException, ServiceException { return doPost(uri, body, cookies, contentType, acceptType); }
	protected HttpResponse doPost(String uri, String body, CookieStore cookies, String contentType) throws UnsupportedEncodingException, ServiceException { 
		return doRequest(uri, Method.POST, contentType, acceptType, body, cookies);
	}
	protected HttpResponse doPost(String uri, String body, CookieStore cookies, String contentType, String acceptType) throws UnsupportedEncodingException, ServiceException { 
		return doRequest(uri, Method.POST, contentType, acceptType, body, cookies);
	}

	/**
	 * Public method for PUT request
	 * @param uri URI to call
	 * @return HttpResponse
	 * @throws ServiceException 
	 * @throws UnsupportedEncodingException 
	 */
	protected HttpResponse doPut(String uri, String body) throws UnsupportedEncodingException, ServiceException { return doRequest(uri, Method.PUT, contentType, acceptType, body, null); }	
	protected HttpResponse doPut(String uri, String body, String contentType) throws UnsupportedEncodingException, ServiceException { return doRequest(uri, Method.PUT, contentType, acceptType, body, null); }	
	protected HttpResponse doPut(String uri, String body, String contentType, String acceptType) throws UnsupportedEncodingException, ServiceException { return doRequest(uri, Method.PUT, contentType, acceptType, body, null); }	

	/**
	 * Public method for DELETE request
	 * @param uri URI to call
	 * @return HttpResponse
	 * @throws ServiceException 
	 * @throws UnsupportedEncodingException 
	 */
	protected HttpResponse doDelete(String uri) throws UnsupportedEncodingException, ServiceException { 
		return doRequest(uri, Method.DELETE, contentType, acceptType, null, null);
	}

	/**
	 * Response conversion to a map of JSON keys and their string values
	 * @param response	Response to process into JSON
	 * @return Map with the JSON keys and values, or null if the response could not be read
	 */
	protected HashMap<String, String> getResponseJson(HttpResponse response) {
		
		// Stays null when the body cannot be read or is not a JSON object. A parse error is
		// traced; any other failure gives no output.
		HashMap<String, String> result = null;		
		try {
			String responseContent = getResponseContent(response);
			JSONObject responseJson = new JSONObject(responseContent);
			result = new HashMap<String, String>();

			List <Object> keyList = new ArrayList<>();
			for (Iterator<String> iterator = responseJson.keys();iterator.hasNext();) {
				keyList.add(iterator.next());
			}

			Object[] keys = keyList.toArray();
			for(int i = 0 ; i < keys.length ; i++){
				// Values are turned into strings, so {"id":5} gives "id" -> "5", and nested
				// objects or arrays come back as JSON text.
				result.put(keys[i].toString(), responseJson.get(keys[i].toString()).toString());		
			}
		}
		catch (JSONException e) {
			trace(e.getMessage());
		} catch (Throwable e) {
		}			 

		return result;
	}

	/**
	 * Processing of the response from service
	 * @param response
	 * @return 
	 * @throws ServiceResponseException 
	 */
	protected String processResponse(HttpResponse response) throws ServiceException
	{
		String responseContent;
		try {
			// The body is read before the status is checked so that error branches can include it.
			// This consumes the entity, so the response body cannot be read again.
			responseContent = getResponseContent(response);
		} catch (IOException exception) {
			throw new ServiceException("Entity conversion Exception", exception);
		}

		// Only 200, 201 and 202 return the body. Every other code, including 204 and 3xx, throws
		// ServiceResponseException with the text returned by parseError.
		StatusLine sl = response.getStatusLine();
		// A response without Content-Type gives null, and parseError then returns the raw text.
		Header contentTypeHeader = response.getLastHeader("Content-Type");
		String responseContentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();
		switch (sl.getStatusCode()) {			
		case HttpURLConnection.HTTP_OK:
		case HttpURLConnection.HTTP_CREATED:
		case HttpURLConnection.HTTP_ACCEPTED:	
			return responseContent;			

		case HttpURLConnection.HTTP_BAD_REQUEST:
			System.out.println("ERROR! HTTP = " + sl.getStatusCode() + "\nResponseContent value :\n" + responseContent);
			throw new ServiceResponseException(
					HttpURLConnection.HTTP_BAD_REQUEST,
					"Request to API was invalid, usually due to invalid XML/JSON or URL parameter", 
					parseError(responseContent,responseContentType));

		case HttpURLConnection.HTTP_UNAUTHORIZED: 
			throw new ServiceResponseException(
					HttpURLConnection.HTTP_UNAUTHORIZED,
					"Invalid oauth token passed with request", 
					parseError(responseContent,responseContentType));

		case HttpURLConnection.HTTP_FORBIDDEN: 
			throw new ServiceResponseException(
					HttpURLConnection.HTTP_FORBIDDEN,
					"Forbidden request", 
					parseError(responseContent,responseContentType));
		case HttpURLConnection.HTTP_NOT_FOUND:
			throw new ServiceResponseException(
					HttpURLConnection.HTTP_NOT_FOUND,
					"Query returned no results, or update/delete was requested for resource that doesn't exist", 
					parseError(responseContent,responseContentType));

		case HttpURLConnection.HTTP_BAD_METHOD:
			throw new ServiceResponseException(
					HttpURLConnection.HTTP_BAD_METHOD,
					"Invalid HTTP method has been used for this URL", 
					parseError(responseContent,responseContentType));

		case HttpURLConnection.HTTP_CONFLICT: 
			throw new ServiceResponseException(
					HttpURLConnection.HTTP_CONFLICT,
					"Modification request has caused a conflict with another resource", 
					parseError(responseContent,responseContentType));

		case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
			throw new ServiceResponseException(
					HttpURLConnection.HTTP_ENTITY_TOO_LARGE, 
					"Request to the API was too large", 
					parseError(responseContent,responseContentType));

		// 429 has no HttpURLConnection constant, so the number is used directly.
		case 429: 		
			throw new ServiceResponseException(
					429,
					"Too many requests have been made in given time", 
					parseError(responseContent,responseContentType));

		case HttpURLConnection.HTTP_INTERNAL_ERROR: 
			throw new ServiceResponseException(
					HttpURLConnection.HTTP_INTERNAL_ERROR,
					"A server error has been encountered and request failed", 
					parseError(responseContent,responseContentType));
		default:
			throw new ServiceResponseException(
					sl.getStatusCode(),
					"Unknown status code into response from API", 
					parseError(responseContent,responseContentType));
		}
	}

	/**
	 * Reads the whole entity into memory and consumes it.
	 */
	private String getResponseContent(HttpResponse response) throws IOException {
		return EntityUtils.toString(response.getEntity());
	}

	/**
	 * Returns an error message after being parsed
	 * @param unparsedError Raw error content of the response
	 * @param contType Content type of the response
	 * @return 
	 */
	protected String parseError(String unparsedError, String contType)
	{	
		// An empty body is returned as is. The content type must equal "application/xml" or
		// "application/json" exactly. A value like "application/json; charset=utf-8" matches
		// neither, and the raw text is returned.
		StringBuilder errorMessage= new StringBuilder(unparsedError);
		if(errorMessage != null && errorMessage.length() != 0){
			try {
				if(REQUEST_CONTENT_ACCEPT_XML_TYPE.equals(contType))
				{
					// The builder is emptied before parsing. If parsing fails partway, the result
					// is the partial message built so far, not the raw text.
					errorMessage = new StringBuilder(); 
					JSONObject root = XML.toJSONObject(unparsedError);
					JSONObject errorResponse = root.getJSONObject("errorResponse"); 
					errorMessage.append("Error code: ");
					// The first character of errorCode is kept, and the rest is lowercased with
					// underscores turned into spaces, so "INVALID_TOKEN" becomes "Invalid token".
					errorMessage.append(errorResponse.getString("errorCode").substring(0, 1));
					errorMessage.append(errorResponse.getString("errorCode").substring(1).replace("_", " ").toLowerCase());
					errorMessage.append(System.getProperty("line.separator"));
					errorMessage.append("Description: ");
					errorMessage.append(errorResponse.getString("message"));
					errorMessage.append(System.getProperty("line.separator"));
					if(errorResponse.has("detail")){
						JSONObject detail = errorResponse.getJSONObject("detail");
						errorMessage.append("Details:");
						errorMessage.append(System.getProperty("line.separator"));
						if(detail.has("attribute")) {
							// XML.toJSONObject gives an array when there are several attribute
							// elements and a single object when there is one. getJSONArray fails
							// in the single case, and the catch reads it as an object.
							try
							{
								JSONArray attributes = detail.getJSONArray("attribute");
								for(int i=0; i < attributes.length(); i++)
								{
									JSONObject attribute = attributes.getJSONObject(i);
									if(attribute.has("name")) { errorMessage.append("\tName: "); errorMessage.append(attribute.getString("name")); errorMessage.append(System.getProperty("line.separator")); }
									if(attribute.has("error")) { errorMessage.append("\tError: "); errorMessage.append(attribute.getString("error")); errorMessage.append(System.getProperty("line.separator")); }
									if(attribute.has("location")) { errorMessage.append("\tLocation: "); errorMessage.append(attribute.getString("location")); errorMessage.append(System.getProperty("line.separator")); }                       
								}
							}
							catch(JSONException e)
							{
								JSONObject attribute = detail.getJSONObject("attribute");
								if(attribute.has("name")) { errorMessage.append("\tName: "); errorMessage.append(attribute.getString("name")); errorMessage.append(System.getProperty("line.separator")); }
								if(attribute.has("error")) { errorMessage.append("\tError: "); errorMessage.append(attribute.getString("error")); errorMessage.append(System.getProperty("line.separator")); }
								if(attribute.has("location")) { errorMessage.append("\tLocation: "); errorMessage.append(attribute.getString("location")); errorMessage.append(System.getProperty("line.separator")); }
							}
						}
					}
				}
				else if(REQUEST_CONTENT_ACCEPT_JSON_TYPE.equals(contType))
				{           
					// If the body is not valid JSON, the builder stays empty and an empty string
					// is returned.
					errorMessage = new StringBuilder(); 
					JSONObject root = new JSONObject(unparsedError);
					String error = "";
					String description = "";
					if(root.has("error")) { 
						error = root.getString("error");
					}
					if(root.has("error_description")) { 
						description = root.getString("error_description");
					}

					// {"error":"invalid_grant","error_description":"expired"} gives "Error:
					// invalid_grant", a line separator, then "Description: expired". A missing key
					// leaves empty text after its label.
					errorMessage = new StringBuilder(String.format("Error: %2$s%1$sDescription: %3$s", System.getProperty("line.separator"), error, description));
				}
			} catch (JSONException e) {
				trace(e.getMessage());
			} catch (Throwable e) {
				
			}
		}
		return errorMessage.toString();
	}

	/**
	 * Creates an HTTP client with http and https schemes registered
	 * @return HttpClient
	 */
	protected HttpClient getNewHttpClient() {
		try {
			SSLContext sslContext = SSLContext.getInstance("SSL"); 
			// default trust managers verify the server certificate chain
			sslContext.init(null, null, new SecureRandom());  
			SSLSocketFactory sf = new SSLSocketFactory(sslContext);  

			SchemeRegistry registry = new SchemeRegistry();  
			// http uses port 80 with plain sockets; https uses port 443 with the socket factory
			// built from the context above.
			registry.register(new Scheme("http", 80, PlainSocketFactory  
					.getSocketFactory()));  
			registry.register(new Scheme("https", 443, sf));  

			// BasicClientConnectionManager holds a single connection, so the client must be used
			// by one thread at a time.
			ClientConnectionManager cm = new BasicClientConnectionManager(registry);  

			return new DefaultHttpClient(cm);
		}
		catch (Exception ex) {
			// If the SSL setup fails, a DefaultHttpClient with its own default schemes is
			// returned.
			return new DefaultHttpClient();
		}
	}    

	
	/**
	 * Does nothing when no logger is set.
	 */
	protected void trace(String format, Object... parameters) {
		if (logger != null) {
			logger.trace(format, parameters);
		}
	}

}
