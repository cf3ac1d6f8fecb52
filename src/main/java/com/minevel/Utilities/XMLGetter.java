package com.minevel.Utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.minevel.Main.GlobalSettings;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class XMLGetter {

	/**
	 * Reads a file: an http(s) URL from the web, anything else from the assets.
	 * Returns null when it can't be had.
	 */
	public byte[] FileGrab(Context context, String path) {
		try {
			// Any path beginning with "http" goes to the network, https included.
			if (path.startsWith("http")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				return readResponse(conn);
			}
			InputStream is = context.getAssets().open(path);
			byte[] data = readStream(is);
			is.close();
			return data;
		} catch (Exception e) {
			UtilitiesClass.DebugLog("FileGrab failed for " + path + ": " + e.toString());
			return null;
		}
	}

	/**
	 * params[0] is the Context and params[1] is the path. The result is null when the file can't
	 * be had.
	 */
	public class FileGrab extends AsyncTask<Object, Void, byte[]> {
		@Override
		protected byte[] doInBackground(Object... params) {
			return XMLGetter.this.FileGrab((Context) params[0], (String) params[1]);
		}
	}

	/**
	 * Posts the multipart body, its parts written in order, and returns the answer or null.
	 */
	public byte[] excutePost(String targetURL, ArrayList<Object> parts) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(targetURL).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Each part must be a byte[] already framed with this same boundary. Any other type
			// throws, and the post returns null.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + GlobalSettings.boundary);
			OutputStream os = conn.getOutputStream();
			try {
				for (int i = 0; i < parts.size(); i++) {
					os.write((byte[]) parts.get(i));
				}
			} catch (IOException e) {
				// The rethrow reaches the outer catch, so a failed write returns null. The finally
				// block still closes the stream.
				conn.disconnect();
				throw e;
			} finally {
				os.close();
			}
			return readResponse(conn);
		} catch (Exception e) {
			UtilitiesClass.DebugLog("Post failed for " + targetURL + ": " + e.toString());
			return null;
		}
	}

	/**
	 * The text a URL answers, or the URL itself when nothing answers.
	 */
	public String GetData(String url) {
		try {
			byte[] data = readResponse((HttpURLConnection) new URL(url).openConnection());
			// A non-2xx status also ends with the URL being returned.
			if (data != null) return new String(data, "UTF-8").trim();
		} catch (Exception e) {
			UtilitiesClass.DebugLog("GetData failed for " + url + ": " + e.toString());
		}
		return url;
	}

	public void cleanup() {
	}

	private static byte[] readResponse(HttpURLConnection conn) throws IOException {
		try {
			// Any non-2xx status gives null: 204 passes, but 304 and 404 do not. The connection is
			// always disconnected.
			if (conn.getResponseCode() / 100 != 2) return null;
			InputStream is = conn.getInputStream();
			byte[] data = readStream(is);
			is.close();
			return data;
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = is.read(buffer)) != -1) out.write(buffer, 0, read);
		return out.toByteArray();
	}

	/**
	 * Parses the XML into one list per wrapper tag, in document order. Each wrapper element is a
	 * flat map: its attributes and the trimmed text of each direct child element. A wrapper met
	 * inside another goes to its own list. Each section (s) gets in elementsCount the number of
	 * elements (e) parsed up to its end. Returns null when the XML is malformed.
	 */
	public HashMap<String, Object> XMLParse(String xml, ArrayList<String> wrappers) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> open = new ArrayList<HashMap<String, Object>>();
		// This holds the depth of each open wrapper, in step with open. Its text children sit one
		// level deeper.
		ArrayList<Integer> openDepth = new ArrayList<Integer>();
		HashMap<String, Object> lastSection = null;
		int elementsCount = 0;
		String key = null;
		StringBuilder text = new StringBuilder();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// A start tag and its end tag report the same depth, the root being 1. That is how
				// a wrapper's end is matched.
				int depth = parser.getDepth();
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if (wrappers.contains(tag)) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						}
						// Lists are made on first use, so a wrapper tag that never occurs has no
						// key in the result.
						if (!result.containsKey(tag)) result.put(tag, new ArrayList<HashMap<String, Object>>());
						((ArrayList<HashMap<String, Object>>) result.get(tag)).add(map);
						if (tag.equals("s")) {
							// The count is never reset, so it is cumulative. The sequence s, e, e,
							// s, e gives the first section "2" and the second "3", stored as
							// strings.
							if (lastSection != null) lastSection.put("elementsCount", "" + elementsCount);
							lastSection = map;
						} else if (tag.equals("e")) {
							elementsCount++;
						}
						open.add(map);
						openDepth.add(depth);
						key = null;
					} else if (!open.isEmpty() && depth == openDepth.get(openDepth.size() - 1) + 1) {
						key = tag;
						text.setLength(0);
					}
				} else if (event == XmlPullParser.TEXT && key != null) {
					text.append(parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					if (!open.isEmpty() && depth == openDepth.get(openDepth.size() - 1)) {
						open.remove(open.size() - 1);
						openDepth.remove(openDepth.size() - 1);
					} else if (key != null && !open.isEmpty() && depth == openDepth.get(openDepth.size() - 1) + 1) {
						// A repeated child tag, or one named like an attribute, overwrites the
						// earlier value. An empty child gives "".
						open.get(open.size() - 1).put(key, text.toString().trim());
						key = null;
					}
				}
				event = parser.next();
			}
		} catch (Exception e) {
			UtilitiesClass.DebugLog("XML parse error: " + e.toString());
			// A parse error drops everything read so far.
			return null;
		}
		// The last section gets the total count.
		if (lastSection != null) lastSection.put("elementsCount", "" + elementsCount);
		return result;
	}
}
