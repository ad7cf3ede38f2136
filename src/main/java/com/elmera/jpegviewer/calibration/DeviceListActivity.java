package com.elmera.jpegviewer.calibration;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.elmera.jpegviewer.LayoutIds;
import com.elmera.jpegviewer.StringIds;
import com.elmera.jpegviewer.ViewIds;

import java.util.Set;

/**
 * This Activity lists any paired devices and devices detected in the
 * area after discovery.
 */
public class DeviceListActivity extends Activity {
    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    // Member fields
    BluetoothAdapter bluetoothAdapter;
    /**
     * Package-visible, unlike the paired-devices adapter, which lives only inside onCreate.
     */
    ArrayAdapter newDevicesAdapter;

    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener deviceClickListener = new DeviceClickListener(this);

    /**
     * Start device discover with the BluetoothAdapter
     */
    final void doDiscovery() {
        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        // The title spinner appears only because FEATURE_INDETERMINATE_PROGRESS is requested in
        // onCreate.
        setTitle(StringIds.scanning);

        // Turn on sub-title for new devices
        findViewById(ViewIds.title_new_devices).setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering()) {
            // Cancelling first makes a repeated tap restart the scan instead of overlapping it.
            bluetoothAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        bluetoothAdapter.startDiscovery();
    }

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * discovery finishing
     */
    private final BroadcastReceiver discoveryReceiver = new DiscoveryReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The window feature above must be requested before this call, or Android throws.
        setContentView(LayoutIds.activity_device_list);
        // Touching outside the dialog window does not dismiss it.
        setFinishOnTouchOutside(false);

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Initialize the button to perform device discovery
        Button scanButton = (Button) findViewById(ViewIds.button_scan);
        scanButton.setOnClickListener(new DiscoverClickListener(this));

        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        ArrayAdapter pairedDevicesAdapter = new ArrayAdapter<String>(this, LayoutIds.device_name);
        newDevicesAdapter = new ArrayAdapter<String>(this, LayoutIds.device_name);

        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(ViewIds.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(deviceClickListener);

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(ViewIds.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(deviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver instance takes both filters, so the single unregisterReceiver in
        // onDestroy removes both.
        this.registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Broadcasts are delivered on the main thread after onCreate returns, so bluetoothAdapter
        // is assigned before the receiver can run.
        this.registerReceiver(discoveryReceiver, filter);

        // Get the local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0) {
            findViewById(ViewIds.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                // Each entry holds the device name and address, separated by a newline.
                pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            String noDevices = getResources().getText(StringIds.none_paired).toString();
            // With nothing paired, the list holds one text entry in place of a device.
            pairedDevicesAdapter.add(noDevices);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(discoveryReceiver);
    }
}
