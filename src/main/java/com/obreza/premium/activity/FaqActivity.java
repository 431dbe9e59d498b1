/*
 * Shows the static FAQ layout; its only behaviour is the back image, which closes the activity and
 * returns to the screen that opened it.
 */
package com.obreza.premium.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.obreza.premium.R;

public class FaqActivity extends AppCompatActivity {
    private ImageView iv_faq_goback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        iv_faq_goback = findViewById(R.id.iv_goback);
        iv_faq_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() pops this screen rather than starting another activity, so the back
                // stack does not grow.
                finish();
            }
        });
    }
}
