/*
 * Starts a Facebook login with the public_profile permission as soon as the activity opens and
 * returns the result to the caller. The SDK reports through callbackManager, which gets the login
 * result only because onActivityResult forwards it. On success a Graph "me" request asks for
 * ids_for_business; its raw JSON is parsed into Ids, the first id and the whole id list are saved
 * through DataManager, and returnLoginInfomation hands back the access token with result code 300.
 * Cancel and error just finish, with a toast on error.
 */
package com.RenreTia.Ride.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.RenreTia.Ride.DataType.FBidRes;
import com.RenreTia.Ride.Manager.DataManager;
import com.RenreTia.Ride.R;
import com.RenreTia.Ride.Tools.Method;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;

import java.util.Arrays;

public class SocialLoginActivity extends Activity {
    CallbackManager callbackManager;
    private AccessToken accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any earlier session before a new login starts.
        LoginManager.getInstance().logOut();

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is kept in a field because the logout below runs before the
                // asynchronous Graph callback that uses it.
                accessToken = loginResult.getAccessToken();
                Method.logD("FB", "access token got.");
                GraphRequest request = GraphRequest.newMeRequest(accessToken, (jsonObject, response) -> {

                    // jsonObject is null when the Graph request failed; then nothing is saved and
                    // the activity stays open.
                    if (jsonObject != null) {

                        Gson gson = new Gson();
                        Ids ids = gson.fromJson(response.getRawResponse(), Ids.class);
                        String fbUids = gson.toJson(ids.ids_for_business);
                        // The first business-scoped id becomes the social id, and the whole id
                        // list is stored as JSON.
                        DataManager.getInstance().getSP().setFBSocialID(ids.ids_for_business.data[0].id);
                        DataManager.getInstance().getSP().setFBUIDs(fbUids);

                        returnLoginInfomation(1, accessToken.getToken());


                    }
                });
                // only the business-scoped ids are requested
                Bundle parameters = new Bundle();
                parameters.putString("fields", "ids_for_business");
                request.setParameters(parameters);
                request.executeAsync();

                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }

            }

            @Override
            public void onCancel() {
                Method.logD("FB", "CANCEL");
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                Method.logD("FB", error.toString());
                Toast.makeText(SocialLoginActivity.this, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                finish();
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
            }
        });

        // Opens the login flow; the result comes back through onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));


    }


    private void returnLoginInfomation(int LoginType, String token) {
        // Only login type 1 sets a result; any other value does nothing and leaves the activity
        // open.
        switch (LoginType) {
            case 1:
                DataManager.getInstance().getSP().setLoginMode(1);
                Bundle bundle = new Bundle();
                bundle.putString("accessToken", token);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                // The caller gets result code 300 with the token under the "accessToken" extra.
                setResult(300, intent);
                finish();
                break;
            default:
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the registered FacebookCallback is never called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gson target for the Graph response; only its ids_for_business field is read.
     */
    public class Ids {
        public FBidRes ids_for_business;
    }

}
