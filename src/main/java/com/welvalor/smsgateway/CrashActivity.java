/*
 * Shows the error text passed in the "error" intent extra and gives one button that copies that
 * same text to the clipboard as plain text, confirming with a short toast.
 */
package com.welvalor.smsgateway;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class CrashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);

        // Read once into an effectively final local so the click lambda can capture it; a missing
        // extra gives null, which the TextView shows as empty.
        String error = getIntent().getStringExtra("error");
        TextView tvErrorDetails = findViewById(R.id.tvErrorDetails);
        tvErrorDetails.setText(error);

        findViewById(R.id.btnCopyError).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("error", error));
            Toast.makeText(this, "Error copied to clipboard", Toast.LENGTH_SHORT).show();
        });
    }
}
