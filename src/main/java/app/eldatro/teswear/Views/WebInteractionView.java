/*
 * Hosts a web view overlay for the TeslaFleetAPI login and token revocation flows. login and
 * revoke store the listener, make the overlay visible, and hand the layout's web view and progress
 * view to the API call that drives the page. The close button only reports onLoginFinished to the
 * stored listener. Hiding the overlay is left to hide, which also dismisses the soft keyboard.
 */
package app.eldatro.teswear.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.eldatro.tesla.TeslaFleetAPI;
import app.eldatro.teswear.R;

public class WebInteractionView extends FrameLayout {
    /**
     * Stays null until login or revoke runs; until then, hide skips the keyboard step.
     */
    WebView webView = null;
    TeslaFleetAPI.LoginListener listener = null;

    public WebInteractionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.view_login, this, true);
        View closeButton = content.findViewById(R.id.layout_login_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onLoginFinished();
                }
            }
        });
    }

    public void login(Context context, TeslaFleetAPI.LoginListener listener) {
        // The listener is stored before the flow starts, so the close button reaches the same
        // listener the API call was given.
        this.listener = listener;
        this.setVisibility(VISIBLE);
        startLogin(context, listener);
    }

    public void revoke(Context context, TeslaFleetAPI.LoginListener listener) {
        this.listener = listener;
        this.setVisibility(VISIBLE);
        startRevoke(context, listener);
    }

    public void hide(Context context) {
        if(webView != null) {
            // Focus is cleared from the web view first, and the keyboard is then hidden through
            // the web view's window token.
            webView.clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        }
        this.setVisibility(GONE);
    }
    
    private void startLogin(Context context, TeslaFleetAPI.LoginListener listener) {
        webView = findViewById(R.id.webView);
        View progress = findViewById(R.id.progress_view);
        TeslaFleetAPI.startWebLogin(context, webView, progress, listener);
    }

    private void startRevoke(Context context, TeslaFleetAPI.LoginListener listener) {
        webView = findViewById(R.id.webView);
        View progress = findViewById(R.id.progress_view);
        TeslaFleetAPI.revokeTokens(context, webView, progress, listener);
    }

}
