/*
 * Loads the URL passed in the arguments into a WebView with JavaScript enabled, but only when
 * ConnectionManager reports the device online. Otherwise it shows a toast and navigates back to
 * FirstFragment. The nested client checks every link the page follows: offline it also returns to
 * FirstFragment, tel: links open the dialer, and all other links load inside the WebView.
 */
package com.zenrilio.tmed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.zenrilio.tmed.manager.ConnectionManager;

public class WebViewScreen extends Fragment {

    WebView web;
    String otp;
    String status;
    String url;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Expects the Bundle with "status" and "url" that FirstFragment or SecondFragment passes;
        // without arguments the getString calls throw.
        Bundle inputBundle = getArguments();
        status= inputBundle.getString("status");
        url = inputBundle.getString("url");


        if(ConnectionManager.isOnline(getContext())){

            // The field is assigned only on the online path, so it stays null when the fragment
            // leaves at once.
            web = view.findViewById(R.id.webview_container);

            web.setWebViewClient(new myWebClient());
            web.getSettings().setJavaScriptEnabled(true);
            web.loadUrl(url);
        }
        else {
            Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
            NavHostFragment.findNavController(WebViewScreen.this)
                    .navigate(R.id.action_SWebViewScreenFragment_to_FirstFragment);

        }


    }

    /**
     * Marks links that go to the dialer instead of being loaded in the page.
     */
    private static final String TEL_PREFIX = "tel:";


    public class myWebClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Checked on each link tap, so losing the connection mid-session sends the user back
            // to FirstFragment.
            if(ConnectionManager.isOnline(getContext())) {
                // Handle Phone Links
                if (url.startsWith(TEL_PREFIX)) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    // Returning true keeps the WebView from trying to load the tel: URL itself.
                    startActivity(intent);
                    return true;
                }

                // false lets the WebView load the link in place.
                return false;
            }
            else {
                Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
                NavHostFragment.findNavController(WebViewScreen.this)
                        .navigate(R.id.action_SWebViewScreenFragment_to_FirstFragment);
            // true cancels the load because the fragment is navigating away.
            return  true;

            }
        }

    }



}
