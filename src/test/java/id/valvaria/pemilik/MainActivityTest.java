package id.valvaria.pemilik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void setUp() { Screen.workManager(); }
    @After public void tearDown() { Screen.reset(); }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle();
        return activity;
    }

    @Test public void signInOpensTheInboxOfTheOwnersBusiness() {
        MainActivity activity = start();
        Screen.signIn(activity, "pemilik@contoh.id", "rahasia123");
        String shown = Screen.text(activity);
        assertTrue(shown, shown.contains("UD Sawit Makmur"));
        assertTrue(shown, shown.contains("SW-2-20261224-000002"));
        Screen.tap(activity, "Akun");
        Screen.tap(activity, "Keluar");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(Screen.text(activity).contains("Masuk pemilik"));
    }

    @Test public void wrongPasswordOrEmptyFieldSignsNobodyIn() {
        MainActivity activity = start();
        Screen.signIn(activity, "pemilik@contoh.id", "");
        assertTrue(Screen.text(activity).contains("Isi email dan kata sandi."));
        Screen.signIn(activity, "pemilik@contoh.id", "salah");
        assertTrue(Screen.text(activity).contains("Email atau kata sandi salah"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(Screen.text(activity).contains("UD Sawit Makmur"));
    }
}
