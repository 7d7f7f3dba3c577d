/*
 * The host that starts the app here, in place of a phone: under Robolectric it creates
 * OwnerApplication (from the manifest) and the launcher MainActivity with the HTTPS stand-ins
 * (cloud.CloudStandIns) listening, carries out the steps given in the system property "steps"
 * (separated by ";") and prints the screen's text after each one.
 *   type:<hint>=<text>   types into the field with that hint
 *   tap:<text>           taps the view whose text or description is that text
 *   back                 presses back
 *   push:k=v,k=v         delivers a push message to ReceiptMessagingService
 *   notice               opens the newest posted notification
 *   work                 runs the work that WorkManager has enqueued
 *   allow:<permission>   the user accepts Android's dialog for that permission; the screen
 *                        under the dialog then resumes
 *   wait                 lets background work, such as a request to a stand-in, finish (2 s)
 * Run it with the README's start command; it is not part of the tests.
 */
package id.valvaria.host;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;

import id.valvaria.pemilik.MainActivity;
import id.valvaria.pemilik.ReceiptMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test public void run() throws Exception {
        cloud.CloudStandIns.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A phone has the device-admin feature; Robolectric's package manager starts without it.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_DEVICE_ADMIN, true);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(java.util.concurrent.Executors.newFixedThreadPool(2)).build());
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        print("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            perform(step);
            settle();
            print(step);
        }
    }

    private Activity top() { return stack.peek().get(); }

    private void perform(String step) throws Exception {
        if (step.startsWith("type:")) {
            String[] parts = step.substring(5).split("=", 2);
            type(root(), parts[0], parts[1]);
        } else if (step.startsWith("tap:")) {
            tap(root(), step.substring(4));
        } else if (step.equals("back")) {
            top().onBackPressed();
        } else if (step.startsWith("push:")) {
            Map<String, String> data = new HashMap<>();
            for (String pair : step.substring(5).split(",")) {
                String[] kv = pair.split("=", 2);
                data.put(kv[0], kv[1]);
            }
            Robolectric.buildService(ReceiptMessagingService.class).create().get()
                    .onMessageReceived(new RemoteMessage(data));
        } else if (step.equals("notice")) {
            NotificationManager manager = top().getSystemService(NotificationManager.class);
            Notification newest = null;
            for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications())
                if (newest == null || posted.getPostTime() >= newest.when) newest = posted.getNotification();
            if (newest == null) throw new IllegalStateException("No notification");
            newest.contentIntent.send();
        } else if (step.equals("work")) {
            WorkManager manager = WorkManager.getInstance(top());
            TestDriver driver = WorkManagerTestInitHelper.getTestDriver(top());
            for (int round = 0; round < 5; round++) {
                for (WorkInfo info : manager.getWorkInfos(androidx.work.WorkQuery.fromStates(
                        WorkInfo.State.ENQUEUED)).get()) {
                    driver.setAllConstraintsMet(info.getId());
                    driver.setInitialDelayMet(info.getId());
                    if (info.getPeriodicityInfo() != null) driver.setPeriodDelayMet(info.getId());
                }
                settle();
            }
        } else if (step.startsWith("allow:")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(step.substring(6));
            stack.peek().pause().resume();
        } else if (step.equals("wait")) {
            for (int round = 0; round < 40; round++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
        } else {
            throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    /** Runs the main looper until background tasks have stopped posting, then follows activity changes. */
    private void settle() throws Exception {
        for (int quiet = 0; quiet < 8; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null && top() != null) next = shadowOf(top()).getNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            // A screen of Android itself (settings, installer, device admin): named, not shown.
            System.out.println("=== Android opens " + next.getAction() + " ===");
        } else if (next != null) {
            Activity current = top();
            if (next.getComponent() != null && next.getComponent().getClassName().equals(current.getClass().getName())
                    && (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                stack.peek().newIntent(next);
            } else {
                stack.peek().pause().stop();
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                stack.push(Robolectric.buildActivity(type, next).setup());
            }
            settle();
            return;
        }
        if (stack.size() > 1 && top().isFinishing()) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().start().resume();
            settle();
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    /** Types into the field with that hint in a window, such as a dialog's (the tests type through it too). */
    public static void type(View root, String hint, String text) {
        EditText field = (EditText) find(root, view -> view instanceof EditText
                && hint.contentEquals(((EditText) view).getHint()));
        if (field == null) throw new IllegalStateException("No field " + hint);
        field.setText(text);
    }

    /** Taps the view with that text or description as a finger would, list items included (the tests tap through it too). */
    public static void tap(View root, String text) {
        View view = find(root, candidate -> candidate.isShown()
                && (candidate instanceof TextView && text.contentEquals(((TextView) candidate).getText())
                || candidate.getContentDescription() != null && text.contentEquals(candidate.getContentDescription())));
        if (view == null) throw new IllegalStateException("Nothing to tap: " + text);
        while (!view.isClickable() && !(view.getParent() instanceof android.widget.AdapterView)
                && view.getParent() instanceof View) view = (View) view.getParent();
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), list.getItemIdAtPosition(list.getPositionForView(view)));
        } else view.performClick();
    }

    private interface Match { boolean test(View view); }

    private static View find(View view, Match match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            layoutList(view);
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lays a list out at phone size, so that its rows exist as views to read and tap. */
    public static void layoutList(View view) {
        if (!(view instanceof androidx.recyclerview.widget.RecyclerView)) return;
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    private void print(String step) {
        StringBuilder text = new StringBuilder();
        collect(root(), text);
        System.out.println("=== " + step + " — " + top().getClass().getSimpleName() + " ===");
        System.out.println(text.toString().trim());
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            out.append("[").append(((EditText) view).getHint()).append(": ")
                    .append(((EditText) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.isClickable() ? "(" + ((TextView) view).getText() + ")" : ((TextView) view).getText()).append("\n");
        }
        if (view instanceof ViewGroup) {
            layoutList(view);
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
