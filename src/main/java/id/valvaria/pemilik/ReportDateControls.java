/*
 * Adds a date control to a report layout: a button labelled with the date that opens a
 * DatePickerDialog, and, for daily reports, previous and next arrows around it. Every control only
 * passes the new date to the callback. The date is captured when the control is built, so the
 * label changes only if the caller adds the control again.
 */
package id.valvaria.pemilik;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.Button;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

final class ReportDateControls {
  private ReportDateControls() {}

  static void add(LinearLayout parent, LocalDate date, boolean monthly,
      Consumer<LocalDate> callback) {
    Context context = parent.getContext();
    Ui.gap(parent, 8);
    // Monthly reports show the period label; daily reports show a "d MMM yyyy" date formatted in
    // the Domain.ID locale.
    String label = (monthly ? Domain.Period.month(date) : Domain.Period.day(date)).label;
    String visibleDate = monthly
        ? label : date.format(DateTimeFormatter.ofPattern(
            "d MMM yyyy", Domain.ID));
    Button picker = Ui.action(context, visibleDate, false, () -> {
      DatePickerDialog dialog = new DatePickerDialog(context,
          (view, year, month, day) -> callback.accept(LocalDate.of(year, month + 1, day)),
          date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
      dialog.show();
    });
    picker.setContentDescription("Pilih tanggal: " + label);
    picker.setCompoundDrawablesRelativeWithIntrinsicBounds(
        R.drawable.ic_calendar, 0, 0, 0);
    picker.setCompoundDrawableTintList(
        ColorStateList.valueOf(Ui.GREEN));
    picker.setCompoundDrawablePadding(Ui.dp(context, 8));
    if (monthly) {
      // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. In monthly mode the picker spans the full
      // width with no day arrows, yet the callback still receives the exact day picked.
      parent.addView(picker, new LinearLayout.LayoutParams(-1, -2));
      return;
    }
    LinearLayout controls = Ui.row(context);
    parent.addView(controls, new LinearLayout.LayoutParams(-1, -2));
    Button previous = Ui.action(context, "‹", false, () ->
        callback.accept(Domain.adjacentDay(date, -1)));
    previous.setContentDescription("Lihat hari sebelumnya");
    previous.setTextSize(22);
    Button next = Ui.action(context, "›", false, () ->
        callback.accept(Domain.adjacentDay(date, 1)));
    next.setContentDescription("Lihat hari berikutnya");
    next.setTextSize(22);
    // The arrows are fixed at 48 dp wide, while the picker's weight of 1 takes the remaining width
    // between them.
    int button = Ui.dp(context, 48);
    LinearLayout.LayoutParams center = new LinearLayout.LayoutParams(
        0, -2, 1);
    center.setMarginStart(Ui.dp(context, 4));
    center.setMarginEnd(Ui.dp(context, 4));
    controls.addView(previous, new LinearLayout.LayoutParams(button, -2));
    controls.addView(picker, center);
    controls.addView(next, new LinearLayout.LayoutParams(button, -2));
  }
}
