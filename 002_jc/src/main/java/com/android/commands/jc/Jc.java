/*
 * Reads command-line arguments describing a point-to-point link and broadcasts system intents that
 * report a Wi-Fi connection on interface tun0 as connected or disconnected. run parses the
 * arguments into fields, gets the activity manager, then calls sendNetworkState. sendNetworkState
 * builds NetworkInfo, LinkProperties and WifiInfo objects, either directly or by writing Parcels
 * in the field order the given platform version reads, and hands each intent to broadcastIntent.
 * broadcastIntent picks a reflective broadcastIntent signature by version. run must set version
 * before any broadcast, because both the parcel layouts and the call signature depend on it.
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
	private String remoteAddr;
	private String localAddr;
	private String[] dnsAddr;
	private String proxy;
	private ProxyProperties proxyProperties = null;
	/**
	 * Counts how many dnsAddr entries sendNetworkState reads; it becomes 2 only when a second DNS
	 * argument is given.
	 */
	private int numDns = 1;
	/**
	 * Platform API level from the second argument; it stays -1 until run parses it, and every
	 * parcel layout and broadcast signature branches on it.
	 */
	private int version = -1;
	/**
	 * Number of empty strings written after the interface name in the fallback link parcel, taken
	 * from the part after an underscore in the version argument.
	 */
	private int samFix = 0;
	private int mtu = 1492; // Default if not set further

	/**
	 * Exits 0 only after run returns normally. A bad number or an unknown command surfaces as
	 * IllegalArgumentException (NumberFormatException is a subclass), which prints the usage text
	 * and the message.
	 */
	public static void main(String[] args) {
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

	private static final String NO_SYSTEM_ERROR_CODE = "Type";

	/**
	 * Starts every address string empty so later length checks skip unset values instead of
	 * failing on null.
	 */
	public Jc() {
		remoteAddr = "";
		localAddr = "";
		dnsAddr = new String[2];
		dnsAddr[0] = "";
		dnsAddr[1] = "";
		proxy = "";
	}

	private void run(String[] args) throws Exception {
		if (args.length < 2) {
			showUsage();
			return;
		}
		if (args.length > 5) {
			// With more than five arguments the third must equal "TypeError:"; otherwise the run
			// returns without broadcasting anything.
			if (!args[2].contentEquals(NO_SYSTEM_ERROR_CODE + "Error:")) {
				return;
			}
		}

		// A version argument such as "18_2" is split: samFix becomes 2 and args[1] becomes "18",
		// so the parse below sees only the level.
		if (args[1].contains("_")) {
			String[] paramParts = args[1].split("_");
			samFix = Integer.parseInt(paramParts[1]);
			args[1] = paramParts[0];
		}
		this.version = Integer.parseInt(args[1]);
		String command = args[0];
		// The connected layout is command, version, check word, local address, remote address and
		// first DNS, then optionally a second DNS or "-p" followed by a proxy. For example, nine
		// arguments with a DNS at index 6 take the proxy from index 8.
		if (command.equals("connected")) {
			if (args.length < 6) {
				showUsage();
				return;
			}
			localAddr = args[3];
			remoteAddr = args[4];
			dnsAddr[0] = args[5];
			if (args.length >= 7) {
				if (!args[6].contentEquals("-p")) {
					dnsAddr[1] = args[6];
					numDns++;
				} else {
					if (args.length > 7)
						proxy =args[7];
				}
			}
			if (args.length > 8)
				proxy =args[8];
		}
		// A remote address in a 192.168. range raises the MTU from 1492 to 1500; only the fallback
		// link parcel above version 18 writes it.
		if (remoteAddr.contains("192.168.")) {
			mtu = 1500;
		}

		// Every broadcast path needs the activity manager, so a failure here aborts before
		// anything is sent.
		this.activityManager = ActivityManagerNative.getDefault();
		if (this.activityManager == null) {
			System.err
			.println(NO_SYSTEM_ERROR_CODE);
			throw new AndroidException(
					"Can't connect to activity manager");
		}
		// disconnected needs no addresses and is accepted with just two arguments.
		if (command.equals("connected")) {
			sendNetworkState(true);
		} else if (command.equals("disconnected")) {
			sendNetworkState(false);
		} else {
			throw new IllegalArgumentException("Unknown command: " + command);
		}
	}

	/**
	 * When connected, sends four intents in order: Wi-Fi state, AP state, network state with link
	 * and Wi-Fi details, then signal strength. When disconnected, only the network state intent is
	 * sent, carrying just networkInfo.
	 */
	private void sendNetworkState(boolean connected) throws Exception {
		String dataState;
		String SSID = "PPPWIDGET";
		String BSSID = "E0:B9:A5:00:00:FF";
		boolean available = true;
		boolean sticky = false;

		if(connected){
			Log.i(TAG, "Will try to make OS aware of connect ...");
			dataState = "CONNECTED";
		}else{
			Log.i(TAG, "Will try to make OS aware of disconnect ...");
			available = false;
			dataState = "DISCONNECTED";
		}

		// First announce wifi and wifi AP state changes
		if (connected) {
			Intent in = new Intent("android.net.wifi.WIFI_STATE_CHANGED");
			in.putExtra("wifi_state", 3); // WIFI_STATE_ENABLED = 3
			in.putExtra("previous_wifi_state", 1);
			broadcastIntent(in, true); // sticky
			try{
				// An interrupt only shortens the pause.
				Thread.sleep(200); // Let system take a breath
			}catch(InterruptedException ie){}
			in = new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED");
			in.putExtra("wifi_state", 11);
			in.putExtra("previous_wifi_state", 10);
			broadcastIntent(in, true); // sticky
			try{Thread.sleep(200);}catch(InterruptedException ie){} // Let system take a breath
		}

		Log.i(TAG, "Using WiFi subsystem for network awareness");

		// NetworkInfo in Parcel form
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(1); // ConnectivityManager.TYPE_WIFI
		parcel.writeInt(0);
		parcel.writeString("WIFI");
		parcel.writeString("");
		parcel.writeString(dataState);
		parcel.writeString(dataState);
		parcel.writeInt(0);
		parcel.writeInt((available)?1:0);
		parcel.writeInt(0);
		// NetworkInfo fields are written in the order createFromParcel reads them. Above version
		// 18 one more int is expected, so a wrong version shifts every later field.
		if (version > 18) {
			parcel.writeInt(0);
		}		
		parcel.writeString("(unspecified)");
		if(connected){
			parcel.writeString("\"" + SSID + "\"");
		}else{
			parcel.writeString("");
		}
		// Rewinding is required; without it the creator would read from the end of the written
		// data.
		parcel.setDataPosition(0);
		NetworkInfo ni = NetworkInfo.CREATOR.createFromParcel(parcel);
		
		Intent in = new Intent("android.net.wifi.STATE_CHANGE");
		in.putExtra("networkInfo", ni);

		int port;
		// Create some other needed stuff
		if(connected) {
			LinkProperties lp = null;
			// Tries the public setters first. If the running platform lacks one of them,
			// NoSuchMethodError discards this object and the parcel path below rebuilds it.
			try {
				lp = new LinkProperties();
				lp.setInterfaceName("tun0");
				for (int ii = 0; ii < numDns; ii++) {
					if (dnsAddr[ii].length() > 0)
						lp.addDns(NetworkUtils.numericToInetAddress(dnsAddr[ii]));
				}
				if (proxy.length() > 0) {
					String[] item = proxy.split(":");
					port = 80; // Default
					if (item.length > 1)
						port = Integer.parseInt(item[1]);
					lp.setHttpProxy(new ProxyProperties(item[0], port, null));
				}
				// The local address gets a /32 prefix, covering a single host.
				lp.addLinkAddress(new LinkAddress(NetworkUtils.numericToInetAddress(localAddr), 32));
			} catch (NoSuchMethodError e) {
				Log.e(TAG, "Android core code changed, try alternative.");
				lp = null;
			}
			if (lp == null) {
				// Get link properties in Parcel form
				Parcel linkParcel = Parcel.obtain();
				linkParcel.writeString("tun0"); // InterfaceName
				// With samFix 2, two empty strings come before the address count, shifting the
				// layout for that build.
				for(int i = 0; i < samFix; i++)
					linkParcel.writeString(""); // Extra empty strings, count given by samFix
				linkParcel.writeInt(1); // Number of link addresses
				linkParcel.writeParcelable(new LinkAddress(NetworkUtils.numericToInetAddress(localAddr), 32), 0);
				linkParcel.writeInt(0);
				// Versions above 17 read an extra string and a stacked-link list, and above 18
				// also the MTU. The DNS count is written as zero because DNS servers are added
				// with addDns after parsing.
				if (version > 17) {
					linkParcel.writeString("");
				}
				if (version > 18) {
					linkParcel.writeInt(mtu); // Mtu
				}				
				linkParcel.writeInt(0); // Length of DNS array

				linkParcel.writeByte((byte)0);

				if (version > 17) {
					ArrayList<LinkProperties> stackedLinks = new ArrayList<LinkProperties>();
					linkParcel.writeList(stackedLinks);
				}
				linkParcel.setDataPosition(0);		

				// Now create LinkProperties
				lp = LinkProperties.CREATOR.createFromParcel(linkParcel);
				if (proxy.length() > 0) {
					String[] item = proxy.split(":");
					port = 80; // Default
					if (item.length > 1)
						port = Integer.parseInt(item[1]);
					proxyProperties = new ProxyProperties(item[0], port, null);
				}
				// Add DNS directly to link data
				for (int ii = 0; ii < numDns; ii++) {
					if (dnsAddr[ii].length() > 0)
						lp.addDns(NetworkUtils.numericToInetAddress(dnsAddr[ii]));
				}
				if (proxyProperties != null)
					lp.setHttpProxy(proxyProperties);
				lp.setInterfaceName("tun0");
			}
	
			// WifiInfo in Parcel form
			Parcel wifiParcel = Parcel.obtain();
			// Fields must follow WifiInfo's read order; the constant ints are written as they
			// stand.
			wifiParcel.writeInt(998);
			wifiParcel.writeInt(0);
			wifiParcel.writeInt(11);
			// IP address, preceded by a presence flag
			if (remoteAddr.length() > 0) {
				// The presence byte tells the reader whether an address array follows; an empty
				// remote address writes only 0.
				wifiParcel.writeByte((byte)1);
				wifiParcel.writeByteArray(NetworkUtils.numericToInetAddress(remoteAddr).getAddress());
			} else {
				wifiParcel.writeByte((byte)0);
			}
			// Above version 16 the SSID is written as a flag, a byte length and ASCII bytes; 9
			// matches the length of the SSID used here. Version 16 itself takes the plain string
			// branch.
			if(version > 16){
				wifiParcel.writeInt(1);
				wifiParcel.writeInt(9); // Length of SSID
				wifiParcel.writeByteArray(SSID.getBytes("US-ASCII"));
			}else{
				wifiParcel.writeString(SSID);
			}
			wifiParcel.writeString(BSSID); 			// mBSSID;
			wifiParcel.writeString("E0:B9:A5:00:00:00"); // mMacAddress;
			// Below 16 this field is a single byte; from 16 on it is an int.
			if(version < 16) {
				wifiParcel.writeByte((byte) 0);
			}else{
				wifiParcel.writeInt(0);
			}
			wifiParcel.writeString("COMPLETED"); 	// mSupplicantState;
			wifiParcel.setDataPosition(0);
			WifiInfo wi = WifiInfo.CREATOR.createFromParcel(wifiParcel);

			in.putExtra("bssid","\"" + BSSID + "\"" );
			in.putExtra("wifiInfo", wi);		
			in.putExtra("linkProperties", lp );
		}

		// The network state intent is never sticky, unlike the two Wi-Fi state intents.
		broadcastIntent(in, sticky);

		if(connected){
			in = new Intent("android.net.wifi.RSSI_CHANGED"); 
			// Reports a fixed signal level of -50 after a short pause.
			in.putExtra("newRssi", -50);
			try{Thread.sleep(200);}catch(InterruptedException ie){} // Let system take a breath
			broadcastIntent(in, false);
		}
	}

	/**
	 * Dispatches by version. Below 16 it uses the ten-parameter signature, above 17 the
	 * twelve-parameter one, and 16 or 17 the eleven-parameter one with a trailing uid of 1010 for
	 * 16 and -1 for 17.
	 */
	private void broadcastIntent(Intent in, boolean sticky) {
		if (version < 16) {
			broadcastIntentBefore16(in, sticky);
		} else if (version > 17){
			broadcastIntentAfter17(in, sticky);
		} else {
			int uid = -1; // Default
			if (version < 17)
				uid = 1010;
			try {
				// Looked up by reflection because the signature differs between versions. Any
				// failure, including a missing method, falls back to the ten-parameter form, which
				// throws if it also fails.
				Method method = IActivityManager.class.getMethod("broadcastIntent",
						new Class[]{IApplicationThread.class, 
						Intent.class, 
						String.class,
						IIntentReceiver.class,
						int.class, 
						String.class,
						Bundle.class,
						String.class, 
						boolean.class, 	// serialized
						boolean.class, 	// sticky
						int.class });
				method.invoke(activityManager, new Object[]{null, in, null, null, 0, null, null, null,
						true, sticky,
						uid});
			} catch (Exception e) {
				Log.e(TAG, "E:" + e);
				broadcastIntentBefore16(in, sticky);
			}
		}
	}
	/**
	 * Passes serialized as true and no result receiver. Any exception is wrapped in
	 * IllegalStateException, which main reports with a stack trace and exit code 1.
	 */
	private void broadcastIntentBefore16(Intent in, boolean sticky) {
		try {
			// Call
			// public void broadcastIntent(IApplicationThread caller,
			// 	Intent intent,
			//  String resolvedType,
			//  IIntentReceiver resultTo,
			//  int resultCode,
			//  String resultData,
			//  Bundle map,
			//  String requiredPermission,
			//  boolean serialized,
			//  boolean sticky)
			// throws RemoteException;
			Method method = IActivityManager.class.getMethod("broadcastIntent",
					new Class[]{IApplicationThread.class, Intent.class, String.class,
					IIntentReceiver.class, int.class, String.class,
					Bundle.class, String.class, boolean.class, boolean.class });
			method.invoke(activityManager, new Object[]{null, in, null, null, 0, null, null, null,
					true, sticky});
		} catch (Exception e) {
			Log.i(TAG, "E: " + e);
			throw new IllegalStateException("Broadcast failed", e);
		}
	}
	/**
	 * uid stays -1 here, and the extra int placed before the two flags is passed as 0.
	 */
	private void broadcastIntentAfter17(Intent in, boolean sticky) {
		int uid = -1; // Default
		try {
			Method method = IActivityManager.class.getMethod("broadcastIntent",
					new Class[]{IApplicationThread.class,
					Intent.class,
					String.class,
					IIntentReceiver.class,
					int.class,
					String.class,
					Bundle.class,
					String.class,
					int.class, 
					boolean.class, 	// serialized
					boolean.class, 	// sticky
					int.class });
			method.invoke(activityManager, new Object[]{null, in, null, null, 0, null, null, null,
					0, true, sticky,
					uid});
		} catch(Exception e) {
			Log.e(TAG, "E:" + e);
			throw new IllegalStateException("Broadcast failed", e);
		}		
	}

	/**
	 * Prints only a generic message; callers print any specific error after it.
	 */
	private static void showUsage() {
		System.out.println("Parameters wrong, aborting");
	}
}
