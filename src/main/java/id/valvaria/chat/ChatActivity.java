/*
 * Shows, for one business and the signed-in account passed in the intent, either a list of
 * conversations (when no peer is set) or the message thread with one peer, and sends text messages
 * in that thread. screen() rebuilds the whole view for the current mode and bumps viewVersion;
 * then loadContacts() and load() post requests whose callbacks are dropped unless
 * current(generation) still holds and their own request counter is still the latest. load() routes
 * the reply to showConversations() or showThread(). send() posts the composer text under a request
 * ID kept in SharedPreferences and then reloads. While the activity is started, a local broadcast
 * for the same business triggers a reload. Drafts and pending request IDs are stored per account,
 * business and peer.
 */
package id.valvaria.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mode is decided by peer alone: an empty peer means the conversation list, anything else means a
 * thread. Switching between them always goes through screen().
 */
public final class ChatActivity extends Activity {
  /**
   * Action of the broadcast that triggers a reload; the receiver is registered as not exported, so
   * it only gets broadcasts sent from within this app.
   */
  static final String CHANGE = "id.valvaria.chat.NEW_MESSAGE";

  private static final int CHAT_BG = 0xfff4f6f3;
  private static final int GREEN = 0xff176843;
  private static final int SOFT = 0xffedf3ed;
  private static final int SENT = 0xffdcefe0;
  private static final int INK = 0xff183027;
  private static final int MUTED = 0xff56685e;
  /**
   * All dates, day separators and the "today" check are computed in this zone, whatever zone the
   * device uses.
   */
  private static final ZoneId WIB = ZoneId.of("Asia/Jakarta");
  private static final Locale INDONESIAN = Locale.forLanguageTag("id-ID");
  /**
   * Both formatters use the Indonesian locale, so month names come out in Indonesian.
   */
  private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM yyyy", INDONESIAN);
  private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm", INDONESIAN);

