package com.obmelio.android.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obmelio.android.tracker.services.SetupService;
import com.obmelio.android.tracker.storage.ITrackerSettings;

public class PhoneNumberScreen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);

        setupUiEvents();
    }

    void setupUiEvents() {
        getSubmitPhoneButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CharSequence phoneNumberText = getSubmitPhoneText().getText();
                // Only a null text is ignored. An empty string is still sent to SetupService.
                if(phoneNumberText == null) {
                    return;
                }

                String phoneNumber = phoneNumberText.toString();

                // The number is passed to SetupService as the "PhoneNumber" extra of a "SetNumber"
                // action. This screen does not write it to settings itself.
                Intent backgroundService = new Intent(PhoneNumberScreen.this, SetupService.class);
                backgroundService.setAction("SetNumber");
                backgroundService.putExtra("PhoneNumber", phoneNumber);
                startService(backgroundService);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        ITrackerSettings prefs = GlobalApplication.get().getPreferencesStore();
        if (prefs != null) {
            // Runs on every onStart, so text typed but not submitted is replaced by the stored
            // number when the screen returns.
            getSubmitPhoneText().setText(prefs.getPhoneNumber());
        }

        super.onStart();
    }

    Button getSubmitPhoneButton() {
        return (Button) findViewById(R.id.submit_phone_button);
    }

    TextView getSubmitPhoneText() {
        return (TextView) findViewById(R.id.submit_phone_text);
    }
}
