/*
 * Builds every screen from plain Android views created in code, using shared colour constants and
 * static helpers that each create a styled view and usually append it to a parent LinearLayout.
 * settingsPage installs the activity's content and returns the scrolling panel that later helpers
 * fill. card, section, text, gap, stat and detail are combined by dashboard and receipt into
 * larger blocks. Those two return the views the caller still has to update or fill: the
 * transported-weight text and the ReceiptContent status badge and payment card. PulsingPaidWeight
 * animates one highlighted block, and pagedList re-renders a list one page at a time with its own
 * page state.
 */
package id.valvaria.pemilik;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.function.BiConsumer;

final class Ui {
    /**
     * Colours are ARGB ints with full alpha (0xff prefix), shared by every helper so all screens
     * use one palette.
     */
    static final int BG = 0xfff4f6f3;
    static final int SOFT = 0xffe7f0e9;
    static final int INK = 0xff20372b;
    static final int MUTED = 0xff56685e;
    static final int LINE = 0xffdce5de;
    static final int GREEN = 0xff176548;
    static final int AMBER = 0xff855000;
    static final int AMBER_BG = 0xfffff0d5;
    static final int RED = 0xff9f332c;
    static final int BLUE = 0xff175b8f;
    static final int BLUE_BG = 0xffe8f2fb;

    private Ui() {
    }

