/*
 * Acts as a screen-less front for the widget. onCreate reads the launching intent's action and
 * either forwards work to VpnController or the widget provider, asks the system for VPN or
 * Bluetooth consent, or shows one of several dialogs. Consent answers arrive in onActivityResult,
 * which starts the matching VPN service and records the mode in the shared G state. Paths that
 * need no user input call finish at once, while dialog paths stay open with listener objects that
 * receive this activity. Every finish goes through the overridden finish.
 */
package de.brividex.pppwidget3;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public final class PPPHelperActivity extends Activity {
	
	static final String logTag = "PPPWidget3 Helper";
	
	private final static String usbAttachedAction = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
	private final static String serviceRunningKey = "serviceRunning";
	
	/**
	 * The request codes must stay distinct so onActivityResult can tell which system dialog
	 * answered: 101 leads to VpnServicePpp, 202 to VpnServiceEther and 303 to a Bluetooth search.
	 */
	private final static int pppRequestCode = 101;
	private final static int ecmRequestCode = 202;
	private final static int bluetoothRequestCode = 303;
	
	private boolean initialized = false;
	/**
	 * Set by showDeviceList and package-private, so other classes in the package can read the
	 * parsed list.
	 */
	int deviceCount;
	String[] devices; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	        
		super.onCreate(savedInstanceState);
		
		// Read before any branch, so that finish passes the mode reported by VpnController unless
		// onActivityResult replaces it.
		G.vpnMode = VpnController.getMode();
		
        // A null context means the state was not loaded in this process yet. It is
        // initialized, then the widgets are told to redraw from it.
        if(G.context==null) {
        	
        	G.init(this.getApplicationContext());
        	
        	Intent updateIntent = new Intent("ActionForceUpdate").setClass(G.context, PPPWidget3Provider.class);
    		G.context.sendBroadcast(updateIntent);
        	
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
			
			// Activity is used as widget configuration window
			
			if(PPPWidget3Provider.confEnabled==false) {
				// An access check is requested only when the provider's confEnabled flag is off
				// and the widget is enabled.
				if(G.widgetEnabled==true) { VpnController.requestState(ConnectAction.CHECKACCESS);	} 
			}
			
			Bundle extras = intent.getExtras();		
			Intent resultValue = new Intent();
			// Returning RESULT_OK with the same widget id accepts the placement. Bundle.getInt
			// yields 0 if the id extra is absent.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
			setResult(RESULT_OK, resultValue);
			finish();
			
		} else if(intent.hasExtra("DeviceList")==true) {
			String strDevices = intent.getStringExtra("DeviceList");
			showDeviceList(strDevices);
		} else if(action.equals("ActionReset") || action.equals(Intent.ACTION_MAIN) || action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			
			// Reset, launcher start and boot completion are all handled the same way.
			if(G.widgetEnabled==true) { VpnController.requestState(ConnectAction.CHECKACCESS); }
			finish();
			
		} else if (action.equals("ActionButtonDetect")) {
			
			if(G.widgetEnabled==true) {
				
				if(G.modemReady==true) {
					
					if(G.modem==null) {
						VpnController.requestState(ConnectAction.MANSEARCH);
					}
					else {
						if(G.modemAddress.contains("192.168.")==true) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+G.modemAddress)));
						}
					}	
				}
				else {
					//Modem not ready
					VpnController.requestState(ConnectAction.CHECKACCESS);
				}
			}
			finish();
				
		} else if (action.equals("ActionGetPin")==true) {
			// The message is the retry text, a space, then G.pinRetryInfo.
			showPinDialog(G.context.getString(R.string.d_pin_retry)+" "+G.pinRetryInfo);
		} else if(action.equals(usbAttachedAction)==true) {
					
			// With the widget disabled, an alert is shown and the activity stays open. Otherwise
			// the attached device goes to the provider as ActionUsbDeviceAttached only if
			// confEnabled is set, and the activity finishes in both cases.
			if(G.widgetEnabled==false) {
				showAlert(G.context.getString(R.string.d_workspace),"",true);
			} else {
				if(PPPWidget3Provider.confEnabled==true) {
            	Intent usbIntent = new Intent("ActionUsbDeviceAttached");
            	usbIntent.setClass(G.context, PPPWidget3Provider.class);
            	usbIntent.putExtra(UsbManager.EXTRA_DEVICE,(Parcelable) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            	G.context.sendBroadcast(usbIntent);
				}
				finish();
			}
		} else if(intent.getAction().equals("ActionStopService")) {
			
			ServiceConnection connection = new VpnServiceConnection(this);

			//Bind to the running VPN service and release it right away
			if(G.vpnMode==1) {
				// Mode 1 maps to VpnServicePpp and mode 2 to VpnServiceEther, the same mapping
				// that onActivityResult records.
				Intent serviceIntent = new Intent(getBaseContext(),VpnServicePpp.class);
				bindService(serviceIntent,connection,BIND_AUTO_CREATE);
			} else if(G.vpnMode==2) {
				Intent serviceIntent = new Intent(getBaseContext(),VpnServiceEther.class);
				bindService(serviceIntent,connection,BIND_AUTO_CREATE);
			}
			
			if(G.vpnMode>0){
				unbindService(connection);
			}
			finish();	
			
		} else if(intent.getAction().equals("StartVpnService")) {
			
			String vpnVariant = intent.getStringExtra("VpnVariant");
			
			int vpnRequestCode = PPPHelperActivity.pppRequestCode; 
			
			// Any variant other than "ECM" keeps the PPP request code.
			if(vpnVariant.contentEquals("ECM")) {
				vpnRequestCode = PPPHelperActivity.ecmRequestCode;
			}
			
			// VpnService.prepare returns an intent only while the user has not yet granted VPN
			// consent. Null means consent exists, so the result handler runs directly with
			// RESULT_OK.
			Intent prepareIntent = VpnService.prepare(this);
			
			if(prepareIntent!=null) {
				try {
				startActivityForResult(prepareIntent,vpnRequestCode);
				} catch (Exception exception) {
					// If the consent activity cannot be started, an alert is shown instead and the
					// activity stays open behind it.
					showAlert("VPN system dialog missing - there is a problem with your Android system","",true);
				}
			} else {
				onActivityResult(vpnRequestCode,Activity.RESULT_OK,prepareIntent);	
			}
			
		} else if(intent.getAction().equals("StartBluetooth")) {
			
			if(G.bluetoothAdapter==null) {
				// The default adapter is cached in G. If it stays null, this branch does nothing
				// further.
				G.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			
			if(G.bluetoothAdapter!=null) {
				if (!G.bluetoothAdapter.isEnabled()) {
				    // Bluetooth that is off triggers the system enable request. If it is already
				    // on, the result path runs at once as if the user had agreed.
				    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),bluetoothRequestCode);
				} else {
				   onActivityResult(bluetoothRequestCode,Activity.RESULT_OK,null);
				}
			}		
			
		} else if (action.equals("ActionOpenAlert") == true) {
			if (intent.hasExtra("Alert")) {
				if (intent.hasExtra("Title")==true) {
				showAlert(intent.getStringExtra("Alert"),intent.getStringExtra("Title"),true);
				} else {
				// An empty title makes showAlert fall back to the app name.
				showAlert(intent.getStringExtra("Alert"),"",true);
				}
			}
		} else if (action.equals("ActionOpenUrl") == true) {
			if (intent.hasExtra("Url")) {
				// The activity finishes here only when a Url extra is present.
				openUrl(intent.getStringExtra("Url"));
				finish();
			}
		} else if (action.equals("ActionDisconnectAlert") == true) {
			showBrowserDialog();
		} else {
			
			Log.w("PPPWidget3"," Undefined action "+action);
			
			// An unknown action triggers an access check only when the widget is enabled,
			// confEnabled is off and a USB device is recorded.
			if(G.widgetEnabled==true) {
				if(PPPWidget3Provider.confEnabled==false) {
					if(G.usbDevice!=null) {
						VpnController.requestState(ConnectAction.CHECKACCESS);
					}
				}
			}
			finish();
		}   	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK){
			switch (requestCode) {
			case PPPHelperActivity.pppRequestCode :
				// Each accepted request starts its service and stores the mode in G, so finish
				// passes the new mode.
				startService(new Intent(this,VpnServicePpp.class));
				G.vpnMode = 1;
		        break;
		    case PPPHelperActivity.ecmRequestCode :
		    	Intent serviceIntent = new Intent(this,VpnServiceEther.class);
		    	G.vpnMode = 2;
				startService(serviceIntent);
		        break;
		    case PPPHelperActivity.bluetoothRequestCode :
		    	VpnController.requestState(ConnectAction.BTSEARCH);
		    	break;
		    default: break;
			}
		} else {
			// A declined or cancelled Bluetooth request resets the state to UNDEFINED. Declined
			// VPN consent starts nothing.
			if(requestCode==PPPHelperActivity.bluetoothRequestCode) {
				VpnController.requestState(ConnectAction.UNDEFINED);
			}
		}
		finish();
	}
	
	final void openUrl(String url) {
	      if (!url.matches("http.+")) {
	         url = "http://" + url;
	      }
	 
	      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
	      startActivity(i);
	}
	
	private void showAlert(String message,String title,boolean extendedFlags) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		
		// An empty title falls back to the app name.
		if(title.length()>0){ builder.setTitle(title); }
		else { builder.setTitle(G.context.getString(R.string.app_name)); }
		
		builder.setCancelable(true);
		builder.setMessage(message);
		
		// The OK button and the dismiss listener each receive this activity.
		builder.setNeutralButton("OK",new AlertOkListener(this));
		
		AlertDialog alert = builder.show();
		alert.setOnDismissListener(new AlertDismissListener(this));
		
		// Center the message
		TextView messageView = alert.findViewById(android.R.id.message);
		if(messageView!=null){ messageView.setGravity(Gravity.CENTER); }
		
		//Center title
		int alertTitle = G.context.getResources().getIdentifier( "alertTitle", "id", "android" );
		TextView titleView = alert.findViewById(alertTitle);
		if(titleView!=null){ titleView.setGravity(Gravity.CENTER);	}
	}
	
	private void showPinDialog(String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		
		//Inflates the PIN entry view
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
       
		// The same inflated view is passed to PinOkListener and set as the dialog content.
		final View textEntryView = inflater.inflate(R.layout.pin_dialog,findViewById(R.id.layout_pinroot));
        
        builder.setTitle(R.string.d_error_pin);
        builder.setCancelable(true);
        builder.setMessage(message);
        
        builder.setPositiveButton("OK",new PinOkListener(this,textEntryView));
        
        //Creates alert
        builder.setView(textEntryView);
        AlertDialog alert = builder.show();
        alert.setOnDismissListener(new PinDismissListener(this));
        
        // Center the message
        TextView messageView = alert.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
        //Center title
        int alertTitle = G.context.getResources().getIdentifier( "alertTitle", "id", "android" );
        TextView titleView = alert.findViewById(alertTitle);
        if(titleView!=null){ titleView.setGravity(Gravity.CENTER);	}
	}
	
	private void showDeviceList(String devicesList) {
		
		devices = devicesList.split("##");
		// split drops trailing empty strings. "a##b##c" gives three items and a count of 2, while
		// "a##b##" gives two items and a count of 1.
		deviceCount = devices.length-1;
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        
	    builder.setTitle(R.string.d_title_devlist);
	    builder.setCancelable(true);
	        
	    // A tapped item is reported to DeviceClickListener together with this activity.
	    builder.setItems(devices, new DeviceClickListener(this));
	    AlertDialog alert = builder.create();
	    alert.show();
		alert.setOnDismissListener(new DeviceListDismissListener(this));
	}
	
	private void showBrowserDialog() {
		
		String title = G.context.getString(R.string.app_name);
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	        
	    builder.setTitle(title);
	    builder.setCancelable(true);
	    builder.setMessage(R.string.d_browser_msg);
	    
	    // Each of the three buttons gets its own listener, and dismissal is handled separately
	    // below.
	    builder.setPositiveButton(R.string.d_browser_pos,new BrowserOpenListener(this));
	    builder.setNegativeButton(R.string.d_browser_neg,new BrowserCancelListener(this));
	    builder.setNeutralButton(R.string.d_browser_neutral,new BrowserLaterListener(this));
	    
	    AlertDialog alert = builder.show();
	    alert.setOnDismissListener(new BrowserDismissListener(this));
	    
	    //Center message
	    TextView messageView = alert.findViewById(android.R.id.message);
        if(messageView!=null) { messageView.setGravity(Gravity.CENTER);	}
        
    	//Center title
    	int alertTitle = G.context.getResources().getIdentifier( "alertTitle", "id", "android" );
    	TextView titleView = alert.findViewById(alertTitle);
    	if(titleView!=null){ titleView.setGravity(Gravity.CENTER);	}
        
	}
	
	@Override
	public void finish() {
		// Every exit path goes through here and hands the current vpnMode to VpnController.
		// onActivityResult sets the mode before calling finish, so a service started there is
		// passed with its new mode.
		VpnController.stopService(G.vpnMode);
		super.finish();
	}
	
}
