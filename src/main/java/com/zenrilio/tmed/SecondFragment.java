/*
 * OTP confirmation screen reached from FirstFragment. onViewCreated copies otp, status, token and
 * userKey from the arguments Bundle. The next button then requires a six-character code and a
 * connection before sending an authorization GET that carries the token, the typed code and
 * userKey. A "200" reply stores its url under "NavigateUrl" in the "USER" preferences, which
 * FirstFragment checks on later launches, and opens the web view with that status and url.
 * Failures show a toast and re-enable the button, and onDestroyView cancels the lazily created
 * Volley queue.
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
import com.zenrilio.tmed.manager.ConnectionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondFragment extends Fragment {

    TextInputEditText ueserGivenOtp;
    Button nextButton;

    /**
     * Filled from the arguments Bundle; token and userKey are sent with the typed code in the
     * authorization request.
     */
    String token;
    String otp;
    String status;
    String userKey;
    private RequestQueue requestQueue;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_second, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Captured here so the response listener below can save the returned URL.
        SharedPreferences mySPR = getContext().getSharedPreferences("USER", Context.MODE_PRIVATE);

        ueserGivenOtp = view.findViewById(R.id.editOTP);


        // Expects the Bundle that FirstFragment passes; if there are no arguments, the getString
        // calls below throw.
        Bundle inputsBundle = getArguments();

        otp =  inputsBundle.getString("otp");
        status =  inputsBundle.getString("status");
        token =  inputsBundle.getString("token");
        userKey =  inputsBundle.getString("userKey");






        nextButton = view.findViewById(R.id.button_third);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabled before validating so a double tap cannot send two authorization
                // requests.
                nextButton.setEnabled(false);
                // Exactly six characters pass; for example "12345" shows the invalid_otp toast,
                // and null text counts as invalid.
                if(ueserGivenOtp.getText() != null && ueserGivenOtp.getText().length() == 6) {
                    if (ConnectionManager.isOnline(getContext())) {
                        navigateToNextPage(ueserGivenOtp.getText().toString());
                    } else {
                        Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
                        nextButton.setEnabled(true);
                    }
                }
                else{
                    Toast.makeText(getContext(), R.string.invalid_otp, Toast.LENGTH_SHORT).show();
                    nextButton.setEnabled(true);
                }
            }

            private void navigateToNextPage(String OTP ){

                // Each value is percent-encoded, so a token containing '&' or '=' cannot split
                // into extra query parameters.
                String URL = "https://api.service-provider.example/api.php?auth_id=AUTH_ID_PLACEHOLDER&auth_pass=AUTH_PASS_PLACEHOLDER&api_name=authorization&app_id=APP_ID_PLACEHOLDER&token="+Uri.encode(token)+"&otp="+Uri.encode(OTP)+"&user_key="+Uri.encode(userKey);
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(getContext());
                }


                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                Log.e("res",response.toString());
                                try {
                                    // This local variable hides the status field, so the field
                                    // keeps the value that came from the arguments.
                                    String status = response.get("status").toString();
                                    if (status.equalsIgnoreCase("200")) {

                                        Bundle bundle2 = new Bundle();
                                        bundle2.putString("status", response.get("status").toString());
                                        bundle2.putString("url", response.get("url").toString());

                                        SharedPreferences.Editor editor = mySPR.edit();
                                        // The URL is written under the key FirstFragment checks in
                                        // onViewCreated, so later launches skip sign-in.
                                        editor.putString("NavigateUrl", response.get("url").toString());
                                        // commit writes synchronously, so the value is saved
                                        // before navigation starts.
                                        editor.commit();
                                        Log.e("NavigateUrl","done");

                                        nextButton.setEnabled(true);
                                        NavHostFragment.findNavController(SecondFragment.this)
                                                .navigate(R.id.action_SecondFragment_to_WebViewScreenFragment, bundle2);
                                    } else {
                                        Log.e("res", response.toString());
                                        // A reply without "response_desc" throws into the catch
                                        // below.
                                        Toast.makeText(getContext(), response.get("response_desc").toString(), Toast.LENGTH_SHORT).show();
                                        nextButton.setEnabled(true);
                                    }

                                } catch (JSONException e) {

                                    Toast.makeText(getContext(), R.string.json_parser_error, Toast.LENGTH_SHORT).show();
                                    nextButton.setEnabled(true);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // String.valueOf keeps a null error message from reaching Log.e as null.
                        Log.e("Error", String.valueOf(error.getMessage()));
                        Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        nextButton.setEnabled(true);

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
            // stop halts the dispatcher threads once the requests have been cancelled.
            requestQueue.stop();
            requestQueue = null;
        }
    }
}
