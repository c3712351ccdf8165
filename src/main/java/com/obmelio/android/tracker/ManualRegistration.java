package com.obmelio.android.tracker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obmelio.android.tracker.information.PhoneInformation;

public class ManualRegistration extends AppCompatActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_registration);

        setupUiEvents();
    }

    @Override
    protected void onStart() {
        // Devices without telephony hide the phone number label and field. The field stays in the
        // layout and is still read on submit.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            getPhoneNumberLabel().setVisibility(View.VISIBLE);
            getPhoneNumberField().setVisibility(View.VISIBLE);
        } else {
            getPhoneNumberLabel().setVisibility(View.GONE);
            getPhoneNumberField().setVisibility(View.GONE);
        }
        super.onStart();
    }

    void setupUiEvents() {
        // Prefills the field only when a number is available; otherwise the layout's default text
        // stays.
        String phoneNumber = PhoneInformation.getPhoneNumber(this);
        if (phoneNumber != null) {
            getPhoneNumberField().setText(phoneNumber);
        }

        getSubmitRegistrationButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String phoneNumber = getPhoneNumberField().getText().toString();
                    // An empty or non-numeric port throws NumberFormatException and ends up in the
                    // catch below, showing the same missing-parameters toast.
                    int port = Integer.parseInt(getPortField().getText().toString());
                    String ipAddress = getServerField().getText().toString();

                    // Rejects an empty server, port 0, or a phone number that is exactly "+". Any
                    // other text, including an empty string, passes.
                    if (ipAddress == null || ipAddress.equals("") ||
                            port == 0 || phoneNumber == null || phoneNumber.equals("+")) {
                        Toast.makeText(ManualRegistration.this, R.string.toast_endpoint_missing_parameters, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(ManualRegistration.this, RegistrationScreen.class);
                        intent.putExtra("IP_ADDRESS", ipAddress);
                        intent.putExtra("PORT_NUMBER", port);
                        intent.putExtra("REGISTRATION_KEY", phoneNumber);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // Closes this screen so that going back does not return to the manual
                        // form.
                        finish();
                    }
                } catch (Exception e) {
                    Log.e("ManualRegistration", e.getMessage());
                    Toast.makeText(ManualRegistration.this, R.string.toast_endpoint_missing_parameters, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    EditText getServerField() {
        return (EditText) findViewById(R.id.ipAddressField);
    }

    EditText getPortField() {
        return (EditText) findViewById(R.id.portField);
    }

    EditText getPhoneNumberField() { return (EditText) findViewById(R.id.phoneNumberField); }

    View getPhoneNumberLabel() { return findViewById(R.id.phoneNumberLabel); }

    Button getSubmitRegistrationButton() {
        return (Button) findViewById(R.id.submitRegistrationButton);
    }
}
