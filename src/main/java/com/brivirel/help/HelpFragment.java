/*
 * Shows help content in a WebView and chooses among three sources: the live help page, the
 * WebView's cache, or an HTML file bundled in the app's assets. On resume it first loads the
 * bundled page for the current locale. It then asks HelpContentLoader to check the server, which
 * calls back onSuccess to load the live page, onCancel to load from cache, or onFailure to load
 * the bundled file. The custom WebViewClient repeats that fallback on load errors, sends some
 * links to other apps, and turns mailto links into a mail chooser. webView is set in onCreateView,
 * and every load path needs it.
 */
package com.brivirel.help;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivirel.helpmore.AppConfig;
import com.brivirel.helpmore.AppResources;
import com.brivirel.helpmore.AppSettings;
import com.brivirel.helpers.DeviceInfo;
import com.brivirel.helpers.FileLogger;
import com.brivirel.helpers.HelpContentLoader;
import com.brivirel.helpers.JsBridge;
import com.brivirel.helpers.LocaleUtils;
import com.brivirel.helpers.ResultCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends Fragment implements ResultCallback{

    private WebView webView;
    private List<String> history = new ArrayList<>();
    private String scrollTarget = null;

    private WebViewClient webViewClient = new WebViewClient() {

        // Asks the package manager for activities that handle a message/rfc822 send; zero matches
        // means mailto links are left to the WebView.
        private boolean canSendMail() {
            PackageManager pm = getContext().getPackageManager();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return resInfos.size() > 0;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            FileLogger.logDebug("WebViewClient.onPageFinished + " + url);
            // Runs after every finished load, whether live, cached or bundled, so a pending scroll
            // target applies to whichever source got through.
            scrollToTarget();
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            FileLogger.logDebug("WebViewClient.onPageStarted. url: " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            FileLogger.logDebug("onReceivedError: "+ errorCode + "\n description:" + description+ "\n failingUrl: "+failingUrl);

            // An unreachable host tries the cached page; any other error shows the bundled asset.
            if (errorCode == ERROR_HOST_LOOKUP) {
                FileLogger.logDebug("loadCache");
                onCancel();
            } else {
                FileLogger.logDebug("loadFromResources");
                onFailure(LocaleUtils.getLocale());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isHandled = false;
            String helpPage = AppConfig.getSettings().getHelpPageUrl();
            // With no help page url set, every https url counts as off the help host. getHost
            // compares hosts only, so scheme, port and path do not affect the result.
            boolean offHelpHost = url.startsWith("https://") && (helpPage == null || !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(helpPage).getHost()));
            // Only these schemes, and https pages off the help page's host, go to other apps; the
            // help host's https links and other links stay in the WebView, which holds the
            // JavaScript bridge. Returning true stops the WebView loading the url. A failed launch
            // is ignored and still counts as handled.
            if (url.startsWith("http://") || offHelpHost || url.startsWith("tel:") || url.startsWith("amzn:") || url.startsWith("market:") || url.startsWith("samsungapps::")) {
                final Intent viewUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(viewUrlIntent);
                } catch (Exception e) {/*NOP*/}
                isHandled = true;
            } else if (url.startsWith("mailto:") && canSendMail()) {

                // Reached only for mailto urls when a mail app exists. Otherwise a mailto url
                // falls through, isHandled stays false, and the WebView handles it itself.
                MailTo mt = MailTo.parse(url);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                intent.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
                intent.putExtra(Intent.EXTRA_TEXT, mt.getCc());


                AppSettings settings = AppConfig.getSettings();

                // Configured values win: the subject falls back to the mailto subject, and the
                // body to the device info text, only when the setting is null or empty.
                String subject = settings.getMailSubject();
                if (TextUtils.isEmpty(subject)) {
                    subject = mt.getSubject();
                }
                String text = settings.getMailText();
                if (TextUtils.isEmpty(text)) {
                    text = DeviceInfo.getInfo(getContext());
                }

                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // The chooser lets the user pick among the mail apps found by canSendMail.
                startActivity(Intent.createChooser(intent, "Send mail..."));
                isHandled = true;
            }
            return isHandled;
        }
    };

    /**
     * Must run after onCreateView assigns webView. The app cache in the activity's cache directory
     * is what LOAD_CACHE_ONLY in onCancel reads from. JavaScript is needed for the bridge and for
     * scrollToTarget. The bridge is registered only when settings provide one, after setContext
     * points it at this activity.
     */
    private void setupWebView() {
        FileLogger.logDebug("setupWebView");
        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        JsBridge jsInterface = AppConfig.getSettings().getJsBridge();
        if (jsInterface != null) {
            jsInterface.setContext(getActivity());
            webView.addJavascriptInterface(jsInterface, jsInterface.interfaceName);
        }
        webView.setBackgroundColor(AppConfig.getSettings().getBackgroundColor());
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Injects a script that scrolls to the element whose id is scrollTarget, then clears the
     * target so it is used on one page load only.
     */
    private void scrollToTarget() {
        if (scrollTarget != null) {
            FileLogger.logDebug("start delayed: " + scrollTarget);
            webView.loadUrl("javascript:document.getElementById('" + scrollTarget + "').scrollIntoView();");
            scrollTarget = null;
        }
    }

    @Override
    public void onSuccess() {
        // Does nothing if onCreateView has not yet set webView.
        if (webView != null) {
            FileLogger.logDebug("loadWeb");
            // LOAD_NO_CACHE makes the WebView fetch from the network rather than reuse a stored
            // copy; HelpContentLoader calls this after a 200 reply.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // The locale is appended straight to the base url, so a base ending in "help_" with
            // locale "zh_tw" gives a page ending in "help_zh_tw.html".
            String pageURL = LocaleUtils.getLocalizedPage(AppConfig.getSettings().getHelpPageUrl());
            FileLogger.logDebug("###URL: " + pageURL);
            webView.loadUrl(pageURL);
        }
    }

    /**
     * Loads the bundled page for a locale, e.g. "de" opens <assetDir>/help_de.html. A null or
     * empty locale uses the current one. A missing file retries once with "en"; if that is
     * missing too, nothing is loaded.
     */
    @Override
    public void onFailure(String locale) {
        if (locale == null || TextUtils.isEmpty(locale)) {
            FileLogger.logDebug("LOAD FROM RES, locale failed");
            locale = LocaleUtils.getLocale();
        }
        FileLogger.logDebug("LOAD FROM RES " + locale);
        AssetManager assets;
        String assetDir = AppConfig.getSettings().getAssetFolder();
        try {
            Context context = getActivity();
            if (context != null) {
                Resources res = context.getResources();
                if (res != null) {
                    assets = res.getAssets();
                    if (assets != null) {
                        // readStream closes this stream once the text is read.
                        InputStream inputStream = assets.open(assetDir + "/" + LocaleUtils.helpPageFileName(locale));
                        String data = HelpContentLoader.readStream(inputStream);
                        // The base url makes relative links and images in the page resolve inside
                        // the same asset folder.
                        webView.loadDataWithBaseURL("file:///android_asset/" + assetDir + "/", data, "text/html", "UTF-8", null);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The recursion stops at "en", so there are at most two attempts. If "en" fails too,
            // the WebView keeps whatever it showed before.
            if (!"en".equals(locale)) {
                onFailure("en");// try english ver on failure
            }
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        if (webView != null) {
            FileLogger.logDebug("loadCache");
            // LOAD_CACHE_ONLY serves the page from what earlier live loads stored and does not use
            // the network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            webView.loadUrl(LocaleUtils.getLocalizedPage(AppConfig.getSettings().getHelpPageUrl()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileLogger.logDebug("onCreate");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.logDebug("onCreateView");
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View view = inflater.inflate(AppResources.Layouts.help_fragment, container, false);
        webView = view.findViewById(AppResources.Ids.web_view);
        // setupWebView reads webView, so it has to follow the lookup above.
        setupWebView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FileLogger.logDebug("onResume");
        // Shows the bundled page at once so something is visible while the update check runs; the
        // check may then replace it through the callbacks. If no help page url is configured, the
        // check does nothing and the bundled page stays.
        onFailure(LocaleUtils.getLocale());
        HelpContentLoader.checkForUpdates(this);
    }
}
