package com.obmelio.android.tracker.information;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.obmelio.android.tracker.GlobalApplication;
import com.obmelio.android.tracker.storage.ITrackerSettings;

import java.util.Arrays;

public class PhoneInformation 
{
    public static boolean supportsGarminFMI() 
    {
        // Matching is case sensitive: manufacturer must be exactly "Garmin" and the model must
        // contain "670" or "660".
        return ((Build.MANUFACTURER.equals("Garmin") && (Build.MODEL.contains("670") || Build.MODEL.contains("660"))));
    }
    
    public static boolean supportsActivityDetection(Context context)
    {
        SensorManager mgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepDetectSensor = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Needs an accelerometer and Play services; Garmin FMI devices and the "HTC One_M8" model
        // are always excluded.
        return (stepDetectSensor != null) && PlayServicesInformation.servicesConnected(context) && !supportsGarminFMI() && !Build.MODEL.equals("HTC One_M8");
    }

    public static boolean supportsPictures()
    {
        return false;
    }
    
    public static String getPhoneNumber(Context context)
    {
    	TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); //get system resource
    	try {
    		return telephonyManager.getLine1Number();
		} catch(SecurityException e) { //Occurs when permission has not been granted
			Log.d("PhoneInformation", "Couldn't get telephonenumber");
			return ""; //Return empty string, caller should handle this since we don't know what to return
		}
    }
    
    /**
     * The stored id wins. Otherwise the IMEI is read and stored only when non-null, so a null
     * result is retried on the next call and returned to the caller.
     */
    public static String getDeviceId(Context context)
    {
        ITrackerSettings settings = GlobalApplication.get().getPreferencesStore();
        String uid = settings.getDeviceId();
        if (uid == null) {
            uid = PhoneInformation.getIMEI(context);
            if (uid != null) {
                settings.setDeviceId(uid);
                Log.d("DeviceID", uid);
            }
        } else
            Log.d("DeviceID", uid);
        return uid;
    }

    // Reads the IMEI (or the legacy device id below API 26), falling back to a generated id on failure
    private static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Missing permission returns null without any fallback; only a thrown exception leads to
        // the generated id below.
        try {
            // Check if we have permission to READ_PHONE_STATE
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // No permission to READ_PHONE_STATE
                return null;
            }

            // Choose method based on API level
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // For API level 26 and higher (Android version 8 and up)
                return tm.getImei();
            } else {
                // For API level below 26
                return tm.getDeviceId();
            }
        } catch (Exception e) {
            // If not the above, fallback to TelephonyManager
            String uniqueID = getUniqueID(context);

            // If still null, use ANDROID_ID
            if (uniqueID == null) {
                uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            return uniqueID;
        }
    }

    /**
     * Never returns null: the telephony id when readable, otherwise sixteen hex digits built from
     * hashes.
     */
    private static String getUniqueID(Context c)
    {
        String telephonyIdent = null;
        try
        {
            TelephonyManager phone = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            try
            {
                telephonyIdent = phone.getDeviceId();
            }
            // Catch any SecurityException
            catch (SecurityException exception) {

            }

        } catch (Exception e)
        {
            // Ignore
        }

        if (telephonyIdent != null)
            return telephonyIdent;

        String androidId = "NoAndroidId";
        try
        {
            String secureAndroidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (secureAndroidId != null)
                androidId = secureAndroidId;
        }
        catch (Exception e)
        {
            // Ignore
        }

        try
        {
            // The second half comes from a fixed string's hash, so it is the same on every device;
            // only the first half varies with ANDROID_ID.
            return getStringIntegerHexBlocks(androidId.hashCode()) + getStringIntegerHexBlocks("NoTelephonyId".hashCode());
        }
        catch (Exception e)
        {
            // Should never fail
        }
        return "0000000011111111";
    }
    
    /**
     * Always returns exactly eight hex digits, e.g. 255 gives "000000ff" and -1 gives "ffffffff".
     */
    private static String getStringIntegerHexBlocks(int value) 
    {
    	// Get a zero-padded 8-digit hex representation of the specified integer value
    	String integerAsHex = Integer.toHexString(value);
    	// An int never needs more than eight hex digits, so this length is between 0 and 7.
    	char[] zeroes = new char[8-integerAsHex.length()];
    	Arrays.fill(zeroes, '0');
    	integerAsHex = new String(zeroes) + integerAsHex;
    	
    	String leastSigBitsFirst = "";
    	for (int i=integerAsHex.length()-1;i>=0;i--) {
    		leastSigBitsFirst = integerAsHex.substring(i, i + 1) + leastSigBitsFirst;
    	}
    	
    	return leastSigBitsFirst;
    }
}
