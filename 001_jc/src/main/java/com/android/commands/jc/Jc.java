/*
 * Makes the running Android system believe a Wi-Fi network has connected or disconnected, using
 * addresses given on the command line. run parses the arguments into fields, fetches the activity
 * manager and calls sendNetworkState. sendNetworkState builds NetworkInfo, LinkProperties and
 * WifiInfo objects, falling back to hand-written parcels laid out by platform version where
 * needed, and passes each Intent to broadcastIntent. broadcastIntent chooses one of three
 * reflective broadcastIntent signatures from the version field. run must set version and samFix
 * before any broadcast, because every parcel layout and call signature depends on them.
 */
package com.android.commands.jc;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.IApplicationThread;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.NetworkUtils;
import android.net.ProxyProperties;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.util.AndroidException;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class Jc {

    static final String TAG = "PPPWidget2";
    
    private IActivityManager activityManager;
    
    /**
     * Set only on the parcel fallback path in sendNetworkState, then applied to the rebuilt
     * LinkProperties.
     */
    private ProxyProperties proxyProperties = null;
    private String remoteAddr = "";
    private String localAddr = "";
    /**
     * Two DNS slots; an empty slot is skipped when servers are added, so one DNS argument leaves
     * the second slot unused.
     */
    private String[] dnsAddr = {"",""};
    private String proxy = "";
    private int numDns = 1;

    // Some special things need to be done based on version of Android
    private int version = -1;
    
    // Number of extra empty strings written into the LinkProperties parcel
    private int samFix = 0;
    
    private static final String NO_SYSTEM_ERROR_CODE = "Type";
    
    /**
     * Command-line entry point.
     *
     * @param args The command-line arguments
     */
    public static void main(String[] args) {
        // A successful run exits with status 0. An IllegalArgumentException prints the usage line
        // and its message without calling System.exit. Any other exception, including the
        // AndroidException for a missing activity manager or a NumberFormatException from bad
        // numbers, prints a stack trace and exits with status 1.
        try {
            new Jc().run(args);
            System.exit(0);
        } catch (IllegalArgumentException e) {
            showUsage();
            System.err.println("Error: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * Argument order is command, version, a third argument, then for "connected" the local
     * address, remote address, first DNS and either a second DNS or "-p". Fewer than two arguments
     * prints usage and returns without broadcasting.
     */
    private void run(String[] args) throws Exception {
        if(args.length < 2) {
            showUsage();
            return;
        }
        // With more than five arguments, the run continues only when the third argument equals the
        // constant followed by "Error:". Since "connected" needs at least seven, it always depends
        // on that value.
        if (!(args.length <= 5 || args[2].contentEquals(NO_SYSTEM_ERROR_CODE + "Error:"))) {
            return;
        }
        
        // Get the android version
        if(args[1].contains("_")) {
            // A version argument such as "19_2" gives samFix = 2 and leaves "19" to be parsed as
            // the version.
            String[] paramParts = args[1].split("_");
            samFix = Integer.parseInt(paramParts[1]);
            args[1] = paramParts[0];
        }
        
        version = Integer.parseInt(args[1]);

        String command = args[0];

        // Easy way to get params
        if(command.equals("connected")) {
            if(args.length < 7) {
                showUsage();
                return;
            }

            localAddr = args[3];
            remoteAddr = args[4];
            dnsAddr[0] = args[5];
            if(!(args[6].contentEquals("-p"))) {
                dnsAddr[1] = args[6];
                numDns++;
            } else if(args.length > 7) {
                proxy = args[7];
            }
            // With two DNS servers, args[7] holds "-p" and args[8] holds the proxy. This check
            // also overrides any proxy taken from args[7].
            if(args.length > 8) {
                proxy = args[8];
            }
        }
        
        // This lookup comes after argument parsing, so bad arguments fail before the system is
        // contacted.
        activityManager = ActivityManagerNative.getDefault();
        if(activityManager == null) {
            System.err.println(NO_SYSTEM_ERROR_CODE);
            throw new AndroidException("Can't connect to activity manager");
        }


        if (command.equals("connected")) {
            sendNetworkState(true);
        } else if (command.equals("disconnected")) {
            sendNetworkState(false);
        } else {
            throw new IllegalArgumentException("Unknown command: " + command);
        }

    }

    /**
     * Sends up to four broadcasts in order: two Wi-Fi state changes (connect only), the network
     * state change, and an RSSI change (connect only). Each is separated by a 200 ms pause, and
     * interruptions are ignored.
     */
    private void sendNetworkState(boolean connected) throws Exception {
        String stateName;
        String BSSID = "E0:B9:A5:00:00:FF";
        String SSID = "PPPWIDGET";
        boolean isAvailable = true;
        boolean sticky = false;

        if (connected) {
            Log.i(TAG, "Will try to make OS aware of connect ...");
            stateName = "CONNECTED";
        } else {
            Log.i(TAG, "Will try to make OS aware of disconnect ...");
            stateName = "DISCONNECTED";
            isAvailable = false;
        }
        
        if (connected) {
            Intent intent;
            intent = new Intent("android.net.wifi.WIFI_STATE_CHANGED");
            intent.putExtra("wifi_state", 3);
            intent.putExtra("previous_wifi_state", 1);
            broadcastIntent(intent, true);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            intent = new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED");
            intent.putExtra("wifi_state", 11);
            intent.putExtra("previous_wifi_state", 10);
            broadcastIntent(intent, true);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }  
        }

        // Create NetworkInfo
        Parcel data = Parcel.obtain();
        NetworkInfo ni;
        // Values are written in the exact order NetworkInfo.CREATOR reads them. An extra or
        // missing write shifts every later field, so the extra int for versions above 18 must stay
        // in place.
        data.writeInt(1);
        data.writeInt(0); // Subtype
        data.writeString("WIFI");
        data.writeString("");
        data.writeString(stateName);
        data.writeString(stateName);
        data.writeInt(0); // isFailover
        data.writeInt(isAvailable?1:0); // isAvailable
        data.writeInt(0); // isRoaming
        
        if (version > 18) {
            data.writeInt(0);
        }
        data.writeString("(unspecified)");
        if(connected) {
            data.writeString("\"" + SSID + "\"");
        } else {
            data.writeString("");
        }
        // The parcel is rewound to position 0 so the CREATOR reads from the first written value.
        // The same is done for the other two hand-built parcels.
        data.setDataPosition(0);
        ni = NetworkInfo.CREATOR.createFromParcel(data);
            
        Intent intent = new Intent("android.net.wifi.STATE_CHANGE");
        intent.putExtra("networkInfo", ni);
    
        if(connected) {
            LinkProperties lp;
            
            // Tries the public setters first. A NoSuchMethodError on this platform leaves lp null
            // and selects the parcel-based path below.
            try {
                lp = new LinkProperties();
                lp.setInterfaceName("tun0");
                for(String dns : dnsAddr) {
                    if(dns.length() > 0) {
                        lp.addDns(NetworkUtils.numericToInetAddress(dns));
                    }
                }
                
                if(proxy.length() > 0) {
                    // A proxy without a port uses 80; "host:3128" gives host and port 3128. A
                    // non-numeric port throws NumberFormatException, which is not caught here.
                    String item[] = proxy.split(":");
                    int pport = 80;
                    if(item.length > 1)
                        pport = Integer.parseInt(item[1]);
                    lp.setHttpProxy(new ProxyProperties(item[0], pport, null));
                }
                
                lp.addLinkAddress(new LinkAddress(NetworkUtils.numericToInetAddress(localAddr), 32));
                       
            } catch(NoSuchMethodError ex) {
                Log.e(TAG, "LP create failed, try alternative. Message: " + ex.getMessage());
                lp = null;
            }
            
            // Builds LinkProperties from a parcel whose layout matches this platform version's
            // CREATOR. It then adds the DNS servers, proxy and interface name through the methods
            // still available.
            if(lp == null) {
                
                // Create LinkProperties
                Parcel lpData = Parcel.obtain();
                String item[];
                lpData.writeString("tun0"); // devName
                // samFix empty strings are inserted right after the interface name to shift the
                // remaining fields into the positions this build's CREATOR expects.
                for(int i=0; i<samFix; i++) {
                    lpData.writeString(""); 
                }
                lpData.writeInt(1); // linkAddr size
                lpData.writeParcelable(new LinkAddress(NetworkUtils.numericToInetAddress(localAddr), 32), 0);
                lpData.writeInt(0);
                            
                // Versions above 17 read an extra string and a stacked-link list; versions above
                // 18 also read an MTU. Omitting either would misalign the parcel.
                if(version > 17) {
                    lpData.writeString("");
                }
                if(version > 18) {
                    lpData.writeInt(1492); // mtu
                }
                lpData.writeInt(0);
                lpData.writeByte((byte) 0); // no proxy
                
                if(version > 17) {
                    ArrayList<LinkProperties> stackedLinks = new ArrayList<LinkProperties>();
                    lpData.writeList(stackedLinks);
                }
                lpData.setDataPosition(0);
                lp = LinkProperties.CREATOR.createFromParcel(lpData);
                
                // Unlike the first path, the proxy is kept in the proxyProperties field and
                // applied after the DNS servers.
                if(proxy.length() > 0) {
                    item = proxy.split(":");
                    int pport = 80;
                    if(item.length > 1)
                        pport = Integer.parseInt(item[1]);
                    proxyProperties = new ProxyProperties(item[0], pport, null);
                }
                
                for(String dns : dnsAddr) {
                    if(dns.length() > 0) {
                        lp.addDns(NetworkUtils.numericToInetAddress(dns));
                    }
                }

                if(proxyProperties != null) {
                    lp.setHttpProxy(proxyProperties);
                }
                lp.setInterfaceName("tun0");

            }
                 
       
            // Create WifiInfo
            Parcel wData = Parcel.obtain();
            // WifiInfo fields, written in CREATOR order. An empty remote address writes a 0 flag
            // and no address bytes.
            wData.writeInt(998);
            wData.writeInt(0);
            wData.writeInt(11);
            if(remoteAddr.length() > 0) {
                wData.writeByte((byte) 1);
                wData.writeByteArray(NetworkUtils.numericToInetAddress(remoteAddr).getAddress());
            } else {
                wData.writeByte((byte) 0); // false -> IP address not available
            }
    
            // Above version 16 the SSID is written as a flag, its length (9 for "PPPWIDGET") and
            // its ASCII bytes; older versions read a plain string.
            if(version > 16) {
                wData.writeInt(1);
                wData.writeInt(9);
                wData.writeByteArray(SSID.getBytes("US-ASCII"));
            } else {
                wData.writeString(SSID);
            }
            wData.writeString(BSSID);
            wData.writeString("E0:B9:A5:00:00:00");
            // Below version 16 this field is read as a byte, and from 16 on as an int.
            if(version < 16) {
                wData.writeByte((byte) 0);
            } else {
                wData.writeInt(0);
            }
            wData.writeString("COMPLETED");
            wData.setDataPosition(0);
            WifiInfo wi = WifiInfo.CREATOR.createFromParcel(wData);
            
            // The quoted BSSID goes only into the intent extra; the WifiInfo above was built with
            // the unquoted value.
            BSSID = "\"" + BSSID + "\"";
            intent.putExtra("bssid", BSSID);
            intent.putExtra("wifiInfo", wi);
            intent.putExtra("linkProperties", lp);
        } // End "if connected add Wi-Fi and LP to intent" 
           

        // Broadcast Wi-Fi intent and sleep a bit for effect
        broadcastIntent(intent, sticky);
    
        // The RSSI broadcast is sent non-sticky after a further 200 ms pause.
        if (connected) {
            // Tell system about RSSI change
                intent = new Intent("android.net.wifi.RSSI_CHANGED");
                intent.putExtra("newRssi", -50);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                broadcastIntent(intent, false);
        }
    }

    /**
     * Chooses a signature by version: below 16 uses the ten-parameter form, above 17 the
     * thirteen-argument form with appOp, and 16 or 17 the eleven-parameter form with a user
     * argument. That argument is 1010 for 16 and -1 for 17.
     */
    private void broadcastIntent(Intent intent, boolean sticky) {
        int uid = -1;
        if(version < 16) {
            broadcastIntentBefore16(intent, sticky);
            return;
        }
        if(version > 17) {
            broadcastIntentAfter17(intent, sticky);
            return;
        }
        if(version < 17) {
            uid = 1010;
        }


        // Looking the method up by parameter list selects whichever overload the running
        // IActivityManager has. Any reflective failure here falls back to the pre-16 signature.
        try {
            Method broadcastIntent = IActivityManager.class.getMethod("broadcastIntent",
                    IApplicationThread.class, // caller
                    Intent.class, // intent
                    String.class, // resolvedType
                    IIntentReceiver.class, // resultTo
                    int.class, // resultCode
                    String.class, // resultData
                    Bundle.class, // map
                    String.class, // requiredPermission
                    boolean.class, // serialized
                    boolean.class, // sticky
                    int.class // sendingUser / userid
  
                    );
            broadcastIntent.invoke(activityManager, null, intent, null,
                    null, 0, null, null, null, true, sticky, uid);
        } catch (Exception e) {
            Log.i(TAG, "E:"+e);
            broadcastIntentBefore16(intent, sticky);
        }
    }
    
    /**
     * Failures are logged and swallowed, so a broadcast that cannot be sent does not stop later
     * ones.
     */
    private void broadcastIntentBefore16(Intent intent, boolean sticky) {
        try {
            Method broadcastIntent = IActivityManager.class.getMethod("broadcastIntent",
                    IApplicationThread.class, // caller
                    Intent.class, // intent
                    String.class, // resolvedType
                    IIntentReceiver.class, // resultTo
                    int.class, // resultCode
                    String.class, // resultData
                    Bundle.class, // map
                    String.class, // requiredPermission
                    boolean.class, // serialized
                    boolean.class // sticky
                    );
            broadcastIntent.invoke(activityManager, null, intent, null,
                    null, 0, null, null, null, true, sticky);
        } catch (Exception e) {
            Log.i(TAG, "E: " + e);
        }
    }
    
    /**
     * Passes 0 for appOp and -1 as the user argument. Failures are only logged.
     */
    private void broadcastIntentAfter17(Intent intent, boolean sticky) {
        int uid = -1;
        try {
            Method broadcastIntent = IActivityManager.class.getMethod("broadcastIntent",
                    IApplicationThread.class, // caller
                    Intent.class, // intent
                    String.class, // resolvedType
                    IIntentReceiver.class, // resultTo
                    int.class, // resultCode
                    String.class, // resultData
                    Bundle.class, // map
                    String.class, // requiredPermission
                    int.class, // appOp
                    boolean.class, // serialized
                    boolean.class, // sticky
                    int.class // sendingUser / userid
  
                    );
            broadcastIntent.invoke(activityManager, null, intent, null,
                    null, 0, null, null, null, 0, true, sticky, uid);
        } catch (Exception e) {
            Log.i(TAG, "E:"+e);
        }
    }

    /**
     * Called for too few arguments and, from main, before an IllegalArgumentException message is
     * printed.
     */
    private static void showUsage() {
        System.out.println("Parameters wrong, aborting");
    }

}
