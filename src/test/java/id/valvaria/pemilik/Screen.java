package id.valvaria.pemilik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import id.valvaria.host.Start;

import org.robolectric.RuntimeEnvironment;

/** Drives a screen as a user would: types, taps by text, waits and reads the text shown. */
final class Screen {
    private Screen() {}

    /** WorkManager as the app's start-up provider sets it up, with work run on request, off the main thread. */
    static void workManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(java.util.concurrent.Executors.newFixedThreadPool(2)).build());
    }

    /** Runs the enqueued work whose conditions (network, delays) a connected phone would meet. */
    static void runWork() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        androidx.work.testing.TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        for (androidx.work.WorkInfo info : androidx.work.WorkManager.getInstance(context).getWorkInfos(
                androidx.work.WorkQuery.fromStates(androidx.work.WorkInfo.State.ENQUEUED)).get()) {
            driver.setAllConstraintsMet(info.getId());
            driver.setInitialDelayMet(info.getId());
        }
        for (int wait = 0; wait < 200 && !androidx.work.WorkManager.getInstance(context).getWorkInfos(
                androidx.work.WorkQuery.fromStates(androidx.work.WorkInfo.State.RUNNING)).get().isEmpty(); wait++) settle();
        settle();
    }

    /** Starts the HTTPS stand-ins once for the run; reset() gives each test fresh ones. */
    static void services() {
        try {
            cloud.CloudStandIns.start();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Settles until the screen shows text, as a user waits for an answer from a service. */
    static String until(Activity activity, String text) {
        for (int wait = 0; wait < 50 && !text(activity).contains(text); wait++) settle();
        return text(activity);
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
        Start.type(root, hint, text);
    }

    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps by text in any window, such as a dialog's, and list items as a finger would. */
    static void tap(View root, String text) {
        Start.tap(root, text);
        settle();
    }

    /** Starts the app as its launcher icon does. */
    static MainActivity start() {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Starts the app and signs in the seed's owner of UD Sawit Makmur. */
    static MainActivity signedIn() {
        MainActivity activity = start();
        signIn(activity, "pemilik@contoh.id", "rahasia123");
        return activity;
    }

    /** Opens a screen as Android does for an intent. */
    static <A extends Activity> A open(android.content.Intent intent, Class<A> type) {
        A next = org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return next;
    }

    /** Settles until a task of the app or of a stand-in has finished. */
    static <T> com.google.android.gms.tasks.Task<T> done(com.google.android.gms.tasks.Task<T> task) {
        for (int wait = 0; wait < 50 && !task.isComplete(); wait++) settle();
        return task;
    }

    /** Copies a seeded document to a new id, dated now, so that today's period holds it. */
    static void copyDatedNow(String from, String to, String... fields) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        java.util.Map<String, Object> data = new java.util.HashMap<>(done(db.document(from)
                .get(com.google.firebase.firestore.Source.SERVER)).getResult().getData());
        for (String field : fields) data.put(field, com.google.firebase.Timestamp.now());
        done(db.document(to).set(data));
    }

    /** Changes one field of a document on the server, as the provider's console does. */
    static void write(String path, String field, Object value) {
        done(FirebaseFirestore.getInstance().document(path).set(java.util.Collections.singletonMap(field, value),
                com.google.firebase.firestore.SetOptions.merge()));
    }

    static void signIn(Activity activity, String email, String password) {
        type(activity, "Email", email);
        type(activity, "Kata sandi", password);
        tap(activity, "Masuk");
    }

    static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    static String text(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    /** Signs out and drops the stand-ins, so the next test reads the seed afresh. */
    static void reset() {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.reset();
        FirebaseFirestore.reset();
        try {
            cloud.CloudStandIns.reset();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (!(view instanceof ViewGroup)) return;
        Start.layoutList(view);
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
