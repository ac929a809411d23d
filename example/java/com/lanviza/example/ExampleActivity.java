package com.lanviza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanviza.LanviZa;

/**
 * The example host app: its one screen starts a session and prints the session URL it gets.
 */
public class ExampleActivity extends Activity {

    public static final String APP_TOKEN = "example-app-token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("LanviZa example host");
        setContentView(text);

        // Registered before begin, so the listener is already in place when the session starts.
        LanviZa.addSessionListener(url -> System.out.println("Session URL: " + url));
        LanviZa.begin(this, APP_TOKEN);
    }
}
