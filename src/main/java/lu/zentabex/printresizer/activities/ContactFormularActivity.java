/*
 * Shows the contact form screen: on creation the activity only sets the activity_contact_formular
 * layout as its content, with no further setup.
 */
package lu.zentabex.printresizer.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import lu.zentabex.printresizer.R;

public final class ContactFormularActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_formular);
    }

}
