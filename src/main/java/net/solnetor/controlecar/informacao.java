package net.solnetor.controlecar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Screen with a short text about the app, opened from the main screen menu.
 */
public class informacao extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The test expects this layout's first content child to be a TextView showing txt_info.
        setContentView(R.layout.informacao);
    }
}
