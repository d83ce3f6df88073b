/*
 * Shows the preference screen from the configuracao resource; APrincipal reads these values from
 * default shared preferences.
 */
package net.solnetor.controlecar;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Configuracao extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.configuracao);

    }
}
