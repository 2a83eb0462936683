/*
 * Checks the login screen's button and its hand-off. The button is unclickable at half alpha until
 * the mail field has three characters and the password seven; it then passes both to
 * LoginPostActivity and finishes the screen.
 */
package com.dormerex.stammbaum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * A dead button is unclickable and drawn at alpha 0.5, while a live one is clickable at full
     * alpha.
     */
    private static void assertButton(View button, boolean live) {
        assertEquals(live, button.isClickable());
        assertEquals(live ? 1.0f : 0.5f, button.getAlpha(), 0.0f);
    }

    @Test
    public void loginButtonIsLiveOnlyWithThreeMailAndSevenPasswordCharacters() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        EditText mail = activity.findViewById(R.id.editMail);
        EditText password = activity.findViewById(R.id.editPassword);
        View button = activity.findViewById(R.id.btnLogin);
        assertButton(button, false);

        // Each case holds one field just short of the limit: two mail characters, then six
        // password characters.
        mail.setText("ab");
        password.setText("1234567");
        assertButton(button, false);

        mail.setText("a@b");
        password.setText("123456");
        assertButton(button, false);

        password.setText("1234567");
        assertButton(button, true);

        // The click starts LoginPostActivity with the same 'email' and 'pass' extras that
        // CloudTestSupport.logIn sends, and closes the login screen.
        button.performClick();
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginPostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("a@b", post.getStringExtra("email"));
        assertEquals("1234567", post.getStringExtra("pass"));
        assertTrue(activity.isFinishing());
    }
}
