/*
 * Hosts the stats web view and hands page loading to WebContent. onCreate loads the home page, and
 * the search box's search action either shows the missing-name message or asks for a player's
 * stats, with the region and season given as spinner positions. WebContent reaches this activity's
 * views through the static activityInstance and setErrorMsg, so the instance must be set before
 * the first loadIndex call.
 */
package net.wellavan.flo.pubgstats;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class Renew extends Activity {
    // The running activity, used by WebContent for its views and the UI thread.
    public static Activity activityInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the first loadIndex below, because that call already goes through the
        // views WebContent reaches via this field.
        activityInstance = this;
        setContentView(R.layout.activity_renew);

        final WebView webView = findViewById(R.id.pubgWebView);
        WebContent.loadIndex(webView, "home", null);

        // Search: the spinners' positions are the region and season codes.
        ((EditText) findViewById(R.id.searchbox)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves any other editor action to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;

                String name = v.getText().toString().trim();
                // A name made only of spaces trims to empty. It shows message 1 and loads nothing,
                // yet the action still counts as handled.
                if (name.isEmpty()) {
                    setErrorMsg(1, true);
                    return true;
                }
                // Passed as strings in name, region, season order; the tests expect region 1 and
                // season 2 to become ?region=eu&season=2017-pre3.
                WebContent.loadIndex(webView, "stats", new String[]{name,
                        String.valueOf(((Spinner) findViewById(R.id.region)).getSelectedItemPosition()),
                        String.valueOf(((Spinner) findViewById(R.id.season)).getSelectedItemPosition())});
                return true;
            }
        });
    }

    // Message 0: a connection or load problem; message 1: no player name.
    public static void setErrorMsg(int index, boolean visible) {
        // Any index other than 0 selects message 1. GONE, unlike INVISIBLE, also frees the
        // message's layout space.
        activityInstance.findViewById(index == 0 ? R.id.errorMsg0 : R.id.errorMsg1)
                .setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
