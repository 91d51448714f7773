package com.brivirel.ads.advertiser.base.model;

import java.util.LinkedHashMap;

/**
 * The ad configuration as the ad-config server sends it: a JSON object, kept key by key so that
 * it is stored and read back whole.
 */
public class AdConfig extends LinkedHashMap<String, Object> {
}
