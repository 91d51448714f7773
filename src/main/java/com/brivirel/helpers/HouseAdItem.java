/*
 * Holds one house ad entry (ad unit key, target package and list position) with chainable setters,
 * a JSON writer and a debug string.
 */
package com.brivirel.helpers;

public class HouseAdItem {
    public Integer position;
    public String adNetworkKey;
    public String packageName;

    /**
     * Writes the same keys that HouseAdsConfig.parseItem reads, so stored output parses back. For
     * example, position 2, package "a.b" and key "k" give
     * {"position":2,"packagename":"a.b","adnetworkkey":"k"}. A null field prints as null, inside
     * quotes for the two strings.
     */
    public static String toJson(HouseAdItem item) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"position\":" + item.position + ",");
        builder.append("\"packagename\":" + "\"")
                .append(item.packageName)
                .append("\"" + ",");
        builder.append("\"adnetworkkey\":" + "\"")
                .append(item.adNetworkKey)
                .append("\"");
        builder.append("}");
        return builder.toString();
    }

    /**
     * Each setter returns this so parseItem can chain them.
     */
    public HouseAdItem setPosition(final Integer position) {
        this.position = position;
        return this;
    }

    public HouseAdItem setPackageName(final String packageName) {
        this.packageName = packageName;
        return this;
    }

    public HouseAdItem setAdNetworkKey(final String adNetworkKey) {
        this.adNetworkKey = adNetworkKey;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("HouseAdItemConfig{");
        sb.append("mPosition=").append(position);
        sb.append(", mPackageName='").append(packageName).append('\'');
        sb.append(", mAdNetworkKey='").append(adNetworkKey).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