    /**
     * Builds a column holding a back-button top bar and a weighted scroll area, replaces the
     * activity's content view with it, and returns the inner padded panel for the caller to fill.
     */
    static LinearLayout settingsPage(Activity activity, String title, Runnable back) {
        LinearLayout page = column(activity);
        page.setBackgroundColor(BG);
        // On API 30+ reads the systemBars insets; older releases use the per-side system window
        // inset getters. Insets are returned unconsumed, so child views still receive them.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
            view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        // The page pads itself with the system bar insets, so the window must not fit them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.getWindow().setDecorFitsSystemWindows(false);
        LinearLayout top = row(activity);
        page.addView(top);
        // The back button has a fixed 48x56 dp box, and the title takes all remaining width
        // through width 0 and weight 1.
        top.addView(iconButton(activity, R.drawable.ic_back, "Kembali", back), new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 56)));
        top.addView(label(activity, title, 20, INK, true), new LinearLayout.LayoutParams(0, -2, 1f));
        ScrollView scroll = new ScrollView(activity);
        // setFillViewport stretches the panel to at least the visible height even when its content
        // is shorter.
        scroll.setFillViewport(true);
        // Height 0 with weight 1 makes the scroll view fill the space under the top bar instead of
        // wrapping its content; -1 and -2 are MATCH_PARENT and WRAP_CONTENT throughout.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout panel = column(activity);
        panel.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 24));
        scroll.addView(panel);
        activity.setContentView(page);
        // Asks for a fresh insets pass now that the page is the content view, so the listener pads
        // it right away.
        page.requestApplyInsets();
        return panel;
    }

    /**
     * Multiplies by the display density and rounds to whole pixels, e.g. 16 dp at density 2.75
     * gives 44 px and 12 dp gives 33 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Keeps LinearLayout's default horizontal orientation and centres children vertically.
     */
    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * The radius argument is in dp and is converted to pixels before use.
     */
    static GradientDrawable shape(Context context, int fill, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    /**
     * The mask is an opaque white shape of the same radius, so the ripple stays inside the rounded
     * corners even when fill is 0 (transparent). The ripple colour is GREEN's RGB at alpha 0x24.
     */
    static Drawable ripple(Context context, int fill, int radius) {
        return new RippleDrawable(
                ColorStateList.valueOf(0x24176548),
                shape(context, fill, radius),
                shape(context, 0xffffffff, radius));
    }

    static TextView label(Context context, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Dropping font padding and adding a fixed 2 dp line spacing keeps text height predictable
        // for the dp gaps placed between labels.
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(context, 2), 1f);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * Creates a label in the panel's context and appends it at full width, returning it so callers
     * can change it later.
     */
    static TextView text(LinearLayout panel, String text, int sp, int color, boolean bold) {
        TextView view = label(panel.getContext(), text, sp, color, bold);
        panel.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * The spacer is 1 px wide and dp tall, so inside a vertical panel it adds only vertical space.
     */
    static void gap(LinearLayout panel, int dp) {
        panel.addView(new View(panel.getContext()), new LinearLayout.LayoutParams(1, dp(panel.getContext(), dp)));
    }

    /**
     * Appends a white card with 16 dp corners, 16 dp padding and a 12 dp bottom margin, then
     * returns it for the caller to fill.
     */
    static LinearLayout card(LinearLayout panel) {
        Context context = panel.getContext();
        LinearLayout card = column(context);
        card.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        card.setBackground(shape(context, 0xffffffff, 16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(context, 12);
        panel.addView(card, params);
        return card;
    }

    /**
     * Makes any view act as a button: it becomes clickable and focusable, its content description
     * is the action text, and accessibility services are told its class is Button so it is
     * announced as one.
     */
    static void click(View view, String action, Runnable click) {
        view.setClickable(true);
        view.setFocusable(true);
        view.setContentDescription(action);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        view.setOnClickListener(ignored -> click.run());
    }

    /**
     * Filled buttons get white text on GREEN, others GREEN text on SOFT. The 48 dp minimum height
     * keeps the touch target, while a zero minimum width lets weighted buttons shrink to their
     * share of a row.
     */
    static Button action(Context context, String text, boolean filled, Runnable click) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(filled ? 0xffffffff : GREEN);
        button.setBackground(ripple(context, filled ? GREEN : SOFT, 12));
        button.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        button.setMinHeight(dp(context, 48));
        button.setMinimumWidth(0);
        button.setOnClickListener(ignored -> click.run());
        return button;
    }

    static ImageButton iconButton(Context context, int resource, String description,
            Runnable click) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(resource);
        button.setImageTintList(ColorStateList.valueOf(GREEN));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        // Fill 0 is transparent, so only the press ripple is visible behind the icon.
        button.setBackground(ripple(context, 0, 12));
        button.setContentDescription(description);
        button.setOnClickListener(ignored -> click.run());
        return button;
    }

    /**
     * Each call appends one item with weight 1, so N calls split the bar's width equally. Icon and
     * label are hidden from accessibility, and click() then exposes the whole item as one button
     * named by text.
     */
    static void navigation(
            LinearLayout bar, String text, int icon, boolean selected, Runnable click) {
        Context context = bar.getContext();
        LinearLayout item = column(context);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(context, 2), dp(context, 8), dp(context, 2), dp(context, 8));
        item.setMinimumHeight(dp(context, 64));
        item.setBackground(ripple(context, selected ? SOFT : 0xffffffff, 14));
        item.setSelected(selected);
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(icon);
        iconView.setImageTintList(ColorStateList.valueOf(selected ? GREEN : MUTED));
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(iconView, new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));
        gap(item, 4);
        TextView label = label(context, text, 12, selected ? GREEN : MUTED, selected);
        label.setGravity(Gravity.CENTER);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(label, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
        params.setMargins(dp(context, 2), 0, dp(context, 2), 0);
        bar.addView(item, params);
        click(item, text, click);
    }

    /**
     * Draws a two-option toggle on a SOFT rounded track; the daily option is index 0 and the
     * monthly option is index 1.
     */
    static void segments(LinearLayout panel, boolean monthly, Runnable daily, Runnable month) {
        Context context = panel.getContext();
        LinearLayout segments = row(context);
        segments.setPadding(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4));
        segments.setBackground(shape(context, SOFT, 14));
        panel.addView(segments, new LinearLayout.LayoutParams(-1, -2));
        String[] labels = new String[] {"Harian", "Bulanan"};
        Runnable[] clicks = new Runnable[] {daily, month};
        for (int index = 0; index < 2; index++) {
            // Selects index 1 when monthly is true and index 0 otherwise, e.g. monthly false gives
            // false==false at index 0, so the daily segment is selected.
            boolean selected = (index == 1) == monthly;
            // Passing selected as filled gives the chosen segment white text and the other GREEN
            // text.
            Button segment = action(context, labels[index], selected, clicks[index]);
            segment.setSelected(selected);
            // Replaces action()'s background with GREEN or transparent and a 10 dp radius, which
            // sits inside the track's 14 dp corners and 4 dp padding.
            segment.setBackground(ripple(context, selected ? GREEN : 0, 10));
            segments.addView(segment, new LinearLayout.LayoutParams(0, -2, 1f));
        }
    }

    /**
     * A small bold 12 sp label on a rounded 8 dp coloured background.
     */
    static TextView badge(Context context, String text, int fg, int bg) {
        TextView view = label(context, text, 12, fg, true);
        view.setPadding(dp(context, 9), dp(context, 5), dp(context, 9), dp(context, 5));
        view.setBackground(shape(context, bg, 8));
        return view;
    }

    /**
     * Restyles an existing view, such as one from badge, in place by changing its text, text
     * colour and background fill, without creating a new view.
     */
    static void badgeStyle(TextView view, String text, int fg, int bg) {
        view.setText(text);
        view.setTextColor(fg);
        view.setBackground(shape(view.getContext(), bg, 8));
    }

    static void hero(LinearLayout panel, String eyebrow, String amount, String detail) {
        LinearLayout card = card(panel);
        card.setBackground(shape(card.getContext(), GREEN, 16));
        text(card, eyebrow, 14, 0xffe2eee5, false);
        gap(card, 8);
        text(card, amount, 32, 0xffffffff, true);
        gap(card, 8);
        text(card, detail, 12, 0xffe2eee5, false);
    }

    /**
     * Appends the period hero card and a summary card, and returns the transported-weight value
     * view so the caller can set that text later.
     */
    static TextView dashboard(LinearLayout panel, Domain.Summary summary, Runnable unpaid,
            String transported) {
        hero(panel, "Total pembelian", Domain.money(summary.purchases),
                summary.receiptCount + " nota selesai pada periode ini");
        LinearLayout card = card(panel);
        // The outstanding amount turns AMBER only when unpaidCount is above 0, otherwise INK.
        stat(card, "Sisa pembayaran periode ini", Domain.money(summary.outstanding),
                summary.unpaidCount > 0 ? AMBER : INK);
        gap(card, 4);
        text(card, summary.unpaidCount + " nota belum lunas pada periode ini", 13, MUTED, false);
        gap(card, 8);
        card.addView(action(panel.getContext(), "Lihat nota belum lunas · semua tanggal", false,
                unpaid), new LinearLayout.LayoutParams(-1, -2));
        View divider = new View(panel.getContext());
        divider.setBackgroundColor(LINE);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(panel.getContext(), 1));
        dividerParams.topMargin = dp(panel.getContext(), 16);
        dividerParams.bottomMargin = dp(panel.getContext(), 16);
        card.addView(divider, dividerParams);
        Context context = panel.getContext();
        Configuration configuration = context.getResources().getConfiguration();
        LinearLayout financial = column(context);
        LinearLayout weight = column(context);
        // Side-by-side columns only on wide screens with moderate font scaling.
        if (configuration.screenWidthDp >= 600 && configuration.fontScale <= 1.3f) {
            // For example 600 dp width at font scale 1.3 uses this branch, while 1.5 falls to the
            // stacked layout. Both columns have weight 1, so they split the width equally, with a
            // 16 dp margin after the left one.
            LinearLayout balance = row(context);
            balance.setGravity(Gravity.TOP);
            card.addView(balance, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -2, 1f);
            left.setMarginEnd(dp(context, 16));
            balance.addView(financial, left);
            balance.addView(weight, new LinearLayout.LayoutParams(0, -2, 1f));
        } else {
            // Narrow or large-font layout: the financial column sits above the weight column with
            // 12 dp between them.
            card.addView(financial, new LinearLayout.LayoutParams(-1, -2));
            gap(card, 12);
            card.addView(weight, new LinearLayout.LayoutParams(-1, -2));
        }
        stat(financial, "Total uang tunai keluar", Domain.money(summary.cashOut), INK);
        // The paid and net weight lines go inside the pulsing container, so only that part of the
        // weight column is highlighted.
        PulsingPaidWeight paidHighlight = new PulsingPaidWeight(context);
        weight.addView(paidHighlight, new LinearLayout.LayoutParams(-1, -2));
        stat(paidHighlight, "Berat dibayar", Domain.kg(summary.payableGrams), INK);
        gap(paidHighlight, 6);
        text(paidHighlight, "Berat bersih sebelum refraksi " + Domain.kg(summary.netGrams), 13, MUTED, false);
        gap(weight, 12);
        TextView transportedView = stat(weight, "Berat diangkut", transported, INK);
        gap(weight, 6);
        text(weight, "Neto 2 · perkiraan setelah refraksi 4%", 13, MUTED, false);
        return transportedView;
    }

    /**
     * Adds a muted 13 sp title, a 4 dp gap and a 23 sp bold value in the given colour, and returns
     * the value view.
     */
    private static TextView stat(LinearLayout panel, String title, String value, int color) {
        text(panel, title, 13, MUTED, false);
        gap(panel, 4);
        return text(panel, value, 23, color, true);
    }

    /**
     * Column whose rounded background pulses between two yellows, 250 ms each way and reversing
     * forever. It runs only while attached, in a visible window, shown and with system animators
     * enabled; otherwise it stays on the plain yellow.
     */
    private static final class PulsingPaidWeight extends LinearLayout {
        private static final int YELLOW = 0xfffff59d;
        private static final int BRIGHT_YELLOW = 0xffffeb3b;

        private final GradientDrawable highlight;
        private final ValueAnimator pulse;

        PulsingPaidWeight(Context context) {
            super(context);
            setOrientation(VERTICAL);
            int spacing = dp(context, 12);
            setPadding(spacing, spacing, spacing, spacing);
            highlight = shape(context, YELLOW, 12);
            setBackground(highlight);
            // ofArgb interpolates colour channels, and the update listener recolours the same
            // GradientDrawable used as the background, so no new drawable is made per frame.
            pulse = ValueAnimator.ofArgb(YELLOW, BRIGHT_YELLOW);
            pulse.setDuration(250L);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.addUpdateListener(animation -> highlight.setColor((Integer) animation.getAnimatedValue()));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Each attach or visibility callback re-checks every condition in updatePulse, so the
            // pulse starts and stops as the view comes and goes.
            updatePulse();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            updatePulse();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            updatePulse();
        }

        @Override
        protected void onDetachedFromWindow() {
            // The infinite animator is cancelled on detach so it stops updating the background,
            // which is also reset to the resting colour.
            pulse.cancel();
            highlight.setColor(YELLOW);
            super.onDetachedFromWindow();
        }

        private void updatePulse() {
            // pulse is null only if a callback runs before the constructor assigns it, for
            // instance from the superclass constructor, so that call is skipped.
            if (pulse == null) return;
            // areAnimatorsEnabled is false when system animations are turned off, which keeps the
            // background static in that case.
            if (!isAttachedToWindow() || getWindowVisibility() != VISIBLE || !isShown()
                    || !ValueAnimator.areAnimatorsEnabled()) {
                pulse.cancel();
                highlight.setColor(YELLOW);
            } else if (!pulse.isStarted()) {
                pulse.start();
            }
        }
    }

    /**
     * The 12 dp gap before each pair spaces out consecutive detail calls without extra code at the
     * call site.
     */
    static void detail(LinearLayout panel, String title, String value) {
        gap(panel, 12);
        text(panel, title, 12, MUTED, false);
        gap(panel, 4);
        text(panel, value, 17, INK, true);
    }

    /**
     * Appends a card titled in GREEN and returns it so details can be added below the title.
     */
    static LinearLayout section(LinearLayout panel, String title) {
        LinearLayout card = card(panel);
        text(card, title, 16, GREEN, true);
        gap(card, 4);
        return card;
    }

    /**
     * Views that receipt() leaves for the caller: the status badge, still showing its placeholder
     * text, and the payment card, which has only its title.
     */
    static final class ReceiptContent {
        final TextView status;
        final LinearLayout payment;

        ReceiptContent(TextView status, LinearLayout payment) {
            this.status = status;
            this.payment = payment;
        }
    }

    /**
     * Appends the main total card and then the vehicle, weighing, payment and staff sections, in
     * that order.
     */
    static ReceiptContent receipt(LinearLayout panel, Domain.Receipt receipt) {
        LinearLayout main = card(panel);
        text(main, receipt.no, 13, MUTED, true);
        gap(main, 12);
        text(main, "Total pembelian", 14, MUTED, false);
        gap(main, 4);
        text(main, Domain.money(receipt.total), 32, GREEN, true);
        gap(main, 12);
        TextView status = badge(panel.getContext(), "Memeriksa pembayaran…", MUTED, SOFT);
        main.addView(status);
        gap(main, 12);
        text(main, Domain.date(receipt.secondAt) + "\n" + Domain.clock(receipt.secondAt), 12, MUTED, false);
        LinearLayout vehicle = section(panel, "Kendaraan & penerima");
        detail(vehicle, "Plat kendaraan", receipt.plate);
        detail(vehicle, "Sopir", receipt.driver);
        detail(vehicle, "Penerima", receipt.recipient);
        detail(vehicle, "Usaha", receipt.businessName);
        LinearLayout weighing = section(panel, "Hasil timbang");
        // Mode "shuttle" lists the round count, with the shared-final prefix when sharedFinal() is
        // true. "direct" gets its own label, and any other mode, including null, gets the normal
        // label.
        detail(weighing, "Cara timbang",
                "shuttle".equals(receipt.mode)
                        ? (receipt.sharedFinal() ? "Langsiran Tara Akhir • " : "Langsiran • ") + receipt.roundCount + " putaran, satu nota"
                        : "direct".equals(receipt.mode)
                                ? "Berat bersih langsung"
                                : "Normal • berisi lalu kosong");
        // The gross row's label follows the same three-way split by mode, with direct checked
        // first here.
        detail(weighing, "direct".equals(receipt.mode)
                        ? "Berat bersih langsung"
                        : "shuttle".equals(receipt.mode)
                                ? "Total bruto seluruh putaran"
                                : "Timbang 1 / bruto",
                Domain.kg(receipt.gross));
        text(weighing, Domain.date(receipt.firstAt) + " • " + Domain.clock(receipt.firstAt), 12, MUTED, false);
        // Direct mode skips the tare row and second timestamp. For other modes, sharedFinal() is
        // checked before mode when choosing the tare label.
        if (!"direct".equals(receipt.mode)) {
            detail(weighing, receipt.sharedFinal() ? "Total alokasi tara bersama"
                    : "shuttle".equals(receipt.mode)
                    ? "Total tara seluruh putaran"
                    : "Timbang 2 / tara", Domain.kg(receipt.tare));
            text(weighing, Domain.date(receipt.secondAt) + " • " + Domain.clock(receipt.secondAt), 12, MUTED, false);
        }
        detail(weighing, "Netto", Domain.kg(receipt.net));
        // The deduction is shown after a minus sign, with the refraction rate in the label.
        detail(weighing, "Refraksi " + Domain.percent(receipt.bps), "− " + Domain.kg(receipt.deduction));
        detail(weighing, "Berat dibayar", Domain.kg(receipt.payable));
        detail(weighing, "Harga per kg", Domain.money(receipt.price));
        LinearLayout payment = section(panel, "Pembayaran");
        LinearLayout operation = section(panel, "Petugas");
        detail(operation, "Timbang pertama", receipt.staffFirst);
        detail(operation, "Timbang kedua", receipt.staffFinal);
        return new ReceiptContent(status, payment);
    }

    // Shows the items twenty per page, with previous/next controls when there is more than one page.
    static <T> void pagedList(LinearLayout panel, List<T> items, BiConsumer<LinearLayout, T> bind) {
        LinearLayout content = column(panel.getContext());
        panel.addView(content);
        // Single-element arrays let the lambdas change the current page and call the renderer
        // recursively, since lambdas capture only effectively final locals.
        final int[] page = new int[1];
        final Runnable[] view = new Runnable[1];
        view[0] = () -> {
            content.removeAllViews();
            // pageCount is really the last page index. For example, 45 items give 44/20 = 2, so
            // pages 0 to 2 are shown as "/ 3". With 0 items, -1/20 truncates to 0.
            int pageCount = Math.max(0, (items.size() - 1) / 20);
            // Pulls the page back to the last valid index if items got shorter between renders.
            page[0] = Math.min(page[0], pageCount);
            int start = page[0] * 20;
            // For example, page 2 of 45 items binds indices 40 to 44.
            int end = Math.min(items.size(), start + 20);
            for (int index = start; index < end; index++) bind.accept(content, items.get(index));
            // Paging text and controls appear only above 20 items, so exactly 20 items show one
            // page with no controls.
            if (items.size() > 20) {
                text(content, "Halaman " + (page[0] + 1) + " / " + (pageCount + 1)
                        + " • " + items.size() + " catatan", 12, MUTED, false);
                LinearLayout controls = row(content.getContext());
                content.addView(controls);
                // Previous appears only after the first page and next only before the last; on
                // middle pages both buttons share the row by equal weight.
                if (page[0] > 0) controls.addView(action(content.getContext(),
                        "Sebelumnya", false, () -> {
                            page[0]--;
                            view[0].run();
                        }), new LinearLayout.LayoutParams(0, -2, 1f));
                if (page[0] < pageCount) controls.addView(action(content.getContext(),
                        "Berikutnya", false, () -> {
                            page[0]++;
                            view[0].run();
                        }), new LinearLayout.LayoutParams(0, -2, 1f));
            }
        };
        // The first render shows page 0, since the int array starts at zero.
        view[0].run();
    }
}
