/*
 * Base for popup screens: each enters with the bottom slide-in transition.
 */
package id.koki.activities;

import android.os.Bundle;

public class BasePopupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupPopupAnimation();
    }
}
