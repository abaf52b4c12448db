/*
 * Runs a synchronous HTTP GET for one caller. doGetHttp appends the form-encoded parameters to the
 * URL, sends the request with a ClientName header on a worker thread, and blocks until it ends. A
 * 200 body is stored in data for getData to read; an exception from the worker is rethrown to the
 * caller.
 */
package net.obdefen.util.network;

import java.util.List;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

/**
 * サーバーへGETで問い合わせ、応答本文を保持する
 */
public class NetworkUtil {

	private String data;

	public NetworkUtil() {
	}

	/**
	 * url(末尾"?")にパラメータを付けてGETする。200以外ならdataはnullのまま。
	 * UIスレッドから呼ばれることもあるので、通信は別スレッドで行い終わるまで待つ。
	 */
	public void doGetHttp(final String url, final List<NameValuePair> params) throws Exception {
		// A one-element array lets the worker thread hand its exception back to the calling
		// thread.
		final Exception[] error = new Exception[1];
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// The query is appended directly, so url must already end in "?". For example,
					// "…/api?" with a=1 and b="x y" becomes "…/api?a=1&b=x+y".
					HttpGet requestGet = new HttpGet(url + URLEncodedUtils.format(params, "UTF-8"));
					requestGet.setHeader("ClientName", "myojiAndroid");
					HttpResponse httpResponse = HttpClients.createDefault().execute(requestGet);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// Only a 200 response writes data; any other status leaves the value from
						// a previous call in place.
						data = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					}
				} catch (Exception e) {
					error[0] = e;
				}
			}
		});
		thread.start();
		// join blocks the caller until the request ends, so the call is synchronous. It also makes
		// the worker's writes to data and error[0] visible here.
		thread.join();
		// Network and parsing failures reach the caller as the original exception; a non-200
		// status does not throw.
		if (error[0] != null) throw error[0];
	}

	public String getData() {
		return data;
	}
}
