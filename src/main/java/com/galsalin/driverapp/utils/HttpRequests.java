/*
 * Sends a JSON string by HTTPS POST to a fixed backend host plus one of the path constants below,
 * and returns the response body as one string or "failed". A reply under status 400, or any reply
 * whose body contains "Job Already Complete", counts as success. On success the first entry in
 * Utilities.pendingHttpRequests whose JSON message equals the sent data is removed, so a queued
 * request is cleared once the server has taken it. The streams and the connection are released in
 * the finally block on every path.
 */
package com.galsalin.driverapp.utils;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequests {

	/**
	 * Each path is appended to the host when the URL is built; driver_status also serves as a log
	 * tag.
	 */
	public static final String driver_status = "/api/driver/status";
	public static final String driver_login = "/api/driver/login";

	public static final String driverprofile_getpicture = "/api/driverprofile/getpicture";
	public static final String driverprofile_uploadpicture = "/api/driverprofile/uploadpicture";
	public static final String driverprofile_uploadDocumentImage = "/api/driverprofile/uploadDocumentImage";
	public static final String driverprofile_downloadDocumentImage = "/api/driverprofile/downloadDocumentImage";

	public static final String vehicle_uploadDocumentImage = "/api/vehicle/uploadDocumentImage";
	public static final String vehicle_getAllVehicleDocumentTypes = "/api/vehicle/getAllVehicleDocumentTypes";
	public static final String vehicle_downloadDocumentImage = "/api/vehicle/downloadDocumentImage";

	public static final String driverprofile_getAllDriverDocumentTypes = "/api/driverprofile/getAllDriverDocumentTypes";

	public static final String operator_getTimelyBookingSettings = "/api/operator/getTimelyBookingSettings";

	public static final String order_update = "/api/order/update";
	public static final String order_progress = "/api/order/progress";
	public static final String order_listorderDriver = "/api/order/listorderDriver";
	public static final String passenger_getpicture = "/api/passenger/getpicture";

	/*
	 * Method that executes POST requests
	 */
	public static String HttpPostRequests(String address, String data) {

		// Every path through the try or catch overwrites this, so a successful reply with an empty
		// body is the only way to get "".
		String result = "";

		StringBuilder sb = new StringBuilder();
		InputStream is = null;
		BufferedReader br = null;

		OutputStream os = null;

		HttpsURLConnection urlConnection = null;

		if (address.equals(driver_status))
			Log.i(driver_status, "here 5");

		try {
			URL url = new URL("https://backend.example" + address);

			urlConnection = (HttpsURLConnection) url.openConnection();

			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			// The declared length must match exactly the bytes written below, which is why both
			// call data.getBytes(); a character such as "é" takes two bytes in UTF-8, so the
			// length is a byte count and not data.length().
			urlConnection.setFixedLengthStreamingMode(data.getBytes().length);
			urlConnection.setRequestProperty("Content-Type",
					"application/json;charset=utf-8");

			if (address.equals(driver_status))
				Log.i(driver_status,
						"here 5.1: Connection timeout: "
								+ urlConnection.getConnectTimeout());

			urlConnection.connect();

			os = new BufferedOutputStream(urlConnection.getOutputStream());

			os.write(data.getBytes());
			os.flush();

			Log.d("HTTP_Response", address + " : "
					+ urlConnection.getResponseCode() + " "
					+ urlConnection.getResponseMessage());

			String line;
			int responseCode = urlConnection.getResponseCode();
			// getInputStream throws for a status of 400 or above, so the error stream is read
			// instead; if it is null because there is no error body, the reader below throws and
			// the catch returns "failed".
			if (responseCode >= 400) {
				is = urlConnection.getErrorStream();
			} else {
				is = urlConnection.getInputStream();
			}

			br = new BufferedReader(new InputStreamReader(is));
			// readLine strips line breaks, so a multi-line body comes back joined with no
			// separators.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			// a completed job counts as success, so the request is no longer pending
			if (responseCode < 400
					|| sb.toString().contains("Job Already Complete")) {
				// Only the first matching entry is removed; breaking right after remove also
				// avoids skipping the element that shifts into index i.
				for (int i = 0; i < Utilities.pendingHttpRequests.size(); i++) {
					if (data.equals(Utilities.pendingHttpRequests.get(i)
							.getJsonMessage())) {
						Utilities.pendingHttpRequests.remove(i);
						break;
					}
				}
				result = sb.toString();
			} else {
				// On a failed status without the marker text, the pending entry is left in place.
				result = "failed";
			}

		} catch (Exception e) {

			Log.i(driver_status, "here 6");
			Log.i(driver_status, "Error: " + e.getMessage());
			// getResponseCode can throw here too, and urlConnection is still null if the URL or
			// openConnection failed, so these log calls get their own catch.
			try {
				Log.d("HTTP_Response", data);
				Log.d("HTTP_Response", "http error " + address + " : "
						+ urlConnection.getResponseCode() + " "
						+ urlConnection.getResponseMessage());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();

			result = "failed";

		} finally {

			try {
				// Each close has its own try so that a failure closing one stream does not stop
				// the next stream or the disconnect.
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}

		}

		return result;
	}
}