  private String uid;
  private String bid;
  private String peer = "";
  private String peerName = "";
  private String businessName = "";
  /**
   * Set in onStart and cleared in onStop; current() rejects every callback while it is false.
   */
  private boolean visible;
  private boolean registered;
  /**
   * True from the moment send() posts until its reply arrives; it keeps the send button disabled
   * and the "Mengirim…" status in place.
   */
  private boolean submitting;
  /**
   * Set after a successful send so that the next showThread() scrolls to the bottom even if the
   * user had scrolled up.
   */
  private boolean scrollToLatest;
  /**
   * Request counters: a list or contacts reply is used only if no newer request of the same kind
   * was issued after it.
   */
  private int listVersion;
  private int contactsVersion;
  /**
   * Generation of the screen built by screen(); onStop also bumps it so that replies arriving
   * while stopped are discarded.
   */
  private int viewVersion;
  /**
   * True only once the loaded contacts contain the current peer; send() refuses to post without
   * it.
   */
  private boolean hasRecipient;
  /**
   * Value sent as "before" for the next older page: the smallest loaded seq in a thread, or the
   * seq of the last message in the most recent page in the list.
   */
  private long cursor;
  private LinearLayout page;
  private LinearLayout rows;
  private TextView status;
  private TextView title;
  private TextView businessHeading;
  private Button recipient;
  private EditText composer;
  private Button send;
  private Button older;
  private ScrollView history;
  private SharedPreferences drafts;
  /**
   * Keyed by seq, so iteration is in ascending seq order and a message that arrives in two pages
   * is stored once.
   */
  private final NavigableMap<Long, JSONObject> threadMessages = new TreeMap<>();
  /**
   * Newest message per counterparty uid; in list mode it is cleared on every non-older load.
   */
  private final Map<String, JSONObject> conversationPreviews = new HashMap<>();
  /**
   * Becomes null if a contacts reply has no "contacts" array, so each reader checks for null.
   */
  private JSONArray contacts = new JSONArray();

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // Reloads the first page of whichever mode is showing, and only if the broadcast names this
      // business and the signed-in account has not changed.
      if (bid.equals(intent.getStringExtra("bid")) && uid.equals(ChatApi.uid())) load(false);
    }
  };

  /**
   * Sets no "peerName" extra, so a thread opened this way titles itself "Percakapan" until the
   * contacts reply supplies the label.
   */
  public static Intent intent(Context context, String businessId, String uid, String peer) {
    return new Intent(context, ChatActivity.class)
        .putExtra("businessId", businessId)
        .putExtra("uid", uid)
        .putExtra("peer", peer);
  }

  /**
   * Reads the account, business and peer from the intent. Returns false unless the
   * account is the signed-in one and a business is given.
   */
  private boolean identify(Intent value) {
    uid = value.getStringExtra("uid");
    bid = value.getStringExtra("businessId");
    // A missing peer becomes the empty string, which selects the conversation list.
    peer = value.getStringExtra("peer") == null ? "" : value.getStringExtra("peer");
    peerName = value.getStringExtra("peerName") == null ? "" : value.getStringExtra("peerName");
    return uid != null && uid.equals(ChatApi.uid()) && bid != null && !bid.isEmpty();
  }

  /**
   * No views are built here; onStart() calls screen(), so a restart after onStop rebuilds the
   * screen from scratch.
   */
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    if (!identify(getIntent())) {
      finish();
      return;
    }
    // The saved peer overrides the intent's one, so a thread opened from the list with openPeer()
    // survives recreation.
    if (saved != null) {
      peer = saved.getString("peer", peer);
      peerName = saved.getString("peerName", peerName);
    }
    // Must be set before onStart(), because screen() in thread mode reads drafts while it builds
    // the composer.
    drafts = getSharedPreferences("chatDrafts", MODE_PRIVATE);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("peer", peer);
    outState.putString("peerName", peerName);
  }

  /**
   * identify() resets peer and peerName from the new intent. The screen is rebuilt now only while
   * visible, because otherwise onStart() rebuilds it later.
   */
  @Override protected void onNewIntent(Intent value) {
    super.onNewIntent(value);
    setIntent(value);
    if (!identify(value)) {
      finish();
      return;
    }
    if (visible) screen();
  }

  @Override protected void onStart() {
    super.onStart();
    // After finish() has been requested, uid may still be null from a failed identify(), so this
    // returns before uid is dereferenced.
    if (isFinishing()) return;
    // The signed-in account may have changed while the activity was stopped; in that case the
    // screen is closed instead of showing the old account's chats.
    if (!uid.equals(ChatApi.uid())) {
      finish();
      return;
    }
    visible = true;
    IntentFilter filter = new IntentFilter(CHANGE);
    ContextCompat.registerReceiver(this, receiver, filter,
        ContextCompat.RECEIVER_NOT_EXPORTED);
    registered = true;
    screen();
  }

  @Override protected void onStop() {
    visible = false;
    // Invalidates every pending list, contacts and send callback that belongs to the screen being
    // hidden.
    viewVersion++;
    if (registered) {
      unregisterReceiver(receiver);
      registered = false;
    }
    super.onStop();
  }

  /**
   * Converts dp to pixels, rounded to the nearest pixel: at density 2.625, dp(48) = round(126.0) =
   * 126.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private LinearLayout column() {
    LinearLayout result = new LinearLayout(this);
    result.setOrientation(LinearLayout.VERTICAL);
    return result;
  }

  /**
   * Marks work owned by this exact route generation. The account check catches a
   * stale callback if the signed-in account changed in the meantime.
   */
  private boolean current(int generation) {
    return visible && generation == viewVersion && uid.equals(ChatApi.uid());
  }

  /**
   * Keeps recovery scoped to the signed-in account, business, and exact recipient.
   */
  private String draftKey() {
    // Example: uid "u1", business "b1" and peer "p2" give "u1/b1/p2", to which "/text",
    // "/submitted" and "/id" are appended.
    return uid + "/" + bid + "/" + peer;
  }

  /**
   * Resets all per-screen state before building the views. Bumping listVersion drops any list
   * reply still in flight. composer and recipient are nulled because chatScreen() only recreates
   * the one that the current mode uses.
   */
  private void screen() {
    int generation = ++viewVersion;
    listVersion++;
    hasRecipient = false;
    submitting = false;
    composer = null;
    recipient = null;
    cursor = 0;
    scrollToLatest = false;
    threadMessages.clear();
    conversationPreviews.clear();
    LinearLayout content = column();
    content.setBackgroundColor(0xfff4f7f3);
    content.setOnApplyWindowInsetsListener((target, insets) -> {
      // Side padding that centres the content within about 760dp: a screen 1000dp wide gives (1000
      // - 760) / 2 = 120dp per side, and anything narrower than 760dp gives 0.
      int centered = dp(Math.max(0, (getResources().getConfiguration().screenWidthDp - 760) / 2));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On API 30 and above the keyboard inset is included, so the composer tray sits above the
        // keyboard.
        Insets safe = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        target.setPadding(safe.left + centered, safe.top, safe.right + centered, safe.bottom);
      } else {
        target.setPadding(insets.getSystemWindowInsetLeft() + centered,
            insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight() + centered,
            insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Without this the decor view would consume the insets, and the listener above would not see
      // the system bars and keyboard.
      getWindow().setDecorFitsSystemWindows(false);
    }
    // Views must exist before the two loads below, because their callbacks write to
    // businessHeading, older, rows and status.
    businessHeading = chatScreen(content);
    setContentView(content);
    // Asks for a fresh inset pass so the listener runs for the newly set content view.
    content.requestApplyInsets();
    loadContacts(generation);
    load(false);
  }

  private void loadContacts(int generation) {
    int request = ++contactsVersion;
    ChatApi.post("/v1/chat/contacts", uid, ChatApi.data("businessId", bid))
        .addOnCompleteListener(task -> {
          // Drops the reply if the screen was rebuilt or hidden, or if a later contacts request
          // replaced this one.
          if (!current(generation) || request != contactsVersion) return;
          if (!task.isSuccessful()) {
            failed(task.getException());
            return;
          }
          contacts = task.getResult().optJSONArray("contacts");
          // Falls back to the business ID when the reply carries no name.
          businessName = task.getResult().optString("businessName", bid);
          businessHeading.setText(businessName);
          businessHeading.setVisibility(View.VISIBLE);
          // recipient exists only in list mode; "Pesan baru" stays disabled while there are no
          // contacts.
          if (recipient != null) {
            boolean usable = contacts != null && contacts.length() > 0;
            recipient.setEnabled(usable);
            recipient.setAlpha(usable ? 1f : 0.5f);
          }
          // In a thread, sending is allowed only if the peer is among the contacts, and the
          // contact's label, or its uid when it has none, then replaces the title. composer is
          // non-null here because chatScreen() builds it whenever peer is set.
          if (!peer.isEmpty()) {
            hasRecipient = false;
            for (int index = 0; contacts != null && index < contacts.length(); index++) {
              JSONObject contact = contacts.optJSONObject(index);
              if (contact != null && peer.equals(contact.optString("uid"))) {
                hasRecipient = true;
                peerName = contact.optString("label", peer);
                title.setText(peerName);
                break;
              }
            }
            setSendEnabled(hasRecipient && !submitting);
            composer.setHint(hasRecipient ? "Tulis pesan" : "Penerima tidak aktif");
          }
        });
  }

  private EditText messageComposer(int lines, int maximumLines) {
    // The key is captured now, so later edits keep saving to the peer that this composer was built
    // for.
    String key = draftKey();
    composer = new EditText(this);
    composer.setHint("Tulis pesan");
    composer.setGravity(Gravity.TOP);
    composer.setSingleLine(false);
    composer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    composer.setMinLines(lines);
    composer.setMaxLines(maximumLines);
    composer.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1000)});
    // The draft is restored before the watcher is added, so restoring it does not write it back.
    composer.setText(drafts.getString(key + "/text", ""));
    composer.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count,
          int after) {
      }

      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        // Saves on every change; clearing the field after a send therefore stores an empty draft
        // under this key.
        drafts.edit().putString(key + "/text", value.toString()).apply();
      }

      @Override public void afterTextChanged(Editable value) {
      }
    });
    return composer;
  }

  private GradientDrawable rounded(int color, int radius) {
    GradientDrawable result = new GradientDrawable();
    result.setColor(color);
    result.setCornerRadius(dp(radius));
    return result;
  }

  /**
   * Gives tappable chat rows and actions a visible pressed state, masked to their
   * rounded shape.
   */
  private RippleDrawable chatRipple(int color, int radius) {
    // The white rounded layer works as the mask, so the pressed ripple stays inside the rounded
    // corners.
    return new RippleDrawable(ColorStateList.valueOf(0x24176843),
        rounded(color, radius), rounded(Color.WHITE, radius));
  }

  private TextView chatText(LinearLayout parent, String value, int size, int color, boolean bold) {
    TextView result = new TextView(this);
    result.setText(value);
    result.setTextSize(size);
    result.setTextColor(color);
    result.setIncludeFontPadding(false);
    if (bold) result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    parent.addView(result, new LinearLayout.LayoutParams(-1, -2));
    return result;
  }

  /**
   * Minimum height and width of 48dp give every action a full-size touch target, even for
   * single-glyph labels.
   */
  private Button chatAction(String text, boolean primary, View.OnClickListener click) {
    Button result = new Button(this);
    result.setText(text);
    result.setAllCaps(false);
    result.setTextSize(14);
    result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    result.setTextColor(primary ? Color.WHITE : GREEN);
    result.setBackground(chatRipple(primary ? GREEN : SOFT, 12));
    result.setMinHeight(dp(48));
    result.setMinimumWidth(dp(48));
    result.setPadding(dp(12), dp(8), dp(12), dp(8));
    result.setOnClickListener(click);
    return result;
  }

  /**
   * Returns the business-name heading so that loadContacts() can fill it in later. When the screen
   * is rebuilt with openPeer(), the name already loaded is shown at once.
   */
  private TextView chatScreen(LinearLayout content) {
    boolean conversations = peer.isEmpty();
    content.setBackgroundColor(CHAT_BG);
    // The container takes focus itself, so focus does not land on the composer when the screen
    // opens.
    content.setFocusableInTouchMode(true);
    content.requestFocus();

    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setBackgroundColor(Color.WHITE);
    header.setPadding(dp(8), dp(8), dp(8), dp(8));
    content.addView(header, new LinearLayout.LayoutParams(-1, -2));

    Button back = chatAction("‹", false, item -> back());
    back.setTextSize(24);
    back.setContentDescription(conversations ? "Kembali" : "Kembali ke percakapan");
    back.setBackground(chatRipple(Color.TRANSPARENT, 12));
    header.addView(back, new LinearLayout.LayoutParams(dp(48), -2));

    LinearLayout titles = column();
    titles.setPadding(dp(8), 0, dp(8), 0);
    header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
    title = chatText(titles, conversations ? "Pesan" : peerName.isEmpty() ? "Percakapan" : peerName,
        20, INK, true);
    TextView heading = chatText(titles, businessName, 12, MUTED, false);
    heading.setVisibility(businessName.isEmpty() ? View.GONE : View.VISIBLE);

    Button more = chatAction("⋮", false, this::chatMenu);
    more.setTextSize(22);
    more.setContentDescription("Opsi pesan");
    more.setBackground(chatRipple(Color.TRANSPARENT, 12));
    header.addView(more, new LinearLayout.LayoutParams(dp(48), -2));

    status = chatText(content, "Memuat pesan…", 13, MUTED, false);
    status.setPadding(dp(16), dp(8), dp(16), dp(8));
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

    if (conversations) {
      recipient = chatAction("Pesan baru", true, item -> choose());
      // Stays disabled until the contacts reply shows at least one contact.
      recipient.setEnabled(false);
      recipient.setAlpha(0.5f);
      LinearLayout.LayoutParams addParams =
          new LinearLayout.LayoutParams(-2, -2);
      addParams.setMarginStart(dp(16));
      addParams.topMargin = dp(8);
      content.addView(recipient, addParams);
    }

    history = new ScrollView(this);
    history.setClipToPadding(false);
    // Zero height with weight 1 lets the history take all space left between the header and the
    // composer.
    content.addView(history, new LinearLayout.LayoutParams(-1, 0, 1));
    page = column();
    page.setPadding(dp(16), dp(8), dp(16), dp(12));
    history.addView(page, new FrameLayout.LayoutParams(-1, -2));

    rows = column();
    older = chatAction(conversations ? "Lihat percakapan lainnya" : "Muat pesan sebelumnya",
        false, item -> load(true));
    older.setVisibility(View.GONE);
    // "Load older" goes above the messages in a thread, where earlier messages belong, and below
    // the rows in the list, where further conversations follow.
    if (!conversations) page.addView(older, new LinearLayout.LayoutParams(-1, -2));
    page.addView(rows, new LinearLayout.LayoutParams(-1, -2));
    if (conversations) {
      page.addView(older, new LinearLayout.LayoutParams(-1, -2));
      return heading;
    }
    chatComposer(content);
    return heading;
  }

  private void chatMenu(View anchor) {
    PopupMenu menu = new PopupMenu(this, anchor);
    menu.getMenu().add(0, 1, 0, "Muat ulang");
    menu.getMenu().add(0, 2, 1, "Buka WhatsApp untuk kirim gambar");
    menu.setOnMenuItemClickListener(item -> {
      if (item.getItemId() == 1) {
        setStatus("Memuat pesan…");
        // Reloads against the current generation without rebuilding the views, so loaded rows stay
        // visible until the replies arrive.
        loadContacts(viewVersion);
        load(false);
      } else whatsApp();
      return true;
    });
    menu.show();
  }

  private void chatComposer(LinearLayout content) {
    LinearLayout composerTray = new LinearLayout(this);
    composerTray.setGravity(Gravity.BOTTOM);
    composerTray.setBackgroundColor(Color.WHITE);
    composerTray.setPadding(dp(12), dp(8), dp(12), dp(8));
    content.addView(composerTray, new LinearLayout.LayoutParams(-1, -2));

    int screenHeight = getResources().getConfiguration().screenHeightDp;
    // Allows up to 4 lines on screens at least 480dp tall with a font scale of at most 1.4;
    // otherwise 2. A screen 400dp tall gets 2.
    EditText editor = messageComposer(1, screenHeight >= 480
        && !(getResources().getConfiguration().fontScale > 1.4f) ? 4 : 2);
    editor.setTextSize(16);
    editor.setTextColor(INK);
    editor.setHintTextColor(MUTED);
    editor.setMinHeight(dp(48));
    editor.setGravity(Gravity.CENTER_VERTICAL);
    editor.setBackground(rounded(CHAT_BG, 16));
    editor.setPadding(dp(12), dp(10), dp(12), dp(10));
    LinearLayout.LayoutParams editorParams =
        new LinearLayout.LayoutParams(0, -2, 1);
    editorParams.setMarginEnd(dp(8));
    composerTray.addView(editor, editorParams);

    send = chatAction("Kirim", true, item -> send());
    send.setContentDescription("Kirim pesan");
    // Kept off until the contacts reply confirms the recipient.
    setSendEnabled(false);
    composerTray.addView(send, new LinearLayout.LayoutParams(-2, -2));
  }

  private void setSendEnabled(boolean enabled) {
    send.setEnabled(enabled);
    send.setAlpha(enabled ? 1f : 0.5f);
  }

  private void setStatus(String value) {
    status.setText(value);
    // An empty status hides the line completely instead of leaving a blank gap.
    status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private void choose() {
    // Works on the contacts loaded so far. Entries without a uid are skipped, and a missing label
    // falls back to the uid. uids and labels are filled together, so a dialog index picks matching
    // entries.
    JSONArray source = contacts;
    if (source == null || source.length() == 0) return;
    List<String> uids = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    for (int index = 0; index < source.length(); index++) {
      JSONObject value = source.optJSONObject(index);
      String candidate = value == null ? "" : value.optString("uid");
      if (!candidate.isEmpty()) {
        uids.add(candidate);
        labels.add(value.optString("label", candidate));
      }
    }
    if (uids.isEmpty()) return;
    String[] items = labels.toArray(new String[0]);
    new AlertDialog.Builder(this)
        .setTitle("Kirim pesan kepada")
        .setItems(items, (dialog, index) -> openPeer(uids.get(index), items[index]))
        .show();
  }

  /**
   * Switches mode by rebuilding the screen; empty values return to the conversation list.
   */
  private void openPeer(String nextPeer, String nextName) {
    peer = nextPeer;
    peerName = nextName;
    screen();
  }

  private void load(boolean older) {
    // Reuses the current generation but issues a new request number, so any earlier list reply
    // still in flight is ignored.
    int generation = viewVersion;
    int request = ++listVersion;
    boolean conversations = peer.isEmpty();
    // Either the conversation previews or one peer's messages are requested, never both.
    JSONObject payload = ChatApi.data("businessId", bid, "peerUid",
        conversations ? null : peer, "before", older ? cursor : null,
        "threads", conversations ? Boolean.TRUE : null);
    // The "load older" button is re-enabled only by the reply to the latest request, so it cannot
    // fire a second page request while one is pending.
    this.older.setEnabled(false);
    ChatApi.post("/v1/chat/list", uid, payload).addOnCompleteListener(task -> {
      if (!current(generation) || request != listVersion) return;
      this.older.setEnabled(true);
      if (!task.isSuccessful()) {
        failed(task.getException());
        return;
      }
      JSONObject body = task.getResult();
      JSONArray messages = body.optJSONArray("messages");
      boolean more = body.optBoolean("more");
      // The "grouped" flag only changes how incoming previews are prefixed in conversationRow().
      if (conversations) showConversations(messages, more, older, body.optBoolean("grouped"));
      else showThread(messages, more, older, generation, request);
    });
  }

  private void showConversations(JSONArray messages, boolean more, boolean older,
      boolean compatibility) {
    // Older pages add to the existing previews; a fresh load starts over.
    if (!older) conversationPreviews.clear();
    // Keep the newest message per counterparty as that conversation's preview.
    for (int index = 0; messages != null && index < messages.length(); index++) {
      JSONObject message = messages.optJSONObject(index);
      if (message == null) continue;
      // cursor ends as the seq of the last non-null message in the page, and that value is sent as
      // "before" for the next page. Example: a page holding A(seq 9, p1), B(seq 7, p1) and C(seq
      // 5, p2) gives previews p1→A and p2→C, with cursor 5.
      cursor = message.optLong("seq");
      String counterparty = otherParticipant(message);
      JSONObject currentPreview = conversationPreviews.get(counterparty);
      // Messages without a counterparty are skipped, and a preview is replaced only by a strictly
      // larger seq, so on an equal seq the first one seen stays.
      if (!counterparty.isEmpty() && (currentPreview == null
          || cursor > currentPreview.optLong("seq"))) {
        conversationPreviews.put(counterparty, message);
      }
    }
    // Newest conversation first.
    List<JSONObject> displayed = new ArrayList<>(conversationPreviews.values());
    displayed.sort(Comparator
        .comparingLong((JSONObject value) -> value.optLong("seq")).reversed());
    rows.removeAllViews();
    for (JSONObject message : displayed) conversationRow(message, compatibility);
    setStatus(displayed.isEmpty() ? "Belum ada percakapan. Pilih Pesan baru untuk mulai." :
        "");
    // Also hidden when cursor is 0, since there would be no position to page from.
    this.older.setVisibility(more && cursor > 0 ? View.VISIBLE : View.GONE);
  }

  /**
   * Picks the recipient when this account sent the message and the sender otherwise; it returns ""
   * if that field is missing.
   */
  private String otherParticipant(JSONObject message) {
    return message.optString(uid.equals(message.optString("senderUid")) ?
        "recipientUid" : "senderUid");
  }

  private void conversationRow(JSONObject message, boolean compatibility) {
    boolean mine = uid.equals(message.optString("senderUid"));
    String peerUid = otherParticipant(message);
    String peerLabel = message.optString(mine ? "recipientLabel" : "senderLabel", "Kontak");
    String displayName = peerLabel.trim().isEmpty() ? "Kontak" : peerLabel;
    // Own messages get "Anda: ", and incoming ones get "Pesan masuk: " unless the reply was
    // grouped. Runs of line breaks and tabs become one space: "hai\n\napa kabar" shows as "hai apa
    // kabar".
    String preview = (mine ? "Anda: " : compatibility ? "" : "Pesan masuk: ") +
        message.optString("text").replaceAll("[\\r\\n\\t]+", " ");
    Instant instant = Instant.ofEpochMilli(message.optLong("createdAt"));
    ZonedDateTime zoned = instant.atZone(WIB);
    LocalDate today = LocalDate.now(WIB);
    // Messages from today in Jakarta time show only the clock, such as "14:05"; older ones show
    // the date, such as "3 Mei 2024".
    String displayTime = zoned.format(
        zoned.toLocalDate().equals(today) ? CLOCK : DAY);

    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(12), dp(12), dp(12), dp(12));
    row.setBackground(chatRipple(Color.WHITE, 14));
    row.setMinimumHeight(dp(72));
    row.setFocusable(true);
    row.setContentDescription("Buka percakapan dengan " + displayName + ", " +
        displayTime + ", " + preview);
    // Opens the thread with the display name as its title; the contacts reply replaces it with the
    // contact label if one is found.
    row.setOnClickListener(item -> openPeer(peerUid, displayName));
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
    rowParams.bottomMargin = dp(8);
    rows.addView(row, rowParams);

    // Decorative first-letter marker for the counterparty.
    TextView marker = new TextView(this);
    // Takes the first code point, not the first char, so a character made of a surrogate pair is
    // not split. displayName is never empty because of the "Kontak" fallback.
    marker.setText(displayName.substring(0, displayName.offsetByCodePoints(0, 1))
        .toUpperCase(INDONESIAN));
    marker.setTextColor(GREEN);
    marker.setTextSize(17);
    marker.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    marker.setGravity(Gravity.CENTER);
    marker.setBackground(rounded(SENT, 24));
    marker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams badgeParams =
        new LinearLayout.LayoutParams(dp(44), dp(44));
    badgeParams.setMarginEnd(dp(12));
    row.addView(marker, badgeParams);

    LinearLayout identity = column();
    // The row's content description already reads the name, time and preview, so the child texts
    // are hidden from accessibility to avoid reading them twice.
    identity.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    row.addView(identity, new LinearLayout.LayoutParams(0, -2, 1));
    chatText(identity, displayName, 16, INK, true);
    TextView body = chatText(identity, preview, 14, MUTED, false);
    body.setMaxLines(2);
    body.setEllipsize(TextUtils.TruncateAt.END);
    chatText(identity, displayTime, 12, MUTED, false).setPadding(0, dp(4), 0, 0);
  }

  private void showThread(JSONArray messages, boolean more, boolean older, int generation,
      int request) {
    ScrollView scroller = history;
    LinearLayout body = page;
    // Measures the layout before it is rebuilt; the pre-draw step below compares these values with
    // the new height.
    int previousHeight = body.getHeight();
    int previousY = scroller.getScrollY();
    // Counts as near the bottom within 56dp: with page height 2000, viewport 800 and scroll 1150,
    // the gap is 2000 - 800 - 1150 = 50, which at density 1 is within dp(56), so the view follows
    // new messages.
    boolean nearLatest = scrollToLatest || threadMessages.isEmpty() ||
        previousHeight - scroller.getHeight() - previousY <= dp(56);
    NavigableMap<Long, JSONObject> received = new TreeMap<>();
    for (int index = 0; messages != null && index < messages.length(); index++) {
      JSONObject item = messages.optJSONObject(index);
      // Messages with a missing or non-positive seq are dropped.
      if (item != null && item.optLong("seq") > 0) received.put(item.optLong("seq"), item);
    }
    // Older pages and pages that start past the newest loaded message extend the
    // loaded window; any other page replaces it.
    boolean replace = threadMessages.isEmpty() || !older && (received.isEmpty() ||
        received.firstKey() > threadMessages.lastKey());
    if (replace) threadMessages.clear();
    threadMessages.putAll(received);
    cursor = threadMessages.isEmpty() ? 0 : threadMessages.firstKey();
    // A refresh that is merged leaves the button's state as it was.
    if (replace || older) this.older.setVisibility(more && cursor > 0 ? View.VISIBLE : View.GONE);
    // While a send is pending, the "Mengirim…" status is kept.
    if (!submitting) setStatus(threadMessages.isEmpty() ? "Belum ada pesan." : "");
    rows.removeAllViews();
    LocalDate previousDate = null;
    for (JSONObject item : threadMessages.values()) {
      ZonedDateTime sent = Instant.ofEpochMilli(item.optLong("createdAt")).atZone(WIB);
      LocalDate messageDate = sent.toLocalDate();
      // Messages come in ascending seq order, so a date header is added whenever the Jakarta date
      // changes from the previous message.
      if (!messageDate.equals(previousDate)) {
        TextView day = chatText(rows, messageDate.format(DAY), 12, MUTED, true);
        day.setGravity(Gravity.CENTER);
        day.setPadding(0, dp(12), 0, dp(3));
        previousDate = messageDate;
      }
      messageBubble(item, sent);
    }
    // The captured values are copied into locals for use inside the listener below.
    scrollToLatest = false;
    View content = body;
    int oldHeight = previousHeight;
    int oldOffset = previousY;
    boolean followLatest = nearLatest;
    boolean reset = replace;
    // Runs once, after layout, so the new content height is known. An older page keeps the same
    // message in view: old height 2000, offset 0 and new height 3200 give a target of 1200. A
    // replaced window or a user near the bottom jumps to the end; otherwise the offset stays as it
    // was.
    scroller.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override public boolean onPreDraw() {
        scroller.getViewTreeObserver().removeOnPreDrawListener(this);
        if (current(generation) && request == listVersion) {
          int target = oldOffset;
          if (older) target = oldOffset + content.getHeight() - oldHeight;
          else if (followLatest || reset) target = content.getHeight() - scroller.getHeight();
          scroller.scrollTo(0, Math.max(0, target));
        }
        return true;
      }
    });
  }

  /**
   * The radii pairs run top-left, top-right, bottom-right, bottom-left: own bubbles get a tight
   * top-right corner, others a tight top-left one. A 44dp margin on the opposite side keeps
   * bubbles from spanning the whole width.
   */
  private void messageBubble(JSONObject message, ZonedDateTime sentAt) {
    boolean mine = uid.equals(message.optString("senderUid"));
    LinearLayout bubble = column();
    bubble.setPadding(dp(12), dp(8), dp(12), dp(7));
    GradientDrawable bubbleBackground = rounded(mine ? SENT : Color.WHITE, 16);
    float mineCorner = dp(5);
    float roundedCorner = dp(16);
    bubbleBackground.setCornerRadii(mine
        ? new float[] {roundedCorner, roundedCorner, mineCorner, mineCorner,
            roundedCorner, roundedCorner, roundedCorner, roundedCorner}
        : new float[] {mineCorner, mineCorner, roundedCorner, roundedCorner,
            roundedCorner, roundedCorner, roundedCorner, roundedCorner});
    bubble.setBackground(bubbleBackground);
    LinearLayout.LayoutParams bubbleParams =
        new LinearLayout.LayoutParams(-2, -2);
    bubbleParams.gravity = mine ? Gravity.END : Gravity.START;
    bubbleParams.topMargin = dp(6);
    if (mine) bubbleParams.setMarginStart(dp(44));
    else bubbleParams.setMarginEnd(dp(44));
    rows.addView(bubble, bubbleParams);

    String text = message.optString("text");
    TextView body = chatText(bubble, text, 16, INK, false);
    body.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
    body.setTextIsSelectable(true);
    body.setContentDescription((mine ? "Dikirim: " : "Diterima: ") + text);

    TextView time = chatText(bubble, sentAt.format(CLOCK), 11, MUTED, false);
    time.setGravity(Gravity.END);
    time.setPadding(0, dp(4), 0, 0);
    time.setContentDescription("Jam " + sentAt.format(CLOCK) + " WIB");
  }

  private void send() {
    // The guard blocks a second tap while a send is in flight and any send to a peer that is not
    // among the loaded contacts.
    if (submitting || !hasRecipient) return;
    String text = composer.getText().toString().trim();
    if (text.isEmpty()) {
      composer.setError("Tulis pesan terlebih dahulu.");
      return;
    }
    int generation = viewVersion;
    String key = draftKey();
    // Keep one request ID for the submitted text until the server confirms it,
    // so resending the same text after a failure reuses that ID.
    String submittedText = key + "/submitted";
    String submittedRequestId = key + "/id";
    // Example: "halo" is sent under ID X and fails, so sending "halo" again reuses X; if it is
    // edited to "halo!", a new ID is made.
    String requestId = text.equals(drafts.getString(submittedText, "")) ? drafts.getString(
        submittedRequestId, "") : "";
    if (requestId.isEmpty()) requestId = UUID.randomUUID().toString();
    // commit() writes synchronously, so the ID and text are stored before the request goes out.
    drafts.edit().putString(submittedRequestId, requestId).putString(submittedText, text).commit();
    submitting = true;
    setSendEnabled(false);
    composer.setEnabled(false);
    setStatus("Mengirim…");
    ChatApi.post("/v1/chat/send", uid, ChatApi.data("businessId", bid, "recipientUid",
        peer, "text", text, "requestId", requestId)).addOnCompleteListener(task -> {
          // Success clears the pending ID even if the screen has since changed, because this part
          // runs before the current(generation) check.
          if (task.isSuccessful()) {
            SharedPreferences.Editor editor = drafts.edit().remove(key + "/submitted")
                .remove(key + "/id");
            // Keep the draft if it was edited after the text was sent.
            if (text.equals(drafts.getString(key + "/text", "").trim())) {
              editor.remove(key + "/text");
            }
            editor.apply();
          }
          // Views are updated only if the screen this send started on is still showing.
          if (!current(generation)) return;
          submitting = false;
          setSendEnabled(hasRecipient);
          composer.setEnabled(true);
          if (!task.isSuccessful()) {
            failed(task.getException());
            return;
          }
          composer.setText("");
          Toast.makeText(this, "Pesan terkirim", Toast.LENGTH_SHORT).show();
          // Makes the reload that follows scroll to the newest message.
          scrollToLatest = true;
          load(false);
        });
  }

  private void failed(Exception error) {
    String message = error == null ? null : error.getLocalizedMessage();
    // Uses the error's localized message, or a generic connection hint when there is none.
    setStatus(message == null || message.isEmpty() ? "Periksa koneksi lalu coba lagi." : message);
  }

  private void whatsApp() {
    // Opens the first of the two listed app packages that has a launch intent, and otherwise opens
    // the listed web address; if nothing can handle that either, a hint is shown in the status
    // line.
    for (String packageName : new String[] {"com.whatsapp", "com.whatsapp.w4b"}) {
      Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
      if (launch != null) {
        startActivity(launch);
        return;
      }
    }
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.whatsapp.com/")));
    } catch (ActivityNotFoundException ignored) {
      setStatus("Buka WhatsApp untuk mengirim gambar.");
    }
  }

  private void back() {
    // In a thread, back returns to the conversation list inside this same activity; only the list
    // closes the activity.
    if (peer.isEmpty()) finish();
    else openPeer("", "");
  }

  /**
   * Routes the system back action through back(), so leaving a thread does not close the activity.
   */
  @Override public void onBackPressed() {
    back();
  }
}
