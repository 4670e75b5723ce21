/*
 * Client for a remote coloring-book service that uses HTTP GET requests with JSON replies. Every
 * public call first runs connect(), which logs in and caches a session key with its expiry. The
 * call then appends its parameters and that key to the base URL, fetches it through
 * getUrlContent() and, for the listing calls, parses the JSON into Book or Page objects. The key,
 * login time and validity are state held on the one instance from getInstance(). Failures raise
 * ColoringException with code 0 for login, 1 for transport or HTTP status, and 2 for replies that
 * cannot be parsed.
 */
package com.rallato.coloring;

import com.rallato.coloring.exception.ColoringException;
import com.rallato.coloring.model.Book;
import com.rallato.coloring.model.Page;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {

	private static API instance;

	/**
	 * Session key from the last login; an empty key, or one shorter than three characters, makes
	 * connect() log in again.
	 */
	String key = "";

	/**
	 * Millisecond time of the last login. Starting at Long.MAX_VALUE makes the elapsed time
	 * negative until then, so only the key check can trigger the first login.
	 */
	long localTime = Long.MAX_VALUE;

	long validity = 0;

	/**
	 * The base already ends in the query separator, so each request's first appended parameter has
	 * no leading '&'.
	 */
	public static final String BOOK_URL = "http://coloring.example/coloring.php?";

	public static final String IMAGES_URL = "http://coloring.example/images";

	public static final String METHOD_BOOK_LIST = "book_list";

	public static final String METHOD_BOOK = "book";

	public static final String METHOD_DOWNLOAD = "download";

	public static final String METHOD_STAR_ITEMS = "star_item";

	public static final String PARAM_KEY = "key";

	public static final String METHOD_SEARCH = "search";

	public static final String METHOD_TOP_STARRED = "top_starred";

	public static final String METHOD_TOP_DOWNLOAD = "top_download";

	private static final int HTTP_STATUS_OK = 200;

	static final String ENCODING = "UTF-8";

	private API() {

	}

	public static API getInstance() {
		if (instance == null) {
			instance = new API();
		}
		return instance;
	}

	/**
	 * Logs in only when the key has expired or is too short, storing the key, its validity and the
	 * login time. Returns true whenever it does not throw.
	 */
	private boolean connect() throws ColoringException {
		// Example: with validity 3,000,000 and a login made 3,000,001 ms ago, the key is renewed.
		if (((System.currentTimeMillis() - localTime) > validity) || (key == null) || (key.length() < 3)) {
			StringBuffer urlBuilder = new StringBuffer(BOOK_URL);
			urlBuilder.append("username=").append("YOUR_USERNAME");//$NON-NLS-1$
			urlBuilder.append("&password=").append("YOUR_PASSWORD"); //$NON-NLS-1$

			String content = getUrlContent(urlBuilder.toString(), ENCODING);

			try {
				JSONObject json = new JSONObject(content);
				key = json.getString("key"); //$NON-NLS-1$
				// Validity arrives as a string; 3600 gives (3600 - 600) * 1000 = 3,000,000,
				// compared with elapsed milliseconds. A non-numeric value is reported apart from
				// malformed JSON.
				validity = (Long.parseLong(json.getString("validity")) - 600) * 1000; //$NON-NLS-1$
				localTime = System.currentTimeMillis();
			} catch (NumberFormatException e) {
				throw new ColoringException(0, "Can not login to Coloring Book services, NumberFormatException");
			} catch (JSONException e) {
				throw new ColoringException(0, "Can not login to Coloring Book services");
			}
		}
		return true;
	}

	/**
	 * The page argument goes into the URL as given, without encoding; the reply is parsed by
	 * getBookList().
	 */
	public ArrayList<Book> getBooks(String page) throws ColoringException {
		ArrayList<Book> list = null;
		if (connect()) {
			StringBuffer urlBuilder = new StringBuffer(BOOK_URL);
			urlBuilder.append("method=").append(METHOD_BOOK_LIST);//$NON-NLS-1$
			urlBuilder.append("&page=").append(page);//$NON-NLS-1$
			urlBuilder.append("&").append(PARAM_KEY).append("=").append(key); //$NON-NLS-1$ //$NON-NLS-2$
			String content = getUrlContent(urlBuilder.toString(), ENCODING);
			list = getBookList(content);
		}
		return list;
	}

	/**
	 * The server id is also set on each returned Page, since the reply items do not supply it.
	 */
	public ArrayList<Page> getPages(String id) throws ColoringException {
		ArrayList<Page> list = null;
		if (connect()) {
			StringBuffer urlBuilder = new StringBuffer(BOOK_URL);
			urlBuilder.append("method=").append(METHOD_BOOK);//$NON-NLS-1$
			urlBuilder.append("&id=").append(id);//$NON-NLS-1$
			urlBuilder.append("&").append(PARAM_KEY).append("=").append(key); //$NON-NLS-1$ //$NON-NLS-2$
			String content = getUrlContent(urlBuilder.toString(), ENCODING);
			list = getPages(id, content);
		}
		return list;
	}

	/**
	 * Expects an 'items' array whose elements each wrap an 'item' holding 'item_id' and 'image'.
	 * org.json throws for any missing key, which becomes code 2, so one bad element fails the
	 * whole list.
	 */
	private ArrayList<Page> getPages(String id, String content) throws ColoringException {
		ArrayList<Page> res = new ArrayList<Page>();
		try {
			JSONObject obj = new JSONObject(content);
			JSONArray pages = obj.getJSONArray("items"); //$NON-NLS-1$
			if (null != pages) {
				int size = pages.length();
				for (int i = 0; i < size; ++i) {
					JSONObject item = pages.getJSONObject(i).getJSONObject("item"); //$NON-NLS-1$
					Page page = new Page();
					page.setBookId(id);
					page.setSid(item.getString("item_id")); //$NON-NLS-1$
					page.setImagePath(item.getString("image")); //$NON-NLS-1$
					res.add(page);
				}
			}
		} catch (JSONException e) {
			throw new ColoringException(2, "can not understand result");
		}
		return res;
	}

	/**
	 * Each 'books' element wraps a 'book' with id, name, des, icon and an integer count. The
	 * server id goes into sid, not the local database id.
	 */
	private ArrayList<Book> getBookList(String content) throws ColoringException {
		ArrayList<Book> res = new ArrayList<Book>();
		try {
			JSONObject obj = new JSONObject(content);
			JSONArray books = obj.getJSONArray("books"); //$NON-NLS-1$
			if (null != books) {
				int size = books.length();
				for (int i = 0; i < size; ++i) {
					JSONObject book = books.getJSONObject(i).getJSONObject("book"); //$NON-NLS-1$
					Book b = new Book();
					b.setSid(book.getString("id")); //$NON-NLS-1$
					b.setName(book.getString("name"));//$NON-NLS-1$
					b.setDesc(book.getString("des"));//$NON-NLS-1$
					b.setIconPath(book.getString("icon")); //$NON-NLS-1$
					b.setPageCount(book.getInt("count")); //$NON-NLS-1$
					res.add(b);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ColoringException(2, "can not understand result");
		}
		return res;
	}

	/**
	 * The reply body is read and discarded, so only login, status and I/O failures are reported;
	 * download() behaves the same way.
	 */
	public void star(String bookId) throws ColoringException {
		if (connect()) {
			StringBuffer urlBuilder = new StringBuffer(BOOK_URL);
			urlBuilder.append("method=").append(METHOD_STAR_ITEMS);//$NON-NLS-1$
			urlBuilder.append("&id=").append(bookId);//$NON-NLS-1$
			urlBuilder.append("&").append(PARAM_KEY).append("=").append(key); //$NON-NLS-1$ //$NON-NLS-2$
			getUrlContent(urlBuilder.toString(), ENCODING);
		}
	}

	public void download(String bookId) throws ColoringException {
		if (connect()) {
			StringBuffer urlBuilder = new StringBuffer(BOOK_URL);
			urlBuilder.append("method=").append(METHOD_DOWNLOAD);//$NON-NLS-1$
			urlBuilder.append("&id=").append(bookId);//$NON-NLS-1$
			urlBuilder.append("&").append(PARAM_KEY).append("=").append(key); //$NON-NLS-1$ //$NON-NLS-2$
			getUrlContent(urlBuilder.toString(), ENCODING);
		}
	}

	/**
	 * Synchronized on the singleton, so concurrent requests run one at a time. Any status other
	 * than 200 throws code 1 before the body is read.
	 */
	protected synchronized String getUrlContent(final String url, String encoding) throws ColoringException {
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		request.setHeader("User-Agent", "Android");
		try {
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HTTP_STATUS_OK) {
				throw new ColoringException(1, "Can not connect to server");
			}

			InputStream inputStream = response.getEntity().getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();

			int readBytes = 0;
			byte[] sBuffer = new byte[512];
			// Collects the whole body in 512-byte chunks before decoding, so a multi-byte
			// character split across chunks still decodes correctly.
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			byte[] bytes = content.toByteArray();
			// Cleanup
			try {
				inputStream.close();
				content.close();
			} catch (Throwable t) {
			}

			return new String(bytes, encoding);
		} catch (IOException e) {
			throw new ColoringException(1, "Problem communicating with API");
		}
	}
}
