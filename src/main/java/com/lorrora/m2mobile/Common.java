package com.lorrora.m2mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Helpers shared by the activities: dialogs, service error texts, JSON dates and the byte packing
 * of the travel file.
 *
 * Byte packing of the travel file: every number is little-endian (least significant byte first),
 * as the packet types {1, 0}, {2, 0} ... are. A date is 5 bytes, the whole seconds since
 * 1970-01-01 00:00 UTC as an unsigned 40-bit number.
 */
public class Common
{
	private static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

	/**
	 * A group of the expandable claim list: its title and its rows.
	 */
	public static class ParentItem
	{
		public ArrayList<TitleDescItem> children;
		public String title;

		public ParentItem(ArrayList<TitleDescItem> children, String title)
		{
			this.children = children;
			this.title = title;
		}
	}

	public static void showDialog(String message, Activity activity)
	{
		showDialog(message, activity, false, null);
	}

	public static void showDialog(String message, Activity activity, boolean finish)
	{
		showDialog(message, activity, finish, null);
	}

	/**
	 * An alert with OK. With finish, OK starts next (when not null) and finishes the activity.
	 */
	public static void showDialog(String message, final Activity activity, final boolean finish, final Intent next)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message)
		.setCancelable(!finish)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (finish) {
					if (next != null)
						activity.startActivity(next);
					activity.finish();
				}
			}
		});
		builder.create().show();
	}

	public static void showWebServiceErrorDialog(int code, Activity activity, boolean finish, Intent next)
	{
		showDialog(getWebServiceError(code, activity), activity, finish, next);
	}

	/**
	 * The text for a service return code; an unknown code gives the unknown data error.
	 */
	public static String getWebServiceError(int code, Context context)
	{
		int id;
		switch (code)
		{
			case ChooseClaimActivity.eWsUnknownSource: id = R.string.ERROR_MESSAGE_WS_UNKNOWN_SOURCE; break;
			case ChooseClaimActivity.eWsVersionTooOld: id = R.string.ERROR_MESSAGE_WS_VERSION_TOO_OLD; break;
			case ChooseClaimActivity.eWsTicketNotValid: id = R.string.ERROR_MESSAGE_WS_TICKET; break;
			case ChooseClaimActivity.eWsInvalidCredentials: id = R.string.ERROR_MESSAGE_WS_CREDENTIALS; break;
			case ChooseClaimActivity.eWsNoMobileAccess: id = R.string.ERROR_MESSAGE_WS_NO_MOBILE_ACCESS; break;
			case ChooseClaimActivity.eWsInvalidParameters: id = R.string.ERROR_MESSAGE_WS_INVALID_PARAMETERS; break;
			case ChooseClaimActivity.eWsSystemError: id = R.string.ERROR_MESSAGE_WS_SYSTEM_ERROR; break;
			case ChooseClaimActivity.eWsInvalidFileType: id = R.string.ERROR_MESSAGE_WS_INVALID_FILE_TYPE; break;
			default: id = R.string.DATA_ERROR_MESSAGE_UNKNOWN; break;
		}
		return context.getString(id);
	}

	/**
	 * True when the device has a screen lock (PIN, pattern or password).
	 */
	public static boolean isDeviceSecured(KeyguardManager keyguardManager)
	{
		return keyguardManager != null && keyguardManager.isDeviceSecure();
	}

	/**
	 * The reply body as UTF-8 text, or "" when it cannot be read.
	 */
	public static String getResponseBody(HttpResponse response)
	{
		HttpEntity entity = response.getEntity();
		if (entity == null)
			return "";
		try
		{
			return EntityUtils.toString(entity, "UTF-8");
		}
		catch (IOException e)
		{
			return "";
		}
	}

	/**
	 * Reads "/Date(1500000000000+0200)/"; the milliseconds are UTC, the offset only tells the
	 * sender's zone. Anything else gives new Date(0), the callers' mark for a missing date.
	 */
	public static Date JsonDateToDate(String jsonDate)
	{
		if (jsonDate != null)
		{
			Matcher m = JSON_DATE.matcher(jsonDate.trim());
			if (m.matches())
			{
				try
				{
					return new Date(Long.parseLong(m.group(1)));
				}
				catch (NumberFormatException e)
				{
					// Too many digits: treated as missing
				}
			}
		}
		return new Date(0);
	}

	/**
	 * The service's language code for an upper-case ISO 639-2 code; English for any other.
	 */
	public static String getM2Language(String iso3Language)
	{
		if ("FIN".equals(iso3Language))
			return "FI";
		if ("SWE".equals(iso3Language))
			return "SV";
		return "EN";
	}

	public static byte[] intToByteArray2(int value)
	{
		return new byte[] { (byte)value, (byte)(value >>> 8) };
	}

	public static byte[] longToByteArray4(long value)
	{
		return new byte[] { (byte)value, (byte)(value >>> 8), (byte)(value >>> 16), (byte)(value >>> 24) };
	}

	public static byte[] dateToByteArray(Date date)
	{
		long seconds = date.getTime() / 1000;
		return new byte[] { (byte)seconds, (byte)(seconds >>> 8), (byte)(seconds >>> 16), (byte)(seconds >>> 24), (byte)(seconds >>> 32) };
	}

	/**
	 * The XOR of the first length bytes of data, as one byte.
	 */
	public static byte xorOfByteArray(byte[] data, int length)
	{
		byte result = 0;
		for (int i = 0; i < length; i++)
			result ^= data[i];
		return result;
	}

	public static String makeXmlSafeString(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
