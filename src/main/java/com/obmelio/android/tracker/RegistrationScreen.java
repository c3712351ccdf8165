/*
 * Shows the server address and port that arrive in the launch intent and lets the user accept or
 * decline registration with that server. Accepting passes the host, port and registration key to
 * TrackingService through a configure-endpoint action, then opens MainScreen and closes this
 * screen. Declining only closes it.
 */
package com.obmelio.android.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obmelio.android.tracker.services.TrackingService;
import com.obmelio.core.ServerEndpoint;

public class RegistrationScreen extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_screen);
		
		Intent intent = getIntent();
		final String ipAddress = intent.getStringExtra("IP_ADDRESS");
		// When the intent carries no port, the constant default port is used, so the label and
		// endpoint always get a number.
		int port = intent.getIntExtra("PORT_NUMBER", Constants.GGS_DEFAULT_PORT);
		final String regKey = intent.getStringExtra("REGISTRATION_KEY");
		
		if ( ( ipAddress == null ) || ipAddress.isEmpty()) {
			finish();
		}
		
		getServerLabel().setText(ipAddress);
		getPortLabel().setText(Integer.toString(port));
		
		ServerEndpoint serverEndPoint = new ServerEndpoint(ipAddress, port);

		setupUiEvents(serverEndPoint, regKey);
	}

    /**
     * Both listeners capture the endpoint and key built in onCreate, so the service later receives
     * exactly the values shown on screen.
     */
    void setupUiEvents(final ServerEndpoint server, final String key) {
        getAcceptButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistrationScreen.this, TrackingService.class);
                intent.setAction("com.obmelio.android.tracker.action.CONFIGURE_ENDPOINT");
                intent.putExtra("IP_ADDRESS", server.getHostname());
                intent.putExtra("PORT_NUMBER", server.getPort());
                intent.putExtra("REGISTRATION_KEY", key);
                startService(intent);

                intent = new Intent(RegistrationScreen.this, MainScreen.class);
                startActivity(intent);
                // Finishing after starting MainScreen removes this screen from the back stack, so
                // Back does not return to it.
                finish();
            }
        });
        getDeclineButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Each getter looks the view up again on every call and relies on setContentView having
     * already run.
     */
    TextView getServerLabel() {
		return ((TextView)findViewById(R.id.registrationServerLabel));
	}
	
	TextView getPortLabel() {
		return ((TextView)findViewById(R.id.registrationPortLabel));
	}
	
	Button getAcceptButton() {
		return ((Button)findViewById(R.id.registrationAcceptButton));
	}
	
	Button getDeclineButton() {
		return ((Button)findViewById(R.id.registrationDeclineButton));
	}
}
