/*
 * Bridges ADM push messaging and a Unity game. register stores the target Unity object and creates
 * the ADM client. It then either reports a stored registration ID or starts registration, and the
 * handlers later report the outcome through onRegisterSuccess or onRegisterFailed as "OK:<id>" or
 * "ERR:<reason>". InitSettings writes notification options to the "AN_PushNotificationBundle"
 * preferences, and postNotification reads them back for every received message; if they were never
 * written, the defaults take effect. verifyMD5Checksum recomputes a message checksum with the
 * nested calculator so it can be compared with the one ADM sent.
 */
package com.dalravia.utils.adm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class ADMPlugin{

	public static final String TAG = "ADMPlugin";
	/**
	 * Set by register; it gates only msg(), and every other Log call here runs regardless.
	 */
	static boolean DEBUG;
    /** The Game Object. Used for the Callback */
    static String gameObject;
    
    /**
     * Created in register; it stays null until register has run.
     */
    static ADM adm;
    
    public static final int NOTIFICATION_ID = 1;
	/**
	 * Job ID under which MessageAlertReceiver registers the job-based handler class.
	 */
	public static final int JOB_ID = 69;

    /**
     * Channel ID given to the notification builder on API 26 and later.
     */
    static final String channelId = "notifications_push_generic";

    
    static void msg(String str){
    	if(DEBUG) {
    		Log.i(TAG, str);
    	}
    }

    /** ADM Plugin Initialization */
    public static void register( String objName, boolean debug){
    	// Both fields are set before the try, so the failure callback below still reaches the
    	// object the caller named.
    	DEBUG = debug;
    	ADMPlugin.gameObject = objName;
    	try {
            // check if ADM is available
            Class.forName("com.amazon.device.messaging.ADM");

            // Uses whatever activity Unity holds at the moment register is called.
            Activity activity = UnityPlayer.currentActivity;
            adm = new ADM(activity);
            
            // returns the stored registration Id, or null if not registered yet
        	String registrationId = adm.getRegistrationId();
        	
            if (registrationId != null) { // already have a registrationId

            	// Unity Callback with OK
            	onRegisterSuccess(registrationId);
            } else {
                // startRegister() call fires onRegistered of ADMMessageHandler if success
                adm.startRegister();
            }
    	} catch (Exception exception) {
            // ADM is not available
    		msg("ADM not available! " + exception);

    		// Any exception is reported with this fixed reason, whether it is a
    		// ClassNotFoundException from the probe above or a failure from the ADM calls.
    		onRegisterFailed("ADM_NOT_AVAILABLE");
    	}

    }

    /** Will be called from the ADMMessageHandler handler if ADM successfully
         registered with the server.  */
    public static void onRegisterSuccess(String registrationId){
    	// Unity Callback with OK
        UnityPlayer.UnitySendMessage(gameObject, "_ADMRegistrationCallback",  "OK:" + registrationId);
    }

    /**
     * Shares the Unity method name with the success path; Unity tells the two apart by prefix,
     * e.g. "ERR:ADM_NOT_AVAILABLE".
     */
    public static void onRegisterFailed(String error){
    	// Unity Callback with ERR
        UnityPlayer.UnitySendMessage(gameObject, "_ADMRegistrationCallback",  "ERR:" + error);
    }

	/**
	 * Copies every extra except the checksum itself and collapse_key, then recomputes the Base64
	 * MD5 from them and compares it with the value ADM sent.
	 */
	public static boolean verifyMD5Checksum(final Bundle extras) {
		final Set<String> keys = extras.keySet();

		final Map<String, String> messageDataMap = new HashMap<String, String>();
		for (final String key : keys) {
			if (key.equals("adm_message_md5"))
				continue;
			if (key.equals("collapse_key"))
				continue;
			// Bundle.getString yields null for a non-String value, and that value then serializes
			// as "key:null".
			messageDataMap.put(key, extras.getString(key));
		}

		final ADMMD5ChecksumCalculator checksumCalculator = new ADMMD5ChecksumCalculator();
		final String appChecksum = checksumCalculator.calculateChecksum(messageDataMap);
		Log.i(TAG, "ADMMessageHandler:onMessage App md5: " + appChecksum);
		String admChecksum = extras.getString("adm_message_md5");
		Log.i(TAG, "ADMMessageHandler:onMessage ADM md5: " + admChecksum);
		// Trim is needed because Base64.DEFAULT ends its output with a newline.
		return admChecksum.trim().equals(appChecksum.trim());
	}
    /** Initialize Notification Settings  */

	public static void InitSettings(String smallIcon, String largeIcon, String soundName, boolean vibration, boolean displayWhenForeground, boolean replaceOldWithNew, String accentColor) {

		// postNotification reads these keys from the same preferences file.
		SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences("AN_PushNotificationBundle", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString("SMALL_ICON_NAME", smallIcon);
		prefEditor.putString("LARGE_ICON_NAME", largeIcon);
		prefEditor.putString("SOUND_NAME", soundName);
		prefEditor.putBoolean("VIBRATION", vibration);
		prefEditor.putBoolean("SHOW_WHEN_APP_FOREGROUND", displayWhenForeground);
		prefEditor.putBoolean("REPLACE_OLD_WITH_NEW", replaceOldWithNew);
		prefEditor.putString("NOTIFICATION_COLOR", accentColor);

		// A stored launch payload is sent to the Unity object "GoogleCloudMessageService" and then
		// removed, so it is delivered at most once; it is removed even when the native call fails.
		if(pref.contains("ANDROID_NATIVE_GCM_DATA")) {
			String data = pref.getString("ANDROID_NATIVE_GCM_DATA", "");
			try {
				UnityPlayer.UnitySendMessage("GoogleCloudMessageService", "GCMNotificationLaunchedCallback", data);
				Log.d("AndroidNative", "[sendPushCallback] data: " + data);
			} catch(UnsatisfiedLinkError e) {
				Log.d("AndroidNative", "Trying to call GCM push received callback, but the App closed!");
				
			} 
			 prefEditor.remove("ANDROID_NATIVE_GCM_DATA");
		}
		
		 // commit writes every put and the removal in one synchronous step.
		 prefEditor.commit();
	}
	
	
	
	public static void SaveMessgaBundle(final Context context, final Bundle extras){
		// Every message overwrites "property_message", so only the latest bundle is kept.
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("property_message", extras.toString());
		editor.commit();
		Log.i(TAG, "Push Notification Saved");
		
	}
	
	 public static class MessageAlertReceiver extends ADMMessageReceiver {
			/**
			 * Static, so once any instance finds the job base class, the flag stays true for later
			 * instances.
			 */
			static boolean ADMLatestAvailable = false;

	    	public MessageAlertReceiver() {
	    		// The legacy handler is registered every time; the job handler is registered only
	    		// when the probe below succeeds.
	    		super(ADMMessageHandler.class);
				try {
					Class.forName("com.amazon.device.messaging.ADMMessageHandlerJobBase");
					ADMLatestAvailable = true;
					Log.i(TAG, "NextGen Job-based ADM implementation available");
				} catch (ClassNotFoundException e) {
					Log.i(TAG, "NextGen Job-based ADM implementation NOT available, resort to legacy");
				}
				if(ADMLatestAvailable) {
					registerJobServiceClass(ADMMessageHandlerNextGen.class, ADMPlugin.JOB_ID);
				}
			}
		}
	    
	    public static void postNotification(final Context context, final Bundle extras){
	    	
	    	 NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	         Log.i(TAG, "Push Notification Sended: ");
	         
	         try {
	        	 
				// Saved before the visibility check, so the message is stored even when its
				// notification is suppressed.
				SaveMessgaBundle(context, extras);
				
				SharedPreferences pref = context.getApplicationContext().getSharedPreferences("AN_PushNotificationBundle", Context.MODE_PRIVATE);
				String smallIcon = pref.getString("SMALL_ICON_NAME", "");
				String sound = pref.getString("SOUND_NAME", "");
				Boolean vibration = pref.getBoolean("VIBRATION", false);
				// Defaults to true, so a notification appears in the foreground unless
				// InitSettings stored false.
				Boolean displayWhenForeground = pref.getBoolean("SHOW_WHEN_APP_FOREGROUND", true);
				// Defaults to false when the key is absent.
				Boolean useParse = pref.getBoolean("USE_PARSE", false);

				 Boolean isVisible = true;
				 Log.d(TAG, "Push Notification Show when App Is Foreground " + displayWhenForeground);
				 if(!displayWhenForeground) {
					 ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
					  // Only the top task is fetched; if its top activity belongs to this package,
					  // the notification is suppressed.
					  List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
					  if (!taskInfo.isEmpty()) {
						  String foregroundApp = taskInfo.get(0).topActivity.getPackageName();
						  String currentApp = context.getApplicationContext().getPackageName();
						  if(foregroundApp.equals(currentApp)) {
							  Log.d(TAG, "App is Foreground, so don't show received push notification");
							  isVisible = false;
						  }
					   	}
				 }

				 if(isVisible) {
					 // Either value is null when its extra is absent.
					 String title = extras.getString("title");
					 String text = extras.getString("alert");

					// If use Parse
					 
					 if(useParse) {
						 
		                 // For a "data" extra such as {"data":{"title":"Hi","alert":"Msg"}}, title
		                 // and text come from the nested object. A missing nested key throws a
		                 // JSONException, which the outer catch logs, and then nothing is shown.
		                 if (extras.containsKey("data")) {
		                	  JSONObject jsonData = null;
		                	  String dataValue = extras.getString("data");

		                     jsonData = new JSONObject(dataValue);
		                     if (jsonData.has("data")) {
		                         jsonData = jsonData.getJSONObject("data");
		                         title = jsonData.getString("title");
		                         text = jsonData.getString("alert");
		                     }

		                 }
					 }

					 // Tapping the notification opens the app's launcher activity.
					 Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());

					 // Notification ID and request code from the current time
					int notificationId = (int) System.currentTimeMillis();
					
					 Log.d(TAG, "Data retrived, requestID: " + notificationId);
					 
					 // The cast to int keeps the low 32 bits of the time (2^32 + 5 ms becomes 5).
					 // Using the same value as the request code gives each notification its own
					 // PendingIntent, and the distinct IDs keep separate notifications.
					 PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, 0);
						
					 Resources res = context.getResources();
						
					 // The stored name is looked up among drawables; for example, "ic_push"
					 // resolves to that drawable's ID.
					 int smallIconResID = res.getIdentifier(smallIcon, "drawable", context.getPackageName());
					 // 0 means no drawable has that name: the app's icon is shown instead.
					 if(smallIconResID == 0) {
						 smallIconResID = context.getApplicationInfo().icon;
					 }

					 Uri soundUri = null;
					 
					 if (!sound.equals("SOUND_SILENT")) {
						 int soundResId = res.getIdentifier(sound, "raw", context.getPackageName());
						 if(soundResId != 0) {
							 soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId);
						 }
					 }

					 NotificationCompat.Builder builder;
						// From API 26 on, the builder takes the channel ID; older versions use the
						// constructor without one.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							builder = new NotificationCompat.Builder(context, ADMPlugin.channelId);
						} else {
							builder = new NotificationCompat.Builder(context);
						}

					 // BigTextStyle lets long text expand, while setContentText supplies the
					 // collapsed line.
					 builder.setSmallIcon(smallIconResID)
					            .setContentTitle(title)
					            .setStyle(new NotificationCompat.BigTextStyle()
					                    		.bigText(text))
					            .setContentText(text);

					// Make sound if need
					 // A resolved raw sound replaces the default sound. Otherwise the system
					 // default sound is used.
					 if(soundUri != null) {
						 builder.setDefaults( Notification.DEFAULT_LIGHTS );
						 builder.setSound(soundUri);
					 } else {
						 builder.setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
					 }



					 if(vibration) {
						 // The first value is the delay before vibrating, then on and off
						 // durations alternate: 500 ms wait, 500 on, 500 off, 500 on.
						 long[] pattern = { 500, 500, 500, 500};
						 builder.setVibrate( pattern );
					 } else {
						  // An empty pattern is set when vibration is off.
						  builder.setVibrate(new long[]{});
					 }
					 

					 // Auto-cancel removes the notification once it is tapped.
					 builder.setContentIntent(pendingIntent)
					            .setAutoCancel(true);
						 
					 Notification notification = builder.build();
					 notificationManager.notify(notificationId, notification);

				 } 
				
		    			 
				
	         } catch (Exception exception) {
				 // Failures are logged and swallowed, so one bad message shows no notification but
				 // the bundle saved earlier remains.
				 Log.d(TAG, exception.getMessage());
	        	 exception.printStackTrace();
	         }
	    	
	    }
	    
	    /**
	     * Opens a connection wrapped by Firebase Performance instrumentation and decodes the
	     * stream on the calling thread. The finally block closes the stream and disconnects even
	     * if decoding throws. BitmapFactory returns null for data it cannot decode.
	     */
	    public static Bitmap getBitmapFromURL(final String imageUrl) throws IOException{
	        URL url = new URL(imageUrl);
	        HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        try {
	            return BitmapFactory.decodeStream(input);
	        } finally {
	            input.close();
	            connection.disconnect();
	        }
	 
	    }

	/**
	 * Serializes the map sorted by UTF-8 bytes as comma-separated "key:value" pairs, then hashes
	 * it with MD5 and Base64-encodes the digest.
	 */
	static class ADMMD5ChecksumCalculator {
		private static final String ALGORITHM = "MD5";
		private static final String ENCODING = "UTF-8";

		public String calculateChecksum(final Map<String, String> messageData) {
			final String serializedMap = getSerializedMap(messageData);
			final byte[] md5 = getMd5Bytes(serializedMap);
			// Base64.DEFAULT wraps the output and ends it with a newline, so callers compare
			// trimmed strings.
			return new String(Base64.encode(md5, Base64.DEFAULT));
		}

		private String getSerializedMap(final Map<String, String> map) {
			// Sorting by UTF-8 bytes follows code point order, which differs from
			// String.compareTo's UTF-16 order for characters above U+FFFF.
			final SortedMap<String, String> sortedMap = new TreeMap<String, String>(new UTF8CodeUnitStringComparator());
			sortedMap.putAll(map);
			final StringBuilder serializedMap = new StringBuilder();
			// i counts entries so commas go only between pairs; {b=2, a=1} becomes "a:1,b:2".
			int i = 1;
			for (final Map.Entry<String, String> entry : sortedMap.entrySet()) {
				serializedMap.append(String.format("%s:%s", entry.getKey(), entry.getValue()));
				if (i++ < sortedMap.size()) {
					serializedMap.append(",");
				}
			}
			return serializedMap.toString();
		}

		private class UTF8CodeUnitStringComparator implements Comparator<String>, Serializable {

			@Override
			public int compare(final String s1, final String s2) {
				final byte[] bytes1;
				final byte[] bytes2;

				try {
					bytes1 = s1.getBytes("UTF-8");
					bytes2 = s2.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException("UTF-8 not supported!", e);
				}

				for (int i = 0, minLength = Math.min(bytes1.length, bytes2.length); i < minLength; i++) {
					// Masking with 0xFF makes bytes unsigned, so non-ASCII bytes (0x80 and up)
					// sort after ASCII instead of before it.
					final int b1 = bytes1[i] & 0xFF;
					final int b2 = bytes2[i] & 0xFF;

					if (b1 == b2) {
						continue;
					}

					return b1 - b2;
				}

				// When one string is a prefix of the other, the shorter sorts first, e.g. "ab"
				// before "abc".
				return bytes1.length - bytes2.length;
			}
		}

		private byte[] getMd5Bytes(final String serializedMap) {
			final byte[] bytes;

			try {
				bytes = serializedMap.getBytes(ENCODING);
			} catch (final UnsupportedEncodingException e) {
				throw new RuntimeException(ENCODING + " not supported!", e);
			}

			final MessageDigest messageDigest;

			try {
				messageDigest = MessageDigest.getInstance(ALGORITHM);
			} catch (final NoSuchAlgorithmException e) {
				throw new RuntimeException(ALGORITHM + " not supported!", e);
			}

			// The 16-byte digest becomes 24 Base64 characters plus a newline in calculateChecksum.
			messageDigest.update(bytes);
			return messageDigest.digest();
		}
	}
}
