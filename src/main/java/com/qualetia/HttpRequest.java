/*
 * Sends JSON POST requests for widget buttons to a cloud service and maps the replies to
 * HttpRequestResult values. doHttpRequest runs on the calling thread through HttpURLConnection. It
 * adds fixed headers plus the app id and key, writes the body built by WidgetUtil.getFormEntity
 * and decodes gzip or deflate replies. doOKHttpRequest posts the same body through OkHttp
 * asynchronously, with the session as a cookie. Both give the raw reply text, or null, to an
 * HttpInter callback, and analyseHttpRequestResult classifies that text; runCloudRequest sends one
 * warm-up request and reports its timing.
 */
package com.qualetia;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
	public static final int		JOB_TYPE_BRIDGE_GET_STATE = 0;
	public static final int		JOB_TYPE_BRIDGE_SEND_DATA = 1;
	/**
	 * Both markers are searched for as substrings of the reply by analyseHttpRequestResult;
	 * INVALID_SESSION_TOKEN is also put in place of the reply when reading the body throws
	 * FileNotFoundException.
	 */
	private static final String	INTERNAL_SERVER_ERROR = "Internal server error";
	private static final String	INVALID_SESSION_TOKEN = "invalid session token";
	private static final String	charset = "UTF-8";
	/**
	 * Built once, when the class loads, from the OS release and the device model.
	 */
	private static final String	UA = "Mozilla/5.0 (Linux; U; Mobile; Android "
			+ Build.VERSION.RELEASE + ";"
			+ Build.MODEL + " Build/FRF91 )";
	private static HttpRequest	httpRequest = null;
	
	/**
	 * Lazily created shared instance; synchronized so concurrent first calls cannot create two.
	 */
	public static synchronized HttpRequest getInstance() {
		if (null == httpRequest)
			httpRequest = new HttpRequest();
		return httpRequest;
	}
	
	/**
	 * Blocks the calling thread until the reply is read. The callback gets null if the connection
	 * cannot be opened, if the status is not 200 or if an exception other than
	 * FileNotFoundException is thrown. It gets the body text on 200.
	 */
	public void doHttpRequest(String urlstr, WidgetBtn curBtn, WidgetConfig widgetConfig, HttpInter inter, HomeInfo homeInfo, String extralData) {
		URL url = null;
		PrintWriter out = null;
		OutputStream os = null;
		HttpURLConnection conn = null;
		String httpRes = null;
		try {
			url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
		} catch (MalformedURLException ex) {
			Log.e("uexSkyWidget", "@@@ ======MalformedURLException:" + ex.toString());
			ex.printStackTrace();
		} catch (IOException e) {
			Log.e("uexSkyWidget", "@@@ ======IOException:" + e.toString());
			e.printStackTrace();
		}
			
		if (conn == null) {
			inter.httpCb(null);
			return;
		} 
		else {
			addHeaders(widgetConfig, conn);
			// Only the connect phase is limited, to 8000 ms; no read timeout is set here.
			conn.setConnectTimeout(8000);
			conn.setUseCaches(true);
			// Asking for an output stream makes HttpURLConnection send the request as a POST.
			conn.setDoOutput(true);
			conn.setDoInput(true);
			try {
				os = conn.getOutputStream();
				out = new PrintWriter(new OutputStreamWriter(os, charset));				
				// 提交参数
				createFormEntity(out, curBtn, homeInfo, extralData);
				// getHttpRespond closes the writer first, so the JSON body is flushed before the
				// response code is read.
				httpRes = getHttpRespond(out, conn);
				
			} catch (FileNotFoundException e) {
				Log.e("uexSkyWidget", "@@@ ======session FileNotFoundException:" + e.toString());
				e.printStackTrace();
				// HttpURLConnection throws FileNotFoundException when the body of an error status
				// such as 404 is read. The marker makes analyseHttpRequestResult report
				// OP_INVALID_SESSIONTOKEN.
				httpRes = HttpRequest.INVALID_SESSION_TOKEN;
			} catch (Exception e) {
				Log.e("uexSkyWidget", "@@@ ======Exception:" + e.toString());
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
					if (os != null) {
						os.close();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null) {
					conn.disconnect();
				}
				// Called from finally, so the caller hears back after a success and after every
				// caught exception.
				inter.httpCb(httpRes);
			}
		}
	}
	
	/**
	 * Closing the PrintWriter ends the request body, which must happen before getResponseCode. Any
	 * status other than 200 is only logged and yields null.
	 */
	private String getHttpRespond(PrintWriter out, HttpURLConnection conn) throws Exception   {
		out.close();
		String response = null;
		int responseCode = conn.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {// 非200
			byte[] resByte = toByteArray(conn);
			String response1 = new String(resByte);
			Log.i("uexSkyWidget", "responseCode:"+responseCode+" response1:"+response1);
		} else {
			byte[] resByte = toByteArray(conn);
		
			// Decoded with the platform default charset, which is UTF-8 on Android.
			response = new String(resByte);
			conn.disconnect();
		}
		return response;
	}
	
	/**
	 * Reads the whole stream in 1024-byte chunks; no connection or no stream gives an empty array.
	 */
	private byte[] toByteArray(HttpURLConnection conn) throws Exception {
		if (conn == null) {
			return new byte[0];
		}
		InputStream i = conn.getInputStream();
		if (i == null) {
			return new byte[0];
		}
		// Accept-Encoding is set by hand (addHeaders), so the body comes as the server encoded it.
		if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
			i = new GZIPInputStream(i);
		} else if ("deflate".equalsIgnoreCase(conn.getContentEncoding())) {
			i = new InflaterInputStream(i);
		}
		int readLen = 0;
		byte[] buf = new byte[1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		while ((readLen = i.read(buf)) != -1) {
			out.write(buf, 0, readLen);
		}

		return out.toByteArray();
	}
	
	/**
	 * When getFormEntity returns null nothing is written, so an empty body is posted.
	 */
	private void createFormEntity(PrintWriter out, WidgetBtn curBtn, HomeInfo homeInfo, String extraData){
		JSONObject obj = WidgetUtil.getFormEntity(curBtn, homeInfo, extraData);
		if (obj != null) {
			out.write(obj.toString());
		}
	}

	/**
	 * The common headers go first, then the application id and REST key from the widget config,
	 * then the JSON content type.
	 */
	private void addHeaders(WidgetConfig appInfo, HttpURLConnection conn){
		for( Map.Entry<String,String> entry : initNecessaryHeader().entrySet()) {
			conn.setRequestProperty(entry.getKey(), entry.getValue());
		}
		conn.setRequestProperty("X-Parse-Application-Id", appInfo.getAppID());
		conn.setRequestProperty("X-Parse-REST-API-Key", appInfo.getAppKey());
		conn.setRequestProperty("Content-Type", "application/json");
	}

	/**
	 * The keys are distinct, so Hashtable's unspecified iteration order has no effect on the
	 * headers set.
	 */
	private Hashtable<String, String> initNecessaryHeader()	{
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("Accept", "*/*");
		headers.put("Charset", HttpRequest.charset);
		headers.put("User-Agent", HttpRequest.UA);
		headers.put("Connection", "Keep-Alive");
		headers.put("Accept-Encoding", "gzip, deflate");
		return headers;
	}
	
	
	/**
	 * The order of checks matters. Null and the two text markers are tested before JSON parsing
	 * because those replies need not be JSON. Example:
	 * {"result":{"isBridgeOnline":true,"isDeviceOnline":false}} gives OP_DEVICE_OFFLINE.
	 */
	public HttpRequestResult analyseHttpRequestResult(String httpRequestResult) {
		
		if (null == httpRequestResult)
			return HttpRequestResult.OP_NETWORK_ERROR ;
		if (httpRequestResult.indexOf(INVALID_SESSION_TOKEN) != -1)			
			return HttpRequestResult.OP_INVALID_SESSIONTOKEN;
		
		if (httpRequestResult.indexOf(INTERNAL_SERVER_ERROR) != -1)
			return HttpRequestResult.OP_NETWORK_ERROR;
		
		JSONObject result = null;
		try {
			JSONObject obj = new JSONObject(httpRequestResult);
			// optString gives "" when the key is absent. The SUCCESS test matches only a string
			// whose text includes the surrounding quote characters.
			String sRes = obj.optString("result");
			Log.i("uexSkyWidget", " @@@result:" + sRes);
			if (sRes.equals("\"{SUCCESS}\"")) {
				return HttpRequestResult.OP_SUCCESS;
			}
			String error = obj.optString("error");
			if (error.equals("unauthorized")) {
				return HttpRequestResult.OP_NETWORK_ERROR;
			}
			// Throws JSONException when result is absent or is not an object. The catch leaves
			// result null.
			result = obj.getJSONObject("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A reply that is not JSON or has no result object tells nothing of the device: a failure.
		if (result == null)
			return HttpRequestResult.OP_OTHER_ERROR;

		// optBoolean defaults to false, so a missing flag counts as false; for example, no
		// isBridgeOnline gives OP_BRIDGE_OFFLINE.
		boolean isBridgeOnline = result.optBoolean("isBridgeOnline");
		boolean isGuest = result.optBoolean("isGuest");//是否为访客状态
		boolean isDeviceOnline = result.optBoolean("isDeviceOnline");
		boolean isSuccess = result.optBoolean("isSuccess");
		
		Log.e("uexSkyWidget", " isDeviceOnline:" + isDeviceOnline + " isBridgeOnline:" + isBridgeOnline);
		
		// The guest check comes before the online checks, so a guest reply never reports offline.
		if (isGuest) return HttpRequestResult.OP_IS_GUEST;
		
		if (isBridgeOnline)	{
			if (isDeviceOnline) {
				if (isSuccess) {
					return HttpRequestResult.OP_SUCCESS;
				}
				else
					return HttpRequestResult.OP_NETWORK_ERROR;
			}
			else 
				return HttpRequestResult.OP_DEVICE_OFFLINE;
		}
		else
			return HttpRequestResult.OP_BRIDGE_OFFLINE;
	}
	
	public interface HttpInter {
		public void httpCb(String res);
	}
	
	
	/**
	 * Returns at once, and the callback runs later on OkHttp's worker thread. If getFormEntity
	 * returns null, no request is sent and inter is never called.
	 */
	public void doOKHttpRequest(String urlstr, WidgetBtn curBtn, WidgetConfig widgetConfig, final HttpInter inter, final HomeInfo homeInfo, String extralData) {
		
		
		JSONObject obj = WidgetUtil.getFormEntity(curBtn, homeInfo, extralData);
		if (obj != null) {
			OkHttpClient client = new OkHttpClient();
			
			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			
			RequestBody body = RequestBody.create(JSON, obj.toString());
			
			Request request = new Request.Builder()
					.addHeader("cookie", homeInfo.getSession())
					.addHeader("X-Parse-Application-Id", widgetConfig.getAppID())
					.addHeader("X-Parse-REST-API-Key", widgetConfig.getAppKey())
					.addHeader("Content-Type", "application/json")
					.url(urlstr)
					.post(body)
					.build();
			
			client.newCall(request).enqueue(new Callback(){

				@Override
				public void onFailure(Call call, IOException e) {
					Log.e("uexSkyWidget", " @@@@ OKHttp  ====== onFailure");
					// A transport failure reports null, which analyseHttpRequestResult maps to
					// OP_NETWORK_ERROR.
					inter.httpCb(null);
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if(response!=null){
						
						Headers headers = response.headers();
						Log.e("uexSkyWidget", "header " + headers );
						Log.d("uexSkyWidget", "onResponse-size: "+headers.values("access-control-allow-headers"));
						
						Log.e("uexSkyWidget", " @@@ onFailure isSuccessful ======:" + response.isSuccessful());
						
						// The body is read whatever the status code, so error bodies also reach
						// the callback; an empty body reports null.
						byte[] resByte = response.body().bytes();
						
						if (resByte != null && resByte.length > 0){
							inter.httpCb(new String(resByte));
							return ;
						}
					}
					inter.httpCb(null);
				}
			});
		}
	}
	
	/**
	 * Needs getCurrentUserHome to return at least two entries and returns silently when either of
	 * the first two is empty. The reply body is only logged. The elapsed time goes to logCallback
	 * after success or failure.
	 */
	public void runCloudRequest(final Context context, final StateMonitor.LogCallback logCallback) {
		OkHttpClient client = new OkHttpClient();
		
		MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		final StringBuilder sb = new StringBuilder();

		
		ConfigTool configTool = ConfigTool.getInstance();
		HomeMgr homeMgr = HomeMgr.getInstance();
		List<String> curUserHome = homeMgr.getCurrentUserHome(context);
        if (curUserHome.get(0).equals("") || curUserHome.get(1).equals(""))
        	return ;
        JSONObject obj = new JSONObject();
        try {
			// Final so the callbacks can capture it. For example, time1 1500 and time2 1850 log
			// "it takes:350".
			final long time1 = System.currentTimeMillis();
			sb.append("do request to avoid widget run slowly for first time..."+"time1:"+time1);
        	
			obj.put("isBodyEmpty", "1");
			
			// The first home entry selects the widget config that supplies the host, function path
			// and credentials.
			WidgetConfig appInfo = configTool.getWidgetCfg(context, curUserHome.get(0));
			String resUrl = appInfo.getHostName() + "/" + appInfo.getDevStateAndCtrlFunc();
			
	        RequestBody body = RequestBody.create(JSON, obj.toString());
	        HomeInfo homeInfo = homeMgr.loadCurHome(context);
	        if (homeInfo != null) {
				obj.put("sessionToken", homeInfo.getSession());
		        Request request = new Request.Builder()
						.addHeader("cookie", homeInfo.getSession())
						.addHeader("X-Parse-Application-Id", appInfo.getAppID())
						.addHeader("X-Parse-REST-API-Key", appInfo.getAppKey())
						.addHeader("Content-Type", "application/json")
						.url(resUrl)
						.post(body)
						.build();
	            client.newCall(request).enqueue(new Callback(){
	            	@Override
					public void onFailure(Call call, IOException e) {
	            		Log.e("uexSkyWidget", " @@@@ runCloudRequest  ====== onFailure");
	            		final long time2 = System.currentTimeMillis();
	            		sb.append("do request failure ..."+"time2:"+time2+" it takes:"+(time2-time1));
    					logCallback.onData(sb);
					}
					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if(response!=null){
							final long time2 = System.currentTimeMillis();
							sb.append("do request success ..."+"time2:"+time2+" it takes:"+(time2-time1));
							
							Log.e("uexSkyWidget", " @@@ onResponse isSuccessful ======:" + response.isSuccessful());
							// The log is handed over before the body is read, so it carries only
							// the timing and the success message.
							logCallback.onData(sb);
							
							byte[] resByte = response.body().bytes();
							if (resByte != null && resByte.length > 0){
								Log.e("uexSkyWidget", " runCloudRequest:" + new String(resByte));
								return ;
							}
						}
						Log.e("uexSkyWidget", " runCloudRequest Response null");
					}
				});
		    }
	        else{
	        	// No home is loaded, so no request is sent and only this message is reported.
	        	logCallback.onData(new StringBuilder().append("can not find current home"));
			}
        } catch (JSONException e) {
			e.printStackTrace();
			// The JSON error is passed to the log callback as well as printed.
			logCallback.onData(new StringBuilder().append("runCloudRequest JSONException:"+e.toString()));
		}
	}
	
}
