/*
 * Phone-number sign-in screen that can also skip itself: on view creation it checks the "USER"
 * preferences for a stored "NavigateUrl" and, if found, navigates straight to the web view with
 * that URL. Otherwise the sign-in button validates the typed number, checks connectivity and sends
 * an authentication GET through a Volley queue that is created lazily and shared by later taps. A
 * reply with status "200" hands otp, status, token and the typed number to SecondFragment in a
 * Bundle; every other outcome shows a toast. The button stays disabled while a request is in
 * flight, and onDestroyView cancels and drops the queue.
 */
package com.zenrilio.tmed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrilio.tmed.manager.ConnectionManager;
import com.zenrilio.tmed.util.SharedPrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstFragment extends Fragment {


    public static final String shared_url = "shared_url";
    public static final String shared_phn_key = "shared_phn_numbr_key";
    public static final String is_registered = "is_registered";
    TextInputEditText phonNumberFeild;
    TextInputLayout phonNumberLayout;
    Button signInButton;
    private SharedPrefsHelper sharedPrefsHelper;
    /**
     * Created on the first send and reused by later sends; onDestroyView sets it back to null, so
     * a recreated view builds a fresh queue.
     */
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("Inital", "sdsds");
        // SecondFragment writes "NavigateUrl" to this same "USER" file after a successful
        // authorization, so a returning user lands on the web view without signing in again.
        SharedPreferences mySPR = getContext().getSharedPreferences("USER", Context.MODE_PRIVATE);
        if (mySPR.contains("NavigateUrl")) {
            Log.e("Success", mySPR.getString("NavigateUrl", null));
            Bundle bundle2 = new Bundle();
            // Status is fixed at "200" so the bundle has the same shape as the one SecondFragment
            // builds on success.
            bundle2.putString("status", "200");
            bundle2.putString("url", mySPR.getString("NavigateUrl", null));

            // There is no return after this navigate call, so the view lookups and the listener
            // setup below still run on this view.
            NavHostFragment.findNavController(FirstFragment.this)
                    .navigate(R.id.action_FirstFragment_to_WebViewScreenFragment, bundle2);

        }

        phonNumberFeild = view.findViewById(R.id.editTextPhone);
        phonNumberLayout = view.findViewById(R.id.editTextPhoneLayout);
        signInButton = view.findViewById(R.id.button_first);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before any checks so repeated taps cannot queue duplicate requests;
                // every branch that ends without sending a request turns it back on.
                signInButton.setEnabled(false);
                String phone_number = phonNumberFeild.getText().toString();
                // Only the length is tested, and the isEmpty check is already covered by it: any
                // 11 characters pass, so "01234567890" is sent, while a 10-digit entry shows the
                // invalid-number toast.
                if (!phone_number.isEmpty() && phone_number.length() == 11) {
                    if (ConnectionManager.isOnline(getContext())) {
                        sendOtp(phone_number);
                    } else {
                        Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
                        signInButton.setEnabled(true);
                    }

                } else {
                    Toast.makeText(view.getContext(), R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
                    signInButton.setEnabled(true);
                }


            }

            private void sendOtp(String phone_number) {
                // Uri.encode percent-encodes the number, so characters such as '+' or spaces
                // cannot break the query string.
                String URL = "https://api.service-provider.example/api.php?auth_id=AUTH_ID_PLACEHOLDER&auth_pass=AUTH_PASS_PLACEHOLDER&api_name=authentication&app_id=APP_ID_PLACEHOLDER&user_key=" + Uri.encode(phone_number);
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(getContext());
                }


                // GET with a null body sends no payload; Volley then calls exactly one of the two
                // listeners below on the main thread.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("jsonAuth", response.toString());
                                try {
                                    // The value is turned into text first, so both a JSON number
                                    // 200 and the string "200" match.
                                    String status = response.get("status").toString();
                                    if (status.equalsIgnoreCase("200")) {

                                        Bundle bundle = new Bundle();
                                        // get throws JSONException when otp or token is missing,
                                        // which lands in the catch below and shows the
                                        // parser-error toast instead of navigating.
                                        bundle.putString("otp", response.get("otp").toString());
                                        bundle.putString("status", response.get("status").toString());
                                        bundle.putString("token", response.get("token").toString());
                                        bundle.putString("userKey", phone_number);
                                        NavHostFragment.findNavController(FirstFragment.this)
                                                .navigate(R.id.action_FirstFragment_to_SecondFragment, bundle);
                                        // Re-enabled even after navigating, so the button works if
                                        // the user comes back to this screen.
                                        signInButton.setEnabled(true);
                                    } else {
                                        Log.e("res", response.toString());
                                        // A failure reply without "response_desc" also throws into
                                        // the catch below.
                                        Toast.makeText(getContext(), response.get("response_desc").toString(), Toast.LENGTH_SHORT).show();
                                        signInButton.setEnabled(true);
                                    }

                                } catch (JSONException e) {

                                    Toast.makeText(getContext(), R.string.json_parser_error, Toast.LENGTH_SHORT).show();
                                    signInButton.setEnabled(true);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // String.valueOf turns a null error message into the text "null" before it
                        // is logged.
                        Log.e("Error", String.valueOf(error.getMessage()));
                        Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        signInButton.setEnabled(true);

                    }
                });
                requestQueue.add(jsonObjectRequest);

            }
        });


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (requestQueue != null) {
            // replies still on their way must not reach this fragment once its view is gone
            requestQueue.cancelAll(request -> true);
            // stop halts the queue's dispatcher threads after the pending requests have been
            // cancelled.
            requestQueue.stop();
            requestQueue = null;
        }
    }








}
