/*
 * The owner's start screen. Without a signed-in user it shows the sign-in page; after sign-in
 * Repository.resolve finds the business, push registration and update checks are bound to it,
 * and a bottom navigation switches between the receipt inbox, the financial report, the debt
 * summary, the weighing computers and the account page, which leads to every other screen. A
 * receipt notice (OPEN_RECEIPT with push extras) opens that receipt's detail. As in the other
 * screens, generation is bumped on every rebuild, so callbacks of an older view are dropped.
 */
package id.valvaria.pemilik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.ListenerRegistration;

import id.valvaria.chat.ChatActivity;
import id.valvaria.sync.SyncDocument;

import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one activity for the signed-in owner and rebuilds its whole content view on each change of
 * user, tab, open receipt or report period, instead of starting activities for the tabs. Control
 * runs from onStart or onNewIntent into start, whose Repository.resolve callback sets business and
 * hands over to home. home then dispatches to one tab builder, or to openReceipt when a receipt id
 * is set. Each asynchronous result is checked through current against the generation taken at
 * request time. tab, receipt, monthly, date and the scroll memory survive recreation through the
 * saved-state bundle, while list and status point at the views of the latest build.
 */
public final class MainActivity extends Activity {
    /**
     * Taken from the application in onCreate; every tab and the sign-in page go through this one
     * instance.
     */
    private Repository repo;
    /**
     * Created once in onCreate, added in onStart and removed in onStop, so it reacts only while
     * the activity is started.
     */
    private FirebaseAuth.AuthStateListener authListener;
    /**
     * Keyed by tab name; start clears it when a different user signs in.
     */
    private final ScrollMemory scroll = new ScrollMemory();
    /**
     * Remembers the inbox ids already seen, so a later snapshot reports only the new ones; cleared
     * on sign-out and on a change of user.
     */
    private final NewMessageTracker tracker = new NewMessageTracker();
    /**
     * Null until resolve succeeds; home and every tab builder dereference it, so they run only
     * after start's callback has set it.
     */
    private Data.Business business;
    /**
     * tab is one of nota, laporan, utang, komputer, akun; receipt is the id whose detail is open.
     */
    private String uid = "", tab = "nota", receipt = "";
    /**
     * Today in the Domain.WIB zone; the day or month shown by the report tab.
     */
    private LocalDate date = LocalDate.now(Domain.WIB);
    /**
     * active is true only between onStart and onStop; the auth listener and onNewIntent rebuild
     * only while it holds.
     */
    private boolean monthly, active;
    /**
     * Each callback compares its captured value with this; one bump invalidates everything still
     * in flight.
     */
    private int generation;
    /**
     * The area between the title and the bottom navigation that the tab builders fill.
     */
    private LinearLayout content;
    /**
     * Points at the status line of the latest build; older callbacks must not touch it, which
     * current ensures.
     */
    private TextView status;
    /**
     * The current receipt list, or null when the tab is a scroll panel, so saveScroll skips it.
     */
    private RecyclerView list;
    /**
     * The live inbox listener, removed by stopWatch before any rebuild.
     */
    private ListenerRegistration inboxWatch;
    /**
     * Last document of the latest inbox page; null means the next load fetches the first page.
     */
    private SyncDocument cursor;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        repo = ((OwnerApplication) getApplication()).repository();
        if (state != null) {
            tab = state.getString("tab", tab);
            receipt = state.getString("receipt", receipt);
            monthly = state.getBoolean("monthly");
            scroll.read(state.getBundle("scroll"));
            // A missing or malformed date throws a RuntimeException here, which leaves today in
            // place.
            try { date = LocalDate.parse(state.getString("date")); } catch (RuntimeException ignored) {}
        }
        // Runs after the restore, so a receipt named by a notice wins over the saved receipt.
        capture(getIntent());
        // Every sign-in, sign-out or change of account rebuilds the start from the new user.
        authListener = auth -> {
            // A signed-out state maps to "", the same value start gives uid, so repeated
            // signed-out calls do not rebuild.
            String next = auth.getCurrentUser() == null ? "" : auth.getCurrentUser().getUid();
            // Comparing with uid means a call for the user already shown, such as the first one
            // after registration, does not rebuild a second time.
            if (active && !next.equals(uid)) start();
        };
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // start reads the push extras from getIntent, so the new intent must be set before it
        // runs.
        setIntent(intent);
        capture(intent);
        // When stopped, onStart will call start anyway.
        if (active) start();
    }

    /** A receipt notice names the receipt to open; the owner and business are checked in start. */
    private void capture(Intent intent) {
        if (intent == null || !"id.valvaria.pemilik.OPEN_RECEIPT".equals(intent.getAction())) return;
        String id = intent.getStringExtra("pushReceiptId");
        // An invalid id is ignored, leaving the previous receipt and tab untouched.
        if (ReceiptNotice.validId(id)) { receipt = id; tab = "nota"; }
    }

    @Override protected void onStart() {
        super.onStart();
        // Set before start, because current rejects every callback while active is false.
        active = true;
        repo.auth.addAuthStateListener(authListener);
        start();
    }

    @Override protected void onStop() {
        active = false;
        // Invalidates every pending callback, so nothing updates views after stop.
        generation++;
        saveScroll();
        stopWatch();
        repo.auth.removeAuthStateListener(authListener);
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved first, so the bundle holds the list position at this moment rather than at the
        // last tab change.
        saveScroll();
        Bundle memory = new Bundle();
        scroll.write(memory);
        state.putBundle("scroll", memory);
        state.putString("tab", tab);
        state.putString("receipt", receipt);
        state.putBoolean("monthly", monthly);
        state.putString("date", date.toString());
    }

    @Override public void onBackPressed() {
        // With a receipt open, back returns to the tab; business must be set because home reads
        // it.
        if (!receipt.isEmpty() && business != null) { receipt = ""; home(); } else super.onBackPressed();
    }

    private boolean current(int value) {
        // A result counts only if its build is still the latest, the activity is live and the same
        // user is still signed in.
        return active && value == generation && !isFinishing() && !isDestroyed()
                && repo.auth.getCurrentUser() != null && uid.equals(repo.auth.getCurrentUser().getUid());
    }

    private void start() {
        // Drops results of the previous user or build before anything else happens.
        generation++;
        stopWatch();
        // Cleared so onBackPressed and the builders cannot use the previous account's business
        // while resolve runs.
        business = null;
        if (repo.auth.getCurrentUser() == null) {
            uid = "";
            tracker.clear();
            signIn();
            return;
        }
        String next = repo.auth.getCurrentUser().getUid();
        // A different user must not see the previous user's new-receipt tracking or scroll
        // positions.
        if (!next.equals(uid)) { tracker.clear(); scroll.clear(); }
        uid = next;
        Intent intent = getIntent();
        // Null for intents without push extras, such as the launcher's; the ownership check below
        // is then skipped.
        String pushUid = intent == null ? null : intent.getStringExtra("pushOwnerUid");
        String pushBid = intent == null ? null : intent.getStringExtra("pushBusinessId");
        LinearLayout page = page("Bos Sawit");
        status = Ui.text(page, "Memeriksa akun pemilik…", 14, Ui.MUTED, false);
        int value = generation;
        // The value captured above lets a retry, sign-out or stop discard this callback.
        repo.resolve().addOnCompleteListener(task -> {
            if (!current(value)) return;
            if (!task.isSuccessful()) {
                String message = task.getException() == null ? "" : task.getException().getMessage();
                status.setText("Akun belum dapat dibuka. " + (message == null ? "" : message));
                // Coba lagi simply calls start again, which bumps generation and discards this
                // attempt.
                page.addView(Ui.action(this, "Coba lagi", true, this::start));
                page.addView(Ui.action(this, "Keluar", false, this::signOut));
                return;
            }
            business = task.getResult();
            // A notice for another owner or business never opens here.
            if (!receipt.isEmpty() && pushUid != null && (!uid.equals(pushUid) || !business.id.equals(pushBid))) {
                receipt = "";
                setIntent(new Intent(this, MainActivity.class));
            }
            // Binds push and update work only once the business is known, before the screen is
            // built.
            PushRegistration.bind(this, uid, business.id);
            AppUpdates.schedule(this);
            home();
            ReleaseExperience.showOnce(this);
        });
    }

    /** A plain column page without a back button, used for sign-in and the start. */
    private LinearLayout page(String title) {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.setFitsSystemWindows(true);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        Ui.text(root, title, 22, Ui.INK, true);
        Ui.gap(root, 12);
        setContentView(root);
        return root;
    }

    private void signIn() {
        LinearLayout page = page("Masuk pemilik");
        LinearLayout card = Ui.card(page);
        Ui.text(card, "Masuk dengan akun pemilik usaha yang terdaftar.", 14, Ui.MUTED, false);
        EditText email = field(card, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field(card, "Kata sandi", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView message = Ui.text(card, "", 13, Ui.RED, false);
        // Built with an empty action and given its listener afterwards, so the listener can refer
        // to submit itself.
        Button submit = Ui.action(this, "Masuk", true, () -> {});
        card.addView(submit, new LinearLayout.LayoutParams(-1, -2));
        submit.setOnClickListener(ignored -> {
            String address = email.getText().toString().trim(), secret = password.getText().toString();
            if (address.isEmpty() || secret.isEmpty()) { message.setText("Isi email dan kata sandi."); return; }
            // Disabled until the task completes, so a second tap cannot start a parallel sign-in.
            submit.setEnabled(false);
            message.setText("");
            int value = generation;
            repo.auth.signInWithEmailAndPassword(address, secret).addOnCompleteListener(task -> {
                // current cannot be used yet because no user is signed in; success needs no
                // handling here because the auth listener rebuilds through start.
                if (value != generation || isDestroyed()) return;
                submit.setEnabled(true);
                if (!task.isSuccessful()) message.setText("Email atau kata sandi salah, atau koneksi terputus.");
            });
        });
    }

    /**
     * Adds an 8 dp gap, then a single-line full-width field of at least 48 dp with the given hint
     * and input type.
     */
    private EditText field(LinearLayout parent, String hint, int type) {
        Ui.gap(parent, 8);
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        field.setSingleLine(true);
        field.setMinHeight(Ui.dp(this, 48));
        parent.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    private void signOut() {
        // Cancelled first, so no update work stays scheduled for the leaving account.
        AppUpdates.cancel(this);
        // The Worker takes the unregistration only from the signed-in account, so signing out
        // waits for its answer (or failure).
        PushRegistration.unregister(this).addOnCompleteListener(done -> {
            // Runs whether unregistration succeeded or failed, so signing out always completes.
            repo.clearCache();
            repo.auth.signOut();
        });
    }

    /** Builds the signed-in frame: business title, the content area and the bottom navigation. */
    private void home() {
        // Bumped before building, so results for the previous tab are dropped.
        generation++;
        saveScroll();
        stopWatch();
        // An open receipt replaces the tab frame entirely.
        if (!receipt.isEmpty()) { openReceipt(receipt); return; }
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.setFitsSystemWindows(true);
        LinearLayout top = Ui.column(this);
        top.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 4));
        Ui.text(top, business.name, 20, Ui.INK, true);
        Ui.text(top, business.ownerName + " • " + business.badge(), 13, Ui.MUTED, false);
        root.addView(top);
        content = Ui.column(this);
        content.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        // Height 0 with weight 1 lets the content fill the space between the title and the
        // navigation bar.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(0xffffffff);
        Ui.navigation(bar, "Nota", R.drawable.ic_messages, tab.equals("nota"), () -> select("nota"));
        // Laporan stays highlighted on the debt view, which is reached from the report tab.
        Ui.navigation(bar, "Laporan", R.drawable.ic_home, tab.equals("laporan") || tab.equals("utang"), () -> select("laporan"));
        Ui.navigation(bar, "Komputer", R.drawable.ic_computer, tab.equals("komputer"), () -> select("komputer"));
        Ui.navigation(bar, "Akun", R.drawable.ic_account, tab.equals("akun"), () -> select("akun"));
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        // Any tab value other than the four named ones builds the account page.
        if (tab.equals("nota")) inbox();
        else if (tab.equals("laporan")) report(false);
        else if (tab.equals("utang")) debts(false);
        else if (tab.equals("komputer")) devices(false);
        else account();
    }

    private void select(String next) {
        // Tapping the tab already shown does nothing, keeping its scroll position and loaded rows.
        if (next.equals(tab)) return;
        saveScroll();
        tab = next;
        home();
    }

    private void saveScroll() {
        // Saves under the current tab key, so callers must run it before changing tab.
        if (list != null && list.getAdapter() != null) scroll.save(tab, list);
    }

    private void stopWatch() {
        if (inboxWatch != null) { inboxWatch.remove(); inboxWatch = null; }
    }

    /** A RecyclerView filling the content area, its header holding the controls and status. */
    private ReceiptAdapter receiptList(LinearLayout header, View footer, boolean inbox) {
        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        ReceiptAdapter adapter = new ReceiptAdapter(this, header, footer, this::openReceipt,
                inbox ? id -> repo.readState(business.id, id) : null);
        list.setAdapter(adapter);
        content.addView(list, new LinearLayout.LayoutParams(-1, -1));
        return adapter;
    }

    private void inbox() {
        LinearLayout header = Ui.column(this);
        Ui.gap(header, 8);
        status = Ui.text(header, "Memuat nota…", 13, Ui.MUTED, false);
        Ui.gap(header, 8);
        LinearLayout footer = Ui.column(this);
        // Its real listener is set once loadInbox can be given this button.
        Button more = Ui.action(this, "Muat nota sebelumnya", false, () -> {});
        footer.addView(more, new LinearLayout.LayoutParams(-1, -2));
        ReceiptAdapter rows = receiptList(header, footer, true);
        // Asks the repository to refresh the inbox, then rebuilds, which resets the cursor and
        // starts again from the first page.
        header.addView(Ui.action(this, "Muat ulang", false, () -> { repo.refreshInbox(business.id); home(); }),
                new LinearLayout.LayoutParams(-1, -2));
        // Taken after home has bumped generation, so it belongs to this build.
        int value = generation;
        cursor = null;
        more.setOnClickListener(ignored -> loadInbox(value, rows, more));
        loadInbox(value, rows, more);
        String bid = business.id;
        // The watcher adds no rows; it only counts new ids on the status line until the owner
        // reloads.
        inboxWatch = repo.watchInbox(bid, (snapshot, error) -> {
            if (!current(value) || error != null || snapshot == null) return;
            repo.observeTransactions(bid, "inbox", snapshot);
            List<String> ids = new ArrayList<>();
            for (com.google.firebase.firestore.DocumentSnapshot item : snapshot.getDocuments()) ids.add(item.getId());
            List<String> fresh = tracker.accept("inbox", ids);
            if (fresh.isEmpty()) return;
            status.setText(fresh.size() + " nota baru. Ketuk Muat ulang untuk menampilkannya.");
        });
    }

    private void loadInbox(int value, ReceiptAdapter rows, Button more) {
        // Disabled while a page loads, so the same cursor is not requested twice.
        more.setEnabled(false);
        repo.inbox(business.id, cursor).addOnCompleteListener(task -> {
            if (!current(value)) return;
            if (!task.isSuccessful()) {
                status.setText(restricted(task.getException()) ? "Masuk dengan akun pemilik usaha ini untuk membaca nota."
                        : "Nota belum dapat dimuat. " + message(task.getException()));
                more.setEnabled(true);
                return;
            }
            List<Domain.Receipt> receipts = new ArrayList<>();
            int broken = 0;
            for (SyncDocument document : task.getResult()) {
                // A document that fails to parse is counted and skipped instead of failing the
                // whole page.
                try { receipts.add(Data.receipt(document)); } catch (RuntimeException e) { broken++; }
            }
            // Read before the cursor advances: the first page is the one loaded from a null
            // cursor.
            boolean first = cursor == null;
            List<SyncDocument> documents = task.getResult().getDocuments();
            if (!documents.isEmpty()) cursor = documents.get(documents.size() - 1);
            rows.addInboxRows(receipts);
            // A full page of 50 may have more behind it; with 50 documents the button stays
            // active, with 37 it reads as finished.
            more.setEnabled(documents.size() == 50);
            more.setText(documents.size() == 50 ? "Muat nota sebelumnya" : "Semua nota sudah dimuat");
            // An item count of exactly 2 is taken as no receipts; any other count shows the load
            // time and any skipped count.
            status.setText(rows.getItemCount() - 2 == 0 ? "Belum ada nota selesai."
                    : "Diperbarui " + Domain.clock(repo.inboxLoadedAt(business.id)) + (broken > 0 ? " • " + broken + " nota tidak valid dilewati." : ""));
            // Only the first page restores the saved position, so later pages do not make the list
            // jump.
            if (first) scroll.restore(tab, list);
        });
    }

    private static boolean restricted(Exception error) {
        // Only a Firestore permission-denied error counts; every other failure gets the generic
        // message.
        return error instanceof com.google.firebase.firestore.FirebaseFirestoreException
                && ((com.google.firebase.firestore.FirebaseFirestoreException) error).getCode()
                == com.google.firebase.firestore.FirebaseFirestoreException.Code.PERMISSION_DENIED;
    }

    private void openReceipt(String id) {
        saveScroll();
        stopWatch();
        receipt = id;
        // The incremented value ties every callback below to this receipt view.
        int value = ++generation;
        String bid = business.id;
        // The back arrow does the same as the system back: clears the receipt and rebuilds the
        // tab.
        LinearLayout panel = Ui.settingsPage(this, "Nota", () -> { receipt = ""; home(); });
        TextView state = Ui.text(panel, "Memuat nota…", 13, Ui.MUTED, false);
        repo.receipt(bid, id).addOnCompleteListener(task -> {
            if (!current(value)) return;
            if (!task.isSuccessful() || !task.getResult().exists()) {
                // Distinguishes a successful read of a missing document from a failed read.
                state.setText(task.isSuccessful() ? "Nota tidak ditemukan." : "Nota belum dapat dimuat. Periksa koneksi.");
                return;
            }
            Domain.Receipt item;
            try { item = Data.receipt(task.getResult()); } catch (RuntimeException e) { state.setText(e.getMessage()); return; }
            state.setText("");
            Ui.ReceiptContent view = Ui.receipt(panel, item);
            // Marked read only after the receipt has parsed and is shown.
            repo.markRead(bid, id);
            // The liveness check is handed to the repository as a supplier, alongside the
            // callback's own check.
            repo.payments(bid, item, () -> current(value)).addOnCompleteListener(paid -> {
                if (!current(value)) return;
                if (!paid.isSuccessful()) {
                    Ui.badgeStyle(view.status, "Pembayaran belum dapat diperiksa", Ui.RED, Ui.AMBER_BG);
                    return;
                }
                Domain.Payment payment = paid.getResult();
                String label = Domain.paymentLabel(item, payment);
                // Only the label "Lunas" gets the green style; every other label is amber.
                Ui.badgeStyle(view.status, label, label.equals("Lunas") ? Ui.GREEN : Ui.AMBER, label.equals("Lunas") ? Ui.SOFT : Ui.AMBER_BG);
                Ui.detail(view.payment, "Sisa pembayaran", Domain.money(Domain.remaining(item, payment)));
                for (Domain.Payment part : Domain.paymentHistory(payment))
                    Ui.detail(view.payment, Domain.date(part.paidAt) + " • " + Domain.clock(part.paidAt) + " • " + part.staff,
                            Domain.money(part.amount));
            });
            // Normal receipts stop here; other modes list their weighing rounds.
            if ("normal".equals(item.mode)) return;
            LinearLayout rounds = Ui.section(panel, "Putaran timbang");
            repo.rounds(bid, item, () -> current(value)).addOnCompleteListener(done -> {
                if (!current(value)) return;
                if (!done.isSuccessful()) { Ui.text(rounds, "Rincian putaran belum dapat dimuat.", 13, Ui.RED, false); return; }
                for (Domain.WeighingRound round : done.getResult())
                    Ui.detail(rounds, "Putaran " + round.sequence + " • " + Domain.clock(round.secondAt), Domain.kg(round.net));
            });
        });
    }

    /** Header controls shared by the report and debt tabs. */
    private LinearLayout reportHeader(boolean debts) {
        LinearLayout header = Ui.column(this);
        Ui.gap(header, 8);
        LinearLayout switcher = Ui.row(this);
        // Each switch button acts only when it is not the view already shown.
        Button report = Ui.action(this, "Laporan periode", !debts, () -> { if (debts) { tab = "laporan"; home(); } });
        Button owed = Ui.action(this, "Utang semua tanggal", debts, () -> { if (!debts) { tab = "utang"; home(); } });
        switcher.addView(report, new LinearLayout.LayoutParams(0, -2, 1f));
        switcher.addView(owed, new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(switcher, new LinearLayout.LayoutParams(-1, -2));
        Ui.gap(header, 8);
        if (!debts) {
            // Each segment rebuilds only when it changes monthly.
            Ui.segments(header, monthly, () -> { if (monthly) { monthly = false; home(); } },
                    () -> { if (!monthly) { monthly = true; home(); } });
            ReportDateControls.add(header, date, monthly, picked -> { date = picked; home(); });
        }
        // Reload passes force to the current view's builder.
        header.addView(Ui.action(this, "Muat ulang", false, () -> { if (debts) debts(true); else report(true); }),
                new LinearLayout.LayoutParams(-1, -2));
        // Assigned here, so report and debts set their status only after calling this method.
        status = Ui.text(header, "", 13, Ui.MUTED, false);
        Ui.gap(header, 8);
        return header;
    }

    private void report(boolean force) {
        // Pre-incremented, so home's earlier bump and this one leave value equal to generation.
        int value = ++generation;
        content.removeAllViews();
        LinearLayout header = reportHeader(false);
        LinearLayout summary = Ui.column(this);
        header.addView(summary);
        ReceiptAdapter rows = receiptList(header, new View(this), false);
        // Monthly mode covers the month of date; otherwise the single day.
        Domain.Period period = monthly ? Domain.Period.month(date) : Domain.Period.day(date);
        String bid = business.id;
        status.setText("Memuat laporan " + period.label + "…");
        // Shared by the preview and the final result, clearing the summary each time so it is not
        // duplicated.
        java.util.function.Consumer<Repository.Report> show = report -> {
            summary.removeAllViews();
            TextView transported = Ui.dashboard(summary, report.totals, () -> { tab = "utang"; home(); }, "Memuat…");
            Ui.text(summary, "Nota periode " + period.label, 17, Ui.INK, true);
            rows.setReportRows(report.receipts, report.settlement);
            // Each call of show requests the hauled weight anew and fills only the label it
            // created.
            repo.hauls(bid, period, () -> current(value), ignored -> {}).addOnCompleteListener(hauls -> {
                if (current(value)) transported.setText(hauls.isSuccessful()
                        ? Domain.kg(Domain.hauledGrams(hauls.getResult())) : "Belum dapat dimuat");
            });
        };
        // Progress text and previews are posted with runOnUiThread before touching views.
        repo.report(bid, period, force, text -> runOnUiThread(() -> { if (current(value)) status.setText(text); }),
                preview -> runOnUiThread(() -> { if (current(value) && preview != null) show.accept(preview); }))
                .addOnCompleteListener(task -> {
                    if (!current(value)) return;
                    if (!task.isSuccessful()) {
                        status.setText(restricted(task.getException()) ? "Masuk dengan akun pemilik usaha ini untuk melihat laporan."
                                : "Laporan belum dapat dimuat. " + message(task.getException()));
                        return;
                    }
                    show.accept(task.getResult());
                    status.setText(period.label + " • diperbarui " + Domain.clock(task.getResult().loadedAt));
                });
    }

    private static String message(Exception error) {
        // Falls back to a connection hint when the error or its message is null.
        return error == null || error.getMessage() == null ? "Periksa koneksi lalu muat ulang." : error.getMessage();
    }

    private void debts(boolean force) {
        int value = ++generation;
        content.removeAllViews();
        LinearLayout header = reportHeader(true);
        LinearLayout summary = Ui.column(this);
        header.addView(summary);
        ReceiptAdapter rows = receiptList(header, new View(this), false);
        status.setText("Memuat utang seluruh nota…");
        java.util.function.Consumer<Repository.Report> show = report -> {
            summary.removeAllViews();
            Ui.hero(summary, "Sisa pembayaran semua tanggal", Domain.money(report.totals.outstanding),
                    report.totals.unpaidCount + " nota belum lunas");
            // The extra true argument is passed only for the debt list.
            rows.setReportRows(report.receipts, report.settlement, true);
        };
        repo.debts(business.id, force, text -> runOnUiThread(() -> { if (current(value)) status.setText(text); }),
                preview -> runOnUiThread(() -> { if (current(value) && preview != null) show.accept(preview); }))
                .addOnCompleteListener(task -> {
                    if (!current(value)) return;
                    if (!task.isSuccessful()) {
                        status.setText("Ringkasan utang belum dapat dimuat. " + message(task.getException()));
                        return;
                    }
                    show.accept(task.getResult());
                    // The time comes from the repository's debt cache, not from the report result.
                    status.setText("Diperbarui " + Domain.clock(repo.debtsLoadedAt(business.id)));
                });
    }

    private LinearLayout scrollPanel() {
        android.widget.ScrollView scrolling = new android.widget.ScrollView(this);
        LinearLayout panel = Ui.column(this);
        panel.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 16));
        scrolling.addView(panel);
        content.addView(scrolling, new LinearLayout.LayoutParams(-1, -1));
        // Cleared so saveScroll does not store a position for a list that is no longer shown.
        list = null;
        return panel;
    }

    private void devices(boolean force) {
        int value = ++generation;
        content.removeAllViews();
        LinearLayout panel = scrollPanel();
        panel.addView(Ui.action(this, "Muat ulang", false, () -> devices(true)), new LinearLayout.LayoutParams(-1, -2));
        status = Ui.text(panel, "Memuat komputer…", 13, Ui.MUTED, false);
        Ui.gap(panel, 8);
        String bid = business.id;
        repo.devices(bid, force).addOnCompleteListener(task -> {
            if (!current(value)) return;
            if (!task.isSuccessful()) {
                status.setText("Daftar komputer belum dapat dimuat. " + message(task.getException()));
                return;
            }
            Repository.Devices devices = task.getResult();
            status.setText("Kuota " + devices.business.max + " komputer • langganan " + devices.business.badge()
                    + " sampai " + Domain.date(devices.business.end));
            for (SyncDocument slot : devices.slots) {
                LinearLayout card = Ui.section(panel, "Komputer " + slot.getId() + " · " + slot.getString("label"));
                // A missing or null active flag counts as inactive.
                boolean on = Boolean.TRUE.equals(slot.getBoolean("active"));
                Ui.text(card, on ? "Aktif" : "Nonaktif", 13, on ? Ui.GREEN : Ui.MUTED, true);
                // Inactive slots get no funding panel or revoke button.
                if (!on) continue;
                String device = slot.getString("deviceUid"), pairing = slot.getString("pairingId");
                OwnerFunding.show(this, card, card, bid, slot.getId(), device, slot.getString("label"), uid);
                Ui.gap(card, 8);
                card.addView(Ui.action(this, "Nonaktifkan komputer", false, () ->
                        repo.revoke(bid, slot.getId(), device, pairing).addOnCompleteListener(done -> {
                            if (!current(value)) return;
                            // Success reloads with force; failure keeps the list and shows the
                            // error.
                            if (done.isSuccessful()) devices(true);
                            else status.setText("Komputer belum dinonaktifkan. " + message(done.getException()));
                        })), new LinearLayout.LayoutParams(-1, -2));
            }
            activation(panel, value);
        });
    }

    /**
     * The computer shows its activation QR; its text ({"v":1,"project":…,"code":…}) is entered
     * here together with the slot to fill.
     */
    private void activation(LinearLayout panel, int value) {
        LinearLayout card = Ui.section(panel, "Aktifkan komputer baru");
        EditText code = field(card, "Isi kode QR aktivasi", InputType.TYPE_CLASS_TEXT);
        EditText slot = field(card, "Nomor slot", InputType.TYPE_CLASS_NUMBER);
        TextView result = Ui.text(card, "", 13, Ui.MUTED, false);
        card.addView(Ui.action(this, "Aktifkan", true, () -> {
            String pairing;
            int number;
            try {
                // A string that is not a JSON object throws here and falls into the catch below.
                JSONObject qr = new JSONObject(code.getText().toString().trim());
                pairing = Domain.pairingId(qr.optInt("v"), qr.optString("project"), qr.optString("code"));
                number = Integer.parseInt(slot.getText().toString().trim());
            } catch (Exception e) {
                // NumberFormatException is itself an IllegalArgumentException, so it is excluded
                // by name; other IllegalArgumentExceptions show their own message, and everything
                // else gets the generic hint.
                result.setText(e instanceof IllegalArgumentException && !(e instanceof NumberFormatException)
                        ? e.getMessage() : "Isi kode QR dan nomor slot dengan benar.");
                return;
            }
            result.setText("Mengaktifkan…");
            repo.activate(business.id, pairing, number).addOnCompleteListener(done -> {
                if (!current(value)) return;
                if (done.isSuccessful()) devices(true);
                else result.setText(message(done.getException()));
            });
        }), new LinearLayout.LayoutParams(-1, -2));
    }

    private void account() {
        // No request is made here, but the bump still drops any result from the tab shown before.
        generation++;
        content.removeAllViews();
        LinearLayout panel = scrollPanel();
        LinearLayout card = Ui.card(panel);
        Ui.detail(card, "Pemilik", business.ownerName);
        Ui.detail(card, "Usaha", business.name);
        Ui.detail(card, "Langganan", business.badge() + " sampai " + Domain.date(business.end));
        String bid = business.id;
        // Cash and audit screens receive the owner and business ids through the same extras a
        // notice uses.
        link(panel, "Saldo & mutasi", () -> startActivity(new Intent(this, CashActivity.class)
                .putExtra("pushOwnerUid", uid).putExtra("pushBusinessId", bid)));
        link(panel, "Angkut ke pabrik", () -> startActivity(new Intent(this, HaulsActivity.class)));
        link(panel, "Log audit", () -> startActivity(new Intent(this, AuditActivity.class)
                .putExtra("pushOwnerUid", uid).putExtra("pushBusinessId", bid)));
        link(panel, "Pesan", () -> startActivity(ChatActivity.intent(this, bid, uid, null)));
        link(panel, "Notifikasi & perlindungan", () -> startActivity(new Intent(this, NotificationSettingsActivity.class)));
        String update = AppUpdates.availableName(this);
        // An empty name means no update is known and shows the plain label.
        link(panel, update.isEmpty() ? "Pembaruan aplikasi" : "Pembaruan tersedia: v" + update,
                () -> startActivity(new Intent(this, UpdateActivity.class)));
        Ui.text(panel, PushRegistration.status(this), 13, Ui.MUTED, false);
        Ui.gap(panel, 12);
        link(panel, "Keluar", this::signOut);
    }

    private void link(LinearLayout panel, String text, Runnable click) {
        Button button = Ui.action(this, text, false, click);
        // Full width with an 8 dp bottom margin, so the account links stack evenly.
        button.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = Ui.dp(this, 8);
        panel.addView(button, params);
    }
}
