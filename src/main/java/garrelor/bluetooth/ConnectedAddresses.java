/*
 * Keeps a persistent set of Bluetooth addresses that have connected before, stored under one key
 * in the app's default shared preferences. addConnectedAddress merges one address into the set and
 * writes it back; getConnectedAddresses returns the set as an array, or null when nothing has been
 * stored yet.
 */
package garrelor.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class ConnectedAddresses {
    static public void addConnectedAddress(Context context, String address) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> addresses = sharedPreferences.getStringSet("previouslyConnectedAddresses", null);
        if (addresses == null) {
            addresses = new HashSet<>();
        } else {
            // The stored set may not be changed in place, or the write below sees no change.
            addresses = new HashSet<>(addresses);
        }
        // Adding an address that is already present leaves the set unchanged.
        addresses.add(address);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("previouslyConnectedAddresses", addresses);
        // apply writes to disk in the background, but the in-memory preferences hold the new set
        // at once, so a read right after sees it.
        editor.apply();
    }

    static public String[] getConnectedAddresses(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> addresses = sharedPreferences.getStringSet("previouslyConnectedAddresses", null);
        if (addresses != null) {
            return addresses.toArray(new String[addresses.size()]);
        }
        return null;
    }
}
