/*
 * Signs the user in with Facebook and stores the profile in Setup. The button starts a login that
 * asks for public_profile and email. The SDK delivers the outcome through onActivityResult to
 * callbackManager, which calls the registered callback. On success a Graph me request runs
 * asynchronously. Its completion writes the profile fields, marks the login and replaces this
 * screen with Benvenuto.
 */
package it.dratalio.ticketapp.gruppo3_TK_profilo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.gruppo0_TK_start.Benvenuto;

/**
 * Facebook sign-in. The signed-in profile (id, name, e-mail, and the id of its picture when it has
 * one) goes to Setup with the login status "1", then Benvenuto opens.
 */
public class MyLoginActivity extends Activity {

    /**
     * Created in onCreate before the callback is registered; onActivityResult relies on it being
     * set.
     */
    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_login);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            Setup.getSetup().setTkID(object.getString("id"));
                            Setup.getSetup().setTkProfileName(object.getString("name"));
                            // If email is absent, getString throws here: id and name are already
                            // stored, but the login flag is not set and Benvenuto does not open.
                            Setup.getSetup().setTkProfileEmail(object.getString("email"));
                            // When the response has a picture, the stored image id is the profile
                            // id; otherwise it is an empty string.
                            Setup.getSetup().setTkProfileImageId(object.has("picture") ? object.getString("id") : "");
                            Setup.getSetup().setTkStatusLogin("1");

                            // finish() removes the login screen, so Back from Benvenuto does not
                            // return here.
                            startActivity(new Intent(MyLoginActivity.this, Benvenuto.class));
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                // The SDK's error message is shown as it comes.
                Toast.makeText(getApplication(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        Button btFacebook = (Button) findViewById(R.id.btFacebook);
        btFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(MyLoginActivity.this, Arrays.asList("public_profile", "email"));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the SDK never reports the login result, and the callback
        // registered in onCreate never runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
