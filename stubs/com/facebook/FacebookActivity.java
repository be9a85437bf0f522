package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for Facebook's sign-in screen (the Facebook SDK and its sign-in service cannot be had
 * here): the user enters a name and an e-mail, and ticks whether the profile has a picture. The
 * profile is saved on this machine under a user id that the e-mail gives (the same e-mail, the
 * same id), and the screen returns that id with a new token; Back cancels.
 */
public class FacebookActivity extends Activity {

    /**
     * Shows a local form for name, e-mail and a picture checkbox here, where the SDK's
     * FacebookActivity hosts its own sign-in screens; the result carries user_id and a random
     * token.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText name = new EditText(this);
        name.setId(android.R.id.text1);
        name.setHint("Nome e cognome");
        final EditText email = new EditText(this);
        email.setId(android.R.id.text2);
        email.setHint("E-mail");
        final CheckBox picture = new CheckBox(this);
        picture.setId(android.R.id.checkbox);
        picture.setText("Foto del profilo");
        Button login = new Button(this);
        login.setId(android.R.id.button1);
        login.setText("Accedi");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(name);
        root.addView(email);
        root.addView(picture);
        root.addView(login);
        setContentView(root);

        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String mail = email.getText().toString().trim().toLowerCase(Locale.ROOT);
                if (name.getText().toString().trim().isEmpty() || !mail.contains("@")) {
                    email.setError("Nome ed e-mail");
                    return;
                }
                // Masking the hashCode keeps the id non-negative and the same for any one e-mail.
                String id = String.valueOf(mail.hashCode() & 0x7fffffff);
                try {
                    JSONObject me = new JSONObject().put("id", id)
                            .put("name", name.getText().toString().trim()).put("email", mail);
                    if (picture.isChecked()) {
                        me.put("picture", new JSONObject().put("data", new JSONObject()
                                .put("url", "https://graph.facebook.com/" + id + "/picture")));
                    }
                    getSharedPreferences(GraphRequest.PROFILES, Context.MODE_PRIVATE).edit()
                            .putString(id, me.toString()).apply();
                } catch (JSONException e) {
                    throw new FacebookException(e.getMessage());
                }
                setResult(RESULT_OK, new Intent().putExtra("user_id", id)
                        .putExtra("token", UUID.randomUUID().toString()));
                finish();
            }
        });
    }
}
