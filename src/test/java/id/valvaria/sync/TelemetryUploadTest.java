package id.valvaria.sync;

import static org.junit.Assert.assertEquals;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import cloud.CloudStandIns;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class TelemetryUploadTest {
    @After public void tearDown() throws Exception {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.reset();
        FirebaseFirestore.reset();
        CloudStandIns.reset();
    }

    @Test public void recordedReadsAreUploadedToTheConfiguredWorker() throws Exception {
        CloudStandIns.start();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("pemilik@contoh.id", "rahasia123");
        MetricOutbox outbox = new MetricOutbox(RuntimeEnvironment.getApplication(), "owner1", "b1", "android-owner", "phone");
        outbox.record("businesses/b1/transactions", "inbox", 3);
        // get() blocks until flush finishes and rethrows what it threw, so the batches below are
        // read only after the upload has ended.
        Executors.newSingleThreadExecutor().submit(() -> { outbox.flush(); return null; }).get();
        List<JSONObject> batches = CloudStandIns.worker().telemetry();
        assertEquals(1, batches.size());
        assertEquals("owner1", batches.get(0).optString("uid"));
        assertEquals("b1", batches.get(0).optString("businessId"));
    }
}
