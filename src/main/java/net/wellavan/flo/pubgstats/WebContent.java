/*
 * Loads a player-statistics web page into a WebView, waits until the real page content is present,
 * strips page chrome with injected JavaScript, and only then reveals the view. Before any load,
 * loadIndex checks connectivity, resets the shared static state, installs a fresh client through
 * confWebView and shows the progress view. The client's onPageFinished reads the body HTML and
 * chooses between redirecting, waiting and cleaning, and cleanWebView reveals the view after a
 * delay. The static fields lastQuery, homeState and firstHasBeenLoaded carry state between these
 * callbacks, so only one WebView should be driven at a time.
 */
package net.wellavan.flo.pubgstats;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

public class WebContent {
    /**
     * The script walks the images from the end because removing an element shrinks the live
     * collection, which would skip entries in a forward loop. It removes one-pixel-wide images,
     * images from one fixed host, and several page sections by id or class. Only the
     * detailed-stats header is tested for presence before it is removed.
     */
    private static String CLEANUP_CODE = "var imgs = document.getElementsByTagName(\"img\");\n" +
            "for (var i = imgs.length - 1; i >= 0; i--) {\n" +
            "\tif (imgs[i].getAttribute(\"width\") == 1)\n" +
            "\t\timgs[i].outerHTML = \"\";\n" +
            "\telse if (imgs[i].getAttribute(\"src\").startsWith(\"http://b.scorecardresearch.com\"))\n" +
            "\t\timgs[i].outerHTML = \"\";\n" +
            "}\n" +
            "document.getElementById(\"header\").innerHTML = \"\";\n" +
            "document.getElementById(\"header\").outerHTML = \"\";\n" +
            "document.getElementById(\"footer\").innerHTML = \"\";\n" +
            "document.getElementById(\"footer\").outerHTML = \"\";\n" +
            "document.getElementById(\"cdm-zone-01\").innerHTML = \"\";\n" +
            "document.getElementsByClassName(\"profile-social-buttons\")[0].innerHTML = \"\";\n" +
            "document.getElementsByClassName(\"col-sidebar\")[0].outerHTML = \"\";\n" +
            "document.getElementById(\"cdm-zone-04\").outerHTML = \"\";\n" +
            "if (typeof document.getElementsByClassName(\"detailed-stats-header\")[0] !== \"undefined\")\n" +
            "\tdocument.getElementsByClassName(\"detailed-stats-header\")[0].outerHTML = \"\";\n" +
            "document.getElementById(\"profileNav\").outerHTML = \"\";\n" +
            "var more_buttons = document.getElementsByClassName(\"profile-match-overview-more\");\n" +
            "document.getElementsByClassName(\"navbar-toggler\")[0].innerHTML = \"\";\n" +
            "document.getElementsByClassName(\"navbar-toggler\")[0].outerHTML = \"\";\n";

    /**
     * URL that the page being waited for must match. It is set by loadIndex and, once a first page
     * has been shown, by link navigation.
     */
    private static String lastQuery = "";

    /**
     * Set after the home page redirects to lastQuery, so that the next home page finish does not
     * redirect again.
     */
    private static boolean homeState = false;
    /**
     * Set once a target page has been cleaned; after that, followed links become the new
     * lastQuery.
     */
    private static boolean firstHasBeenLoaded = false;


