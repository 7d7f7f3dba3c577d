package id.valvaria.pemilik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.RuntimeEnvironment;

/** Drives a screen as a user would: types, taps by text, waits and reads the text shown. */
final class Screen {
    private Screen() {}

    /** WorkManager as the app's start-up provider sets it up, with work run on request. */
    static void workManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Runs the main looper until background tasks stop posting to it. */
    static void settle() {
        try {
            for (int quiet = 0; quiet < 6; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(40);
                quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void type(Activity activity, String hint, String text) {
        type(activity.getWindow().getDecorView(), hint, text);
    }

    /** Types into a field of any window, such as a dialog's. */
    static void type(View root, String hint, String text) {
        ((EditText) find(root, view -> view instanceof EditText
                && hint.contentEquals(((EditText) view).getHint()))).setText(text);
    }

    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), candidate -> candidate.isShown()
                && (candidate instanceof TextView && text.contentEquals(((TextView) candidate).getText())
                || candidate.getContentDescription() != null && text.contentEquals(candidate.getContentDescription())));
        if (view == null) throw new AssertionError("Nothing to tap: " + text + "\n" + text(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    static void signIn(Activity activity, String email, String password) {
        type(activity, "Email", email);
        type(activity, "Kata sandi", password);
        tap(activity, "Masuk");
    }

    static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Signs out and drops the stand-ins, so the next test reads the seed afresh. */
    static void reset() {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.reset();
        FirebaseFirestore.reset();
    }

    private interface Match { boolean test(View view); }

    private static View find(View view, Match match) {
        if (match.test(view)) return view;
        if (!(view instanceof ViewGroup)) return null;
        layoutList(view);
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static void layoutList(View view) {
        if (!(view instanceof RecyclerView)) return;
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (!(view instanceof ViewGroup)) return;
        layoutList(view);
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
