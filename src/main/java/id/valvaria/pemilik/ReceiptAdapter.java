/*
 * Backs a RecyclerView whose position 0 is a fixed header view and whose last position is a fixed
 * footer, with receipt rows in between. A row's index in rows is therefore always its adapter
 * position minus one. Rows arrive two ways: setReportRows loads a full report list into reportRows
 * and shows the subset matching the current search, while addInboxRows appends receipts that have
 * no payment label. positions maps receipt id to row index and is rebuilt alongside rows, so
 * lookups and async callbacks can find a row. Inbox rows fetch their read state lazily through
 * reader the first time they are bound.
 */
package id.valvaria.pemilik;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/** Receipt rows shown between a fixed header and footer. */
final class ReceiptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * One displayed receipt. A non-null payment marks a report row. Inbox rows keep payment null and
   * use read instead: 0 not yet requested, 1 request in flight, 2 unread, 3 read, 4 state
   * unavailable.
   */
  private static final class Row {
    final Domain.Receipt receipt;
    final String payment;
    final String searchable;
    int read;
    /**
     * Outstanding amount from Domain.remaining; set only for report rows.
     */
    long remaining;
    Row(Domain.Receipt receipt, String payment) {
      this.receipt = receipt;
      this.payment = payment;
      // Normalized number, recipient and plate joined by newlines, so a query found inside any of
      // the three fields matches. Inbox rows get an empty string because they never go through the
      // report filter.
      searchable = payment == null ? "" : String.join("\n",
          Domain.normalizeReceiptSearch(receipt.no),
          Domain.normalizeReceiptSearch(receipt.recipient),
          Domain.normalizeReceiptSearch(receipt.plate));
    }
  }
  private final Context context;
  private final View header;
  private final View footer;
  private final Consumer<String> open;
  /**
   * May be null, in which case inbox rows never leave read state 0 and keep showing the checking
   * status.
   */
  private final Function<String, Task<Boolean>> reader;
  /**
   * Rows currently shown, in display order; reportRows holds the full unfiltered report list.
   */
  private final List<Row> rows = new ArrayList<>();
  private final Map<String, Integer> positions = new HashMap<>();
  private final List<Row> reportRows = new ArrayList<>();
  /**
   * Normalized filter, kept across setReportRows calls so a new report is shown through the same
   * search.
   */
  private String reportQuery = "";
  private boolean showRemaining;

  /**
   * Keeps outstanding-amount mode off, so report rows show the purchase total.
   */
  void setReportRows(List<Domain.Receipt> nextRows,
      Map<String, Domain.Payment> payments) {
    setReportRows(nextRows, payments, false);
  }

  /**
   * Replaces the report list and redisplays it through the current query, returning how many rows
   * are now shown. The payment label and outstanding amount are computed here once per receipt.
   */
  int setReportRows(List<Domain.Receipt> nextRows,
      Map<String, Domain.Payment> payments, boolean remaining) {
    reportRows.clear();
    showRemaining = remaining;
    for (Domain.Receipt receipt : nextRows) {
      Domain.Payment payment = payments.get(receipt.id);
      Row row = new Row(receipt,
          Domain.paymentLabel(receipt, payment));
      row.remaining = Domain.remaining(receipt, payment);
      reportRows.add(row);
    }
    return showMatchingRows();
  }

  /**
   * Normalizes the query the same way as Row.searchable. An unchanged query returns the current
   * count without rebuilding the list.
   */
  int filterReport(String query) {
    String next = Domain.normalizeReceiptSearch(query);
    if (reportQuery.equals(next)) return rows.size();
    reportQuery = next;
    return showMatchingRows();
  }

  /**
   * Removes every shown row, then inserts the matching ones in report order. Example: with 3 rows
   * shown and 2 matching, it notifies removal of positions 1 to 3, then insertion of 2 items at
   * position 1; the header at 0 is in neither range. An empty query matches every row because
   * contains("") is true.
   */
  private int showMatchingRows() {
    int previous = rows.size();
    rows.clear();
    positions.clear();
    if (previous > 0) notifyItemRangeRemoved(1, previous);
    for (Row row : reportRows) {
      if (!row.searchable.contains(reportQuery)) continue;
      positions.put(row.receipt.id, rows.size());
      rows.add(row);
    }
    if (!rows.isEmpty()) {
      notifyItemRangeInserted(1, rows.size());
    }
    return rows.size();
  }

  /**
   * Leaves reportQuery and showRemaining as they were, so the next setReportRows still applies the
   * old filter and mode.
   */
  void clearRows() {
    reportRows.clear();
    rows.clear();
    positions.clear();
    notifyDataSetChanged();
  }

  /**
   * Appends after the existing rows and skips ids already shown, including repeats within
   * nextRows, since positions is updated inside the loop. Example: with 5 rows shown and 3
   * incoming ids, one of them a repeat, start is 6 and 2 items are inserted. These rows are not
   * added to reportRows, so a later showMatchingRows drops them.
   */
  void addInboxRows(List<Domain.Receipt> nextRows) {
    int added = 0;
    int start = rows.size() + 1;
    for (Domain.Receipt receipt : nextRows) {
      if (positions.containsKey(receipt.id)) continue;
      positions.put(receipt.id, rows.size());
      rows.add(new Row(receipt, null));
      added++;
    }
    if (added > 0) notifyItemRangeInserted(start, added);
  }

  /**
   * Returns null for the header (0), the footer (rows.size() + 1) and any position outside the
   * list.
   */
  String receiptIdAt(int position) {
    if (position <= 0 || position > rows.size()) return null;
    return rows.get(position - 1).receipt.id;
  }

  /**
   * Adds 1 to skip the header; -1 when the id is not shown.
   */
  int positionOf(String receiptId) {
    Integer index = positions.get(receiptId);
    return index == null ? -1 : index + 1;
  }

  ReceiptAdapter(Context context, View header, View footer,
      Consumer<String> open, Function<String, Task<Boolean>> reader) {
    this.context = context;
    this.header = header;
    this.footer = footer;
    this.open = open;
    this.reader = reader;
  }

  /**
   * Two extra slots for header and footer, so an empty list still shows both.
   */
  @Override public int getItemCount() {
    return rows.size() + 2;
  }

  /**
   * 0 is the header, 1 a receipt, 2 the footer. With no rows, position 1 is the footer.
   */
  @Override public int getItemViewType(int position) {
    return position == 0 ? 0 : position == getItemCount() - 1 ? 2 : 1;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
      int type) {
    if (type == 1) return new Holder(context);
    // The header and footer are single views supplied by the caller, so each is wrapped in its own
    // holder. The layout params make them span the list width.
    View view = type == 0 ? header : footer;
    view.setLayoutParams(new RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // Empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
    return new RecyclerView.ViewHolder(view) {
    };
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder,
      int position) {
    // Header and footer holders need no binding.
    if (!(viewHolder instanceof Holder)) return;
    Holder holder = (Holder) viewHolder;
    Row inboxRow = rows.get(position - 1);
    Domain.Receipt receipt = inboxRow.receipt;
    // Report rows show their payment label; inbox rows show a text for their read state.
    String status = inboxRow.payment != null ? inboxRow.payment
        : inboxRow.read == 3 ? "Sudah dibaca"
        : inboxRow.read == 2 ? "Belum dibaca"
        : inboxRow.read == 4 ? "Status baca belum tersedia"
        : "Memeriksa status baca…";
    // Outstanding-amount mode applies only to report rows, and only after setReportRows was called
    // with remaining true.
    boolean remaining = showRemaining && inboxRow.payment != null;
    holder.plate.setText(receipt.plate);
    holder.recipient.setText(receipt.recipient);
    holder.amountLabel.setVisibility(remaining ? View.VISIBLE : View.GONE);
    holder.amount.setText(Domain.money(
        remaining ? inboxRow.remaining : receipt.total));
    holder.amount.setTextColor(remaining
        ? Ui.AMBER : Ui.GREEN);
    // secondAt is read as epoch milliseconds and formatted in Domain.WIB with the Domain.ID
    // locale, e.g. 3 Mar • 14:05.
    holder.time.setText(
        Instant.ofEpochMilli(receipt.secondAt).atZone(Domain.WIB)
            .format(DateTimeFormatter.ofPattern("d MMM • HH:mm", Domain.ID)));
    String reference = SlotScope.label(SlotScope.slot(receipt.no))
        + " • " + receipt.no;
    // In outstanding mode the total moves into the reference line. Otherwise a report row with
    // money still owed appends that amount.
    if (remaining) reference += " • Total pembelian "
        + Domain.money(receipt.total);
    else if (inboxRow.payment != null && inboxRow.remaining > 0) {
      reference += " • Sisa " + Domain.money(inboxRow.remaining);
    }
    holder.reference.setText(reference);
    // Bold for report rows and for unread inbox rows.
    holder.plate.setTypeface(Typeface.DEFAULT,
        inboxRow.payment != null || inboxRow.read == 2
            ? Typeface.BOLD : Typeface.NORMAL);
    // A "Lunas" payment label, other payment labels, unread inbox rows and every other case each
    // get their own color pair.
    int foreground = inboxRow.payment != null ? inboxRow.payment.equals("Lunas")
        ? Ui.GREEN : Ui.AMBER
        : inboxRow.read == 2 ? Ui.BLUE
        : Ui.MUTED;
    int background = inboxRow.payment != null ? inboxRow.payment.equals("Lunas")
        ? Ui.SOFT : Ui.AMBER_BG
        : inboxRow.read == 2 ? Ui.BLUE_BG : Ui.BG;
    Ui.badgeStyle(holder.status, status, foreground, background);
    // The row is read out as one label because Holder hides its text views from accessibility. The
    // label carries the same amounts and status as the visible texts.
    String accessibility = "Buka nota " + receipt.no + ", "
        + receipt.plate + ", " + receipt.recipient;
    if (remaining) accessibility += ", sisa pembayaran "
        + Domain.money(inboxRow.remaining)
        + ", total pembelian " + Domain.money(receipt.total);
    else {
      accessibility += ", " + Domain.money(receipt.total);
      if (inboxRow.payment != null && inboxRow.remaining > 0) {
        accessibility += ", sisa " + Domain.money(inboxRow.remaining);
      }
    }
    accessibility += ", " + status;
    Ui.click(holder.itemView, accessibility,
        () -> open.accept(receipt.id));
    // Requests the read state once per row. Setting read to 1 before the async call keeps rebinds
    // from sending another request.
    if (inboxRow.payment == null && inboxRow.read == 0 && reader != null) {
      inboxRow.read = 1;
      reader.apply(receipt.id).addOnCompleteListener(done -> {
        // A failed task maps to 4, a true result to 3, and anything else to 2.
        inboxRow.read = !done.isSuccessful() ? 4
            : Boolean.TRUE.equals(done.getResult()) ? 3 : 2;
        Integer index = positions.get(receipt.id);
        // The row may have been removed or replaced by a rebuild while the request ran. The item
        // is refreshed only if the same Row still sits at its mapped index; index + 1 converts
        // that to an adapter position.
        if (index != null && rows.get(index) == inboxRow) {
          notifyItemChanged(index + 1);
        }
      });
    }
  }

  /**
   * Builds the card in code as a padded column with side and bottom margins. It holds plate,
   * recipient, time, amount caption and amount, the reference line and a status badge, in that
   * order.
   */
  private static final class Holder extends RecyclerView.ViewHolder {
    final TextView plate;
    final TextView recipient;
    final TextView time;
    final TextView reference;
    final TextView status;
    final TextView amountLabel;
    final TextView amount;
    Holder(Context context) {
      super(Ui.column(context));
      LinearLayout layout = (LinearLayout) itemView;
      layout.setPadding(Ui.dp(context, 16), Ui.dp(context, 14),
          Ui.dp(context, 16), Ui.dp(context, 14));
      layout.setBackground(Ui.ripple(context, 0xFFFFFFFF, 14));
      RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      params.setMargins(Ui.dp(context, 16), 0,
          Ui.dp(context, 16), Ui.dp(context, 8));
      layout.setLayoutParams(params);
      plate = Ui.text(layout, "", 17, Ui.INK, true);
      Ui.gap(layout, 4);
      recipient = Ui.text(layout, "", 14, Ui.INK, false);
      Ui.gap(layout, 4);
      time = Ui.text(layout, "", 12, Ui.MUTED, false);
      Ui.gap(layout, 8);
      // Fixed caption, made visible only in outstanding-amount mode.
      amountLabel = Ui.text(layout, "Sisa pembayaran", 13, Ui.MUTED, false);
      amount = Ui.text(layout, "", 22, Ui.GREEN, true);
      Ui.gap(layout, 6);
      reference = Ui.text(layout, "", 12, Ui.MUTED, false);
      Ui.gap(layout, 8);
      status = Ui.badge(context, "", Ui.MUTED, Ui.BG);
      layout.addView(status, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      // The card itself is the accessible element. Its text views are hidden below so the click
      // label set in onBindViewHolder is read instead.
      layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      for (TextView row : new TextView[] {
          plate, recipient, amount, amountLabel, time, status, reference
      }) {
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      }
    }
  }
}