    public static void cleanWebView(final WebView webView){
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is switched on only around the injected script and switched off once it has run.
        webView.evaluateJavascript("(function() { "+ CLEANUP_CODE +" })();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                webView.getSettings().setJavaScriptEnabled(false);
            }
        });

        // The delay runs on a background thread so sleeping does not block the UI, and the view
        // change is posted back because views may only be touched on the UI thread.
        new Thread(){
            public void run(){
                try {
                    sleep(1400); // éviter un saut sur le contenu
                    Renew.activityInstance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setWebViewVisibility(true);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }
    private static void setWebViewVisibility(boolean visible){
        System.out.println("set webview visibility");
        // Both error messages are cleared whichever way the visibility goes.
        Renew.setErrorMsg(0, false);
        Renew.setErrorMsg(1, false);


        if(visible) {
            Renew.activityInstance.findViewById(R.id.pubgWebView).setVisibility(WebView.VISIBLE);
            Renew.activityInstance.findViewById(R.id.pubgProgressView).setVisibility(View.GONE);
            return;
        }
        Renew.activityInstance.findViewById(R.id.pubgWebView).setVisibility(WebView.GONE);
        Renew.activityInstance.findViewById(R.id.pubgProgressView).setVisibility(View.VISIBLE);
    }
    private static void confWebView(final WebView webView){

        // setup webview
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setDisplayZoomControls(false);
        webViewSettings.setSupportZoom(true);
        webViewSettings.setDefaultTextEncodingName("utf-8");

        // set webview event>url; lastQuery holds the last specific query
        webView.setWebViewClient(new WebViewClient(){
            // Each load installs a new client, so this flag resets per load. After a main frame error,
            // pages finishing under this client are never inspected or revealed.
            boolean succeeded = true;

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onPageFinished(final WebView view, final String url) {
                System.out.println("onPageFinished with url "+ url);

                if(succeeded){
                    view.getSettings().setJavaScriptEnabled(true);
                    view.evaluateJavascript("(function(){return window.document.body.outerHTML.replace(/(\\r\\n|\\n|\\r)/gm,\"\")})();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String html) {

                            System.out.println("html: "+html);

                            // Matching the home page also covers the "home" index, where lastQuery
                            // is the home URL itself: the first finish reloads it once and sets
                            // homeState, and the second finish goes on to the later checks.
                            if(url.equalsIgnoreCase("https://pubg.me/") && !homeState) {

                                // home -> search an account
                                System.out.println("trigger: 1");
                                view.loadUrl(lastQuery);
                                homeState=true;
                            }
                            else if(html.contains("\\u003Cbody>\\u003C/body>") || html.contains("cf-browser-")){
                                // Loading ...
                                System.out.println("trigger: 2");
                            }
                            else if(view.getUrl().equalsIgnoreCase(lastQuery) && html.contains("JMSWRNR LTD.")){
                                // If contains lastQuery
                                System.out.println("trigger: 3");
                                homeState=false;
                                firstHasBeenLoaded=true;

                                view.getSettings().setJavaScriptEnabled(false);
                                cleanWebView(view);
                            }
                        }
                    });

                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every followed link hides the page until its own onPageFinished reveals it.
                setWebViewVisibility(false);

                // si on cherche un pseudo, update visiual of current account
                if(firstHasBeenLoaded){
                    lastQuery = url;
                }

                view.loadUrl(url);
                // Returning true tells the WebView the load is handled here, because loadUrl was
                // already called.
                return true;
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
                System.out.println("onErrorReceived: "+error.getDescription());
                // Failed sub-resources such as images are ignored; only a main-frame failure shows
                // error message 0 and blocks the reveal.
                if(!request.isForMainFrame()) return;
                Renew.setErrorMsg(0, true);
                succeeded=false;
            }
        });

    }

    // Convertisseurs
    private static String ConvertArgRegion(int code){
        // Codes outside 0 to 5 fall back to "na"; for example 7 gives "na".
        switch(code) {
            case 0: return "na";
            case 1: return "eu";
            case 2: return "as";
            case 3: return "oc";
            case 4: return "sa";
            case 5: return "sea";
        }

        return "na";
    }
    private static String ConvertArgSeason(int code){
        // Codes outside 0 to 3 fall back to the last season, so 9 gives "2017-pre4".
        switch (code){
            case 0: return "2017-pre1";
            case 1: return "2017-pre2";
            case 2: return "2017-pre3";
            case 3: return "2017-pre4";
        }

        return "2017-pre4";
    }

    private static boolean isConnected(){
        // Reports false when the connectivity service or an active network is unavailable, so
        // loadIndex shows error 0 instead of loading.
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) Renew.activityInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null) {
            NetworkInfo nf = cm.getActiveNetworkInfo();
            if (nf != null && nf.isConnected()) connected = true;
        }
        return connected;
    }

    public static void loadIndex(WebView webView, String index, String[] args){
        if(!isConnected()){
            Renew.setErrorMsg(0, true);
            return;
        }

        // Both flags are reset so the redirect and link tracking start over for each new load.
        firstHasBeenLoaded=false;
        homeState = false;

        confWebView(webView);
        setWebViewVisibility(false);

        // update search box and // web load; the loaded URL, as the view gives it back, is the default query to reload
        switch (index){
            case "home":
                webView.loadUrl("https://pubg.me");
                lastQuery = "https://pubg.me/";
                break;
            case "stats":

                // Update search field content
                ((EditText)Renew.activityInstance.findViewById(R.id.searchbox)).setText(args[0]);

                // With three arguments, the region and season codes are parsed as integers, which
                // throws NumberFormatException on non-numeric text; for example {"abc","1","2"}
                // gives the player path for "abc" with region=eu and season=2017-pre3. An index
                // other than "home" or "stats" loads nothing, and the view stays hidden behind the
                // progress view.
                if(args.length == 3)
                    webView.loadUrl(lastQuery = "https://pubg.me/player/"+args[0]+"?region="+ConvertArgRegion(Integer.parseInt(args[1]))+"&season="+ConvertArgSeason(Integer.parseInt(args[2])));
                else
                    webView.loadUrl(lastQuery = "https://pubg.me/player/"+args[0]);
                break;
        }
    }
}
