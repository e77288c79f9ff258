/*
 * Provides one lazily built HttpClient shared by the whole process, plus helpers that send GET or
 * POST requests with name-value parameters through it. getSharedClient uses double-checked locking
 * on a volatile field, so the client is built at most once even under concurrent first calls. The
 * helpers return the HttpResponse, or null after any failure, leaving status checks and reading of
 * the body to the caller.
 */
package com.zenberel.utils;

import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class SharedHTTPClient {
	private volatile static HttpClient httpclient; // Volatile single ton for double lock check pattern
	
	private SharedHTTPClient() {	
	}
	
	static public HttpClient getSharedClient() {		
		HttpClient result = httpclient;
	    if (result == null) {
	        synchronized(SharedHTTPClient.class) {
	        	// Re-read inside the lock, since another thread may have built the client while
	        	// this one waited.
	        	result = httpclient;
	            if (result == null) {
	            	HttpParams httpParameters = new BasicHttpParams();
	            	// Connect timeout 15 s and read timeout 25 s, given in milliseconds.
	            	HttpConnectionParams.setConnectionTimeout(httpParameters, 15*1000);
	            	HttpConnectionParams.setSoTimeout(httpParameters, 25*1000);
	            	// At most five pooled connections across all threads; a response whose entity
	            	// is never consumed keeps its connection out of the pool.
	            	ConnManagerParams.setMaxTotalConnections(httpParameters, 5);
	            	httpParameters.setParameter(CoreProtocolPNames.USER_AGENT, "android");
	            	
	            	SchemeRegistry schemeRegistry = new SchemeRegistry();
	            	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	            	schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

	            	// The thread-safe manager lets the single client serve requests from several
	            	// threads at once.
	            	ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

	            	result = new DefaultHttpClient(cm, httpParameters);
	            	
	                // Published only after full construction, so other threads never see a
	                // half-built client.
	                httpclient = result;
	            }
	        }
	    }
	    return result;
	}
	
	public static HttpResponse executePost(String url, List<NameValuePair> params) {
		try {
			HttpPost request = new HttpPost(url);
			// Without parameters the POST is sent with no body.
			if (params != null && params.size() > 0) {
				UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);			
				request.setEntity(postEntity);
			}
			
			return SharedHTTPClient.getSharedClient().execute(request);
		}
		catch (Exception e) {
			if (Log.LOG_ENABLED) {
				Log.e("Failed to perform post http request for url: " + url);
				e.printStackTrace();
			}
			Log.d("Http post failed");
			return null;
		}
	}
	
	public static HttpResponse executeGet(String url, List<NameValuePair> params) {
		if (params != null && params.size() > 0) {
			StringBuilder getParamsString = new StringBuilder(64);
			boolean firstParam = true;
			getParamsString.append(url);
			getParamsString.append('?');
			// Builds "url?name=value&name=value"; only values are URL-encoded, e.g. a=1 and b="x
			// y" give "?a=1&b=x+y".
			for (NameValuePair param : params) {
				if (!firstParam) {
					getParamsString.append("&");
				}
				firstParam = false;
				getParamsString.append(param.getName());
				getParamsString.append("=");
				getParamsString.append(URLEncoder.encode(param.getValue()));
			}
			url = getParamsString.toString();
		}

		try {
			HttpGet request = new HttpGet(url);
			return SharedHTTPClient.getSharedClient().execute(request);
		}
		catch (Exception e) {
			if (Log.LOG_ENABLED) {
				Log.e("Failed to perform get http request for url: " + url);
				e.printStackTrace();
			}
			
			return null;
		}		
	}
	
	public static HttpResponse execute(String httpMethod, String url, List<NameValuePair> params) {
		// The method name is matched case-insensitively, so "get" and "GET" both work; anything
		// else throws.
		if (httpMethod.equalsIgnoreCase("GET")) {
			return executeGet(url, params);
		}
		else if (httpMethod.equalsIgnoreCase("POST")) {
			return executePost(url, params);
		}
		else {
			throw new RuntimeException("Unknown http method: " + httpMethod);
		}
	}
}
