/*
 * Registers an established point-to-point link with the connectivity service as a network agent,
 * then keeps a looper running for as long as the idle handler allows. main creates an instance and
 * calls run, which parses the arguments into the address, gateway, DNS and proxy fields. run then
 * prepares the looper, creates mHandler and the idle handler, calls registerNetwork and blocks in
 * Looper.loop. registerNetwork reads the fields and mHandler, so they must be set before it is
 * called.
 */
package com.android.commands.lc;

import android.content.Context;
import android.net.IConnectivityManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkMisc;
import android.net.NetworkUtils;
import android.net.ProxyInfo;
import android.net.RouteInfo;
import android.net.StaticIpConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Messenger;
import android.os.Parcel;
import android.os.ServiceManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class Lc extends Thread {

    static final String TAG = "PPPWidget2";

    /**
     * Set in run on the looper thread; registerNetwork wraps it in a Messenger and
     * TunnelIdleHandler posts to it, so it must exist before either runs.
     */
    public Handler mHandler;
    private ProxyInfo proxyInfo = null;
    private String gateway = "";
    private String localAddress = "";
    /**
     * An empty string marks an unused slot, which registerNetwork skips.
     */
    private String[] dnsServers = new String[]{"", ""};
    private String proxyAddress = "";
    private int dnsCount = 1;

    /**
     * Stays -1 until run parses argv[1]; registerNetwork compares it with 18 to choose the
     * NetworkInfo field layout.
     */
    private int version = -1;
    /**
     * When more than five arguments are given, run requires argv[2] to equal this plus "Error:",
     * i.e. "TypeError:".
     */
    private static final String NO_SYSTEM_ERROR_CODE = "Type";


    /**
     * Does nothing if the connectivity service lookup returns null; otherwise builds the link,
     * network info, capabilities and misc objects from the fields and registers them together with
     * mHandler's Messenger.
     */
    private void registerNetwork(boolean connected) {
        IConnectivityManager connectivityService;
        connectivityService = IConnectivityManager.Stub.asInterface(
                ServiceManager.checkService(Context.CONNECTIVITY_SERVICE));

        if (connectivityService != null) {
            int i = 0;
            InetAddress lAddress = NetworkUtils.numericToInetAddress(localAddress);
            InetAddress gAddress = NetworkUtils.numericToInetAddress(gateway);
            int dnsToks = 0;
            for (String dServer : dnsServers) {
                if (dServer.length() > 0) dnsToks++;
            }
            InetAddress[] dnsAddresses = new InetAddress[dnsToks];
            for (String dServer : dnsServers) {
                if (dServer.length() > 0) {
                    dnsAddresses[i++] = NetworkUtils.numericToInetAddress(dServer);
                }
            }
            if (proxyAddress.length() > 0) {
                String[] pTokens = proxyAddress.split(":");
                int pPort = 80;
                if (pTokens.length > 1) {
                    pPort = Integer.parseInt(pTokens[1]);
                }
                proxyInfo = new ProxyInfo(pTokens[0], pPort, null);
            }
            IpConfiguration.IpAssignment ipAssignment = IpConfiguration.IpAssignment.STATIC;
            IpConfiguration.ProxySettings proxySettings = IpConfiguration.ProxySettings.STATIC;

            StaticIpConfiguration staticIpConfiguration = new StaticIpConfiguration();
            // A prefix length of 32 covers only the single local address.
            staticIpConfiguration.ipAddress = new LinkAddress(lAddress, 32);
            staticIpConfiguration.gateway = gAddress;
            for (InetAddress addr : dnsAddresses) {
                if (addr != null) {
                    staticIpConfiguration.dnsServers.add(addr);
                }
            }
            staticIpConfiguration.domains = "";

            IpConfiguration ipConfiguration =
                    new IpConfiguration(ipAssignment, proxySettings, staticIpConfiguration, proxyInfo);


            Log.i(TAG, "Will try to make OS aware of connect ...");
            // Replies from the service reach MessageHandler on this thread through this Messenger.
            final Messenger messenger = new Messenger(mHandler);
            // LinkProperties is built by hand from its parcel layout
            Parcel linkParcel = Parcel.obtain();
            // Each write must match, in order and type, what LinkProperties.CREATOR reads; one
            // missing or reordered value shifts every later field.
            linkParcel.writeString("sit0");
            linkParcel.writeInt(1);
            linkParcel.writeParcelable(new LinkAddress(lAddress, 32), 0);
            linkParcel.writeInt(0);
            linkParcel.writeString("");
            linkParcel.writeInt(1492);
            linkParcel.writeString("4096,87380,110208,4096,16384,110208");
            linkParcel.writeInt(0);
            linkParcel.writeByte((byte) 0);
            List<RouteInfo> routes = new ArrayList<RouteInfo>();
            // An empty route list registers the link with no routes.
            linkParcel.writeList(routes);
            // Rewinding to the start is required, otherwise createFromParcel would read from the
            // end of the written data.
            linkParcel.setDataPosition(0);
            LinkProperties linkProperties =
                    LinkProperties.CREATOR.createFromParcel(linkParcel);
            linkProperties.setMtu(1492);
            for (InetAddress addr : dnsAddresses) {
                if (addr != null) {
                    linkProperties.addDnsServer(addr);
                }
            }
            if (proxyInfo != null)
                linkProperties.setHttpProxy(proxyInfo);

            // NetworkInfo is built by hand from its parcel layout, which differs by platform version
            Parcel infoParcel = Parcel.obtain();
            infoParcel.writeInt(1);
            infoParcel.writeInt(0);
            infoParcel.writeString("PPP");
            infoParcel.writeString("");
            infoParcel.writeString("CONNECTED");
            infoParcel.writeString("CONNECTED");
            infoParcel.writeInt(0);
            infoParcel.writeInt(1);
            infoParcel.writeInt(0);
            // Versions above 18 read one more int at this position, so omitting it would misalign
            // every following field.
            if (this.version > 18) {
                infoParcel.writeInt(0);
            }
            infoParcel.writeString("(unspecified)");
            // The extra-info string is "PPPWIDGET" for a connect and empty otherwise.
            if (connected) {
                infoParcel.writeString("PPPWIDGET");
            } else {
                infoParcel.writeString("");
            }

            infoParcel.setDataPosition(0);
            NetworkInfo networkInfo = NetworkInfo.CREATOR.createFromParcel(infoParcel);

            NetworkCapabilities capabilities = new NetworkCapabilities();
            capabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            capabilities.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            capabilities.setLinkUpstreamBandwidthKbps(100);
            capabilities.setLinkDownstreamBandwidthKbps(512);
            capabilities.setNetworkSpecifier("PPP");

            // The two ints must match NetworkMisc's parcel layout, read back from position 0.
            Parcel miscParcel = Parcel.obtain();
            miscParcel.writeInt(0);
            miscParcel.writeInt(1);
            miscParcel.setDataPosition(0);
            NetworkMisc networkMisc = NetworkMisc.CREATOR.createFromParcel(miscParcel);

            // A registration failure is only logged; run still enters the loop afterwards.
            try {
                connectivityService.registerNetworkAgent(messenger, networkInfo, linkProperties, capabilities,
                        10, networkMisc);
            } catch (Exception e) {
                Log.i(TAG, "Registering failed: " + e.toString());
            }


        }

    }

   /**
    * Writes the bit count, then each set index in ascending order, e.g. bits {1, 4} write 2, 1, 4;
    * the search starts at index 0 because nextSetBit begins at -1.
    */
   private static void writeBitSet(Parcel parcel, BitSet bits) {
        int nextSetBit = -1;

        parcel.writeInt(bits.cardinality());

        while ((nextSetBit = bits.nextSetBit(nextSetBit + 1)) != -1) {
            parcel.writeInt(nextSetBit);
        }
    }


    /**
     * Exits 0 whenever run returns, including after printing usage. An IllegalArgumentException,
     * NumberFormatException included, prints usage and the message without an exit call. Any other
     * exception prints its trace and exits 1.
     */
    public static void main(String[] argv) {

        try {
            (new Lc()).run(argv);
            System.exit(0);
        } catch (IllegalArgumentException e) {
            showUsage();
            System.err.println("Error: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }


    private static void showUsage() {
        System.out.println("Parameters wrong, aborting");
    }

    /**
     * Argument layout: command, platform version, marker, local address, gateway, first DNS, then
     * a second DNS or "-p" followed by a proxy, and an optional proxy in argv[8].
     */
    public void run(String[] argv) {
        int argvsCount;
        String command;
        argvsCount = argv.length;
        if (argvsCount < 2) {
            showUsage();
            return;
        }
        if ((argvsCount > 5) && (!argv[2].contentEquals(NO_SYSTEM_ERROR_CODE + "Error:"))) {
            return;
        }

        // Parsed before the command is checked, so a non-numeric version throws for every command.
        this.version = Integer.parseInt(argv[1]);
        command = argv[0];

        if (command.equals("connected")) {
            if (argvsCount < 7) {
                showUsage();
                return;
            }
            localAddress = argv[3];
            gateway = argv[4];
            dnsServers[0] = argv[5];
            if (argvsCount >= 7) {
                // argv[6] is either a second DNS server or the proxy flag
                if (!argv[6].contentEquals("-p")) {
                    dnsServers[1] = argv[6];
                    dnsCount++;
                } else if (argvsCount > 7) {
                    proxyAddress = argv[7];
                }
            }
            // A ninth argument replaces any proxy taken from argv[7].
            if (argvsCount > 8) {
                proxyAddress = argv[8];
            }
        }
        // The looper must be prepared before the Handler is built and before myQueue is called,
        // because both bind to this thread's looper.
        Looper.prepare();
        mHandler = new MessageHandler(this);
        MessageQueue.IdleHandler idleHandler = new TunnelIdleHandler(this);

        Looper.myQueue().addIdleHandler(idleHandler);
        if (command.equals("connected")) {
            registerNetwork(true);
        } else {
            // Thrown after the looper is prepared; main catches it and prints usage.
            throw new IllegalArgumentException("Unknown command: " + command);
        }

        // Blocks until TunnelIdleHandler quits the looper.
        Looper.loop();
    }

    enum IpAssignment {
        STATIC,
        DHCP,
        UNASSIGNED
    }

    enum ProxySettings {
        STATIC,
        DHCP,
        UNASSIGNED
    }

}
