/*
 * Downloads the house ad list, filters it and stores it. updateHouseAds sends a conditional GET
 * with the stored ETag on a background thread. On a 200 it saves the new ETag and passes the body
 * to parseConfig. parseConfig turns the JSON array into HouseAdItem objects and drops apps that
 * are already installed or listed as hidden in settings. The kept items are written back as JSON
 * by serialize and saved in PrefsStore. A 304 or a failed request leaves the stored list as it
 * was.
 */
package com.brivirel.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.brivirel.helpmore.AppConfig;
import com.brivirel.prefs.PrefsStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseAdsConfig {

    /**
     * A missing key or a non-integer position throws JSONException, which makes parseConfig
     * discard the whole list.
     */
    private static HouseAdItem parseItem(JSONObject jsonObject) throws JSONException {
        return new HouseAdItem()
                .setAdNetworkKey(jsonObject.getString("adnetworkkey"))
                .setPackageName(jsonObject.getString("packagename"))
                .setPosition(jsonObject.getInt("position"));
    }

    /**
     * Returns null for a null or empty body or for any failure; otherwise it returns a list that
     * may be empty. For example, an array of A and B with A installed gives a list holding only B.
     */
    public static ArrayList<HouseAdItem> parseConfig(Context context, String jsBody) {
        ArrayList<HouseAdItem> mConfigs = null;
        if (!TextUtils.isEmpty(jsBody)) {
            List<String> hiddenPackages = AppConfig.getSettings().getHiddenPackages();
            JSONObject jsonObject;
            mConfigs = new ArrayList<>();
            try {
                JSONArray itemsArray = new JSONArray(jsBody);
                for (int i = 0; i < itemsArray.length(); i++) {
                    jsonObject = itemsArray.getJSONObject(i);
                    HouseAdItem item = parseItem(jsonObject);
                    // An item is kept only if its package is not installed and not hidden; a null
                    // or empty hidden list hides nothing.
                    if (!isPackageInstalled(context, item.packageName) && (hiddenPackages == null || hiddenPackages.isEmpty() || !hiddenPackages.contains(item.packageName))) {
                        mConfigs.add(item);
                    } else {
                        FileLogger.logError("# application package exist or hidden: " + item.packageName);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mConfigs = null;
            } catch (Exception e) {
                FileLogger.logError("#bannerwall parseConfig() - failed ");
                e.printStackTrace();
                mConfigs = null;
            }
        }
        return mConfigs;
    }

    public static void updateHouseAds(final Context context) {
        FileLogger.logDebug("# updateHouseAdsConfig");

        final PrefsStore store = PrefsStore.getInstance();

        // Does nothing unless house ads are enabled and a config url is set. Unlike the help page,
        // there is no time-based throttle here.
        if (AppConfig.getSettings().isHouseAdsEnabled() && AppConfig.getSettings().getAdConfigUrl() != null) {
            // Read on the calling thread; it is "" when no ETag has been stored.
            final String etag = store.getAdConfigEtag();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    FileLogger.logDebug("# start new thread. Checking ETag. Old: " + etag);
                    HttpURLConnection connection = null;
                    String responseBody = null;
                    try {
                        connection = NetworkUtils.openGetConnection(AppConfig.getSettings().getAdConfigUrl(), etag);
                        if (connection != null) {
                            // Nothing else happens on a 304: responseBody stays null, so the
                            // stored config and ETag keep their values.
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                                FileLogger.logDebug("# 304 NOT_MODIFIED");
                            }

                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                // Read first, so a failed read keeps the old ETag and the next
                                // request fetches the config again.
                                responseBody = NetworkUtils.readResponse(connection);
                                String newTag = connection.getHeaderField("ETag");
                                store.saveAdConfigEtag(newTag);
                                FileLogger.logDebug("#ETag: " + newTag);
                            }
                        }
                    } catch (IOException | SecurityException e) {
                        e.printStackTrace();
                        FileLogger.logError("readFromInputStream -> IOException:  " + Arrays.toString(e.getStackTrace()));
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                    String serialize = null;
                    // A body that fails to parse gives null items, and serialize turns null or
                    // empty into "", so the stored config is overwritten with an empty string.
                    if (responseBody != null) {
                        ArrayList<HouseAdItem> items = parseConfig(context, responseBody);
                        serialize = serialize(items);
                        store.saveAdConfig(serialize);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * For two items the builder holds "[{...}, {...}, " before the delete. The delete removes only
     * the last comma, leaving its space, which gives "[{...}, {...} ]". A null or empty list gives
     * "".
     */
    private static String serialize(ArrayList<HouseAdItem> items) {
        String result = "";
        if (items != null && !items.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (HouseAdItem item : items) {
                builder.append(HouseAdItem.toJson(item) + ", ");
            }
            builder.delete(builder.length() - 2, builder.length() - 1);
            builder.append("]");
            result = builder.toString();
        }
        return result;
    }

    /**
     * Unknown packages throw NameNotFoundException. Other exceptions reach parseConfig's catch
     * and drop the whole list.
     */
    private static boolean isPackageInstalled(Context context, final String packageName) {
        boolean installed;
        try {
            PackageManager packageManager = context.getPackageManager();
            // Flags 0 requests no extra package details; only whether the lookup throws matters.
            packageManager.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
