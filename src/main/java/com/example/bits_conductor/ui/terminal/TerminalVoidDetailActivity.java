/*
 * Lets the operator choose why a sale is being voided, then hands that choice to a PIN screen.
 * onCreate parses the sale JSON from the intent, shows its card, adds a note for multi-ticket
 * sales, and builds one tappable card per fixed reason. Tapping a card runs select, which restyles
 * every card, shows the free-text field only for "Other", and rechecks the Continue button through
 * reasonText. Typing in that field also rechecks the button. Continue opens the PIN screen with
 * the ticket details and reason, and only an OK result from it closes this screen with OK.
 */
package com.example.bits_conductor.ui.terminal;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.example.bits_conductor.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Choose-a-reason screen for voiding a sale. */
public class TerminalVoidDetailActivity extends TerminalScreenActivity {

    private static final String EXTRA_SALE = "sale";
    private static final String EXTRA_TRIP_NUMBER = "trip_number";

    /**
     * The sale travels as its JSON text and is parsed back in onCreate, so sale must not be null
     * here. The trip token key is the same literal read again when Continue is tapped.
     */
    public static Intent intent(Context context, String tripToken, String tripNumber, JSONObject sale) {
        return new Intent(context, TerminalVoidDetailActivity.class)
                .putExtra("terminal_trip_token", tripToken)
                .putExtra(EXTRA_TRIP_NUMBER, tripNumber)
                .putExtra(EXTRA_SALE, sale.toString());
    }

    /** Fixed void-reason list: stored text plus a short hint. */
    private static final String[][] REASONS = {
            {"Wrong destination", "Passenger is going somewhere else"},
            {"Wrong passenger type", "e.g. Regular instead of Senior / PWD / Student"},
            {"Wrong quantity", "Too many or too few tickets on it"},
            {"Wrong payment method", "Cash and QR mixed up"},
            {"Duplicate ticket", "Issued twice for the same passenger"},
            {"Other", "Type the reason"}};

    private JSONObject sale;
    /**
     * Filled in REASONS order; select walks it to restyle each card.
     */
    private final List<View> reasonCards = new ArrayList<>();
    private View otherLayout;
    private TextInputEditText otherInput;
    private MaterialButton continueButton;
    /**
     * Holds a REASONS title, not the typed text; it stays null until the first tap, which keeps
     * Continue disabled.
     */
    private String selectedReason = null;

    /** A successful PIN confirmation closes this screen with the same result. */
    private final ActivityResultLauncher<Intent> pinLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled PIN screen leaves this one open, so another reason can be picked.
                if (result.getResultCode() == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal_void_detail);

        // A missing or malformed sale extra ends the screen at once, and the return stops the rest
        // of setup from using a null sale.
        try {
            sale = new JSONObject(getIntent().getStringExtra(EXTRA_SALE));
        } catch (JSONException | NullPointerException e) {
            finish();
            return;
        }

        // Without a ticket_number the title reads "Void Ticket".
        setupHeader("Void " + sale.optString("ticket_number", "Ticket"),
                getIntent().getStringExtra(EXTRA_TRIP_NUMBER));

        FrameLayout cardHolder = findViewById(R.id.voidTicketCardHolder);
        cardHolder.addView(TerminalVoidActivity.saleCard(this, sale));

        // Quantity defaults to 1, which keeps the note hidden. For example, quantity 3 with
        // is_group true shows "All 3 passengers on it will be voided."
        int quantity = sale.optInt("quantity", 1);
        if (quantity > 1) {
            TextView note = findViewById(R.id.voidAllSeatsNote);
            String unit = sale.optBoolean("is_group", false) ? " passengers" : " tickets";
            note.setText("All " + quantity + unit + " on it will be voided.");
            note.setVisibility(View.VISIBLE);
        }

        LinearLayout reasons = findViewById(R.id.voidReasonContainer);
        for (String[] reason : REASONS) {
            View card = reasonCard(reason[0], reason[1]);
            // Each lambda captures its own row, so a card selects its own title.
            card.setOnClickListener(v -> select(reason[0]));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(8);
            reasons.addView(card, lp);
            reasonCards.add(card);
        }

        otherLayout = findViewById(R.id.voidOtherReasonLayout);
        otherInput = findViewById(R.id.voidOtherReasonInput);
        // Only afterTextChanged acts, so the button state follows each edit of the "Other" text.
        otherInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                updateContinue();
            }
        });

        continueButton = findViewById(R.id.voidContinueButton);
        continueButton.setOnClickListener(v -> {
            // This repeats the enable check in case a click arrives while the choice is
            // incomplete.
            String reason = reasonText();
            if (reason == null) {
                return;
            }
            // Missing fields fall back to ticket_id 0, an empty ticket number and fare 0.
            pinLauncher.launch(sameMode(TerminalPinActivity.voidIntent(this,
                    getIntent().getStringExtra("terminal_trip_token"),
                    getIntent().getStringExtra(EXTRA_TRIP_NUMBER),
                    sale.optInt("ticket_id"),
                    sale.optString("ticket_number", ""),
                    sale.optDouble("total_fare", 0),
                    reason)));
        });

        // Finishing without setResult returns the default RESULT_CANCELED to the caller.
        findViewById(R.id.voidCancelButton).setOnClickListener(v -> finish());
    }

    private View reasonCard(String title, String subtitle) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.pick_card_background);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setMinimumHeight(dp(60));
        // The title tag is what select compares against, so it must equal the REASONS title.
        card.setTag(title);

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_check_circle);
        // styleMark finds the check icon by this tag; renaming it breaks the lookup.
        mark.setTag("mark");
        LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(dp(24), dp(24));
        markLp.setMarginEnd(dp(14));
        card.addView(mark, markLp);

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column fill the space left after the icon.
        card.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(getColor(R.color.bits_text));
        titleView.setTextSize(15f);
        titleView.setTypeface(titleView.getTypeface(), android.graphics.Typeface.BOLD);
        texts.addView(titleView);

        TextView subtitleView = new TextView(this);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(getColor(R.color.bits_muted));
        subtitleView.setTextSize(12f);
        texts.addView(subtitleView);

        // Cards start unselected, with the border tint.
        styleMark(card, false);
        return card;
    }

    private void styleMark(View card, boolean selected) {
        // Setting the selected state lets the card background drawable change with the selection,
        // while the icon is tinted in code.
        card.setSelected(selected);
        ImageView mark = card.findViewWithTag("mark");
        mark.setImageTintList(ColorStateList.valueOf(getColor(
                selected ? R.color.bits_accent : R.color.bits_border)));
    }

    /**
     * Exactly one card ends up marked, because every other card is explicitly unmarked.
     */
    private void select(String reason) {
        selectedReason = reason;
        for (View card : reasonCards) {
            styleMark(card, reason.equals(card.getTag()));
        }
        // This must match the "Other" title in REASONS character for character.
        boolean other = "Other".equals(reason);
        otherLayout.setVisibility(other ? View.VISIBLE : View.GONE);
        if (other) {
            otherInput.requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(otherInput, InputMethodManager.SHOW_IMPLICIT);
            // Scroll down to the revealed field.
            findViewById(R.id.voidDetailScroll).post(() ->
                    ((ScrollView) findViewById(R.id.voidDetailScroll)).fullScroll(View.FOCUS_DOWN));
        }
        // This runs last so the button reflects both the new choice and any text already typed.
        updateContinue();
    }

    private void updateContinue() {
        continueButton.setEnabled(reasonText() != null);
    }

    /**
     * The reason text to store, or null while the choice is still incomplete
     * (nothing selected, or "Other" with nothing typed).
     */
    private String reasonText() {
        if (selectedReason == null) {
            return null;
        }
        // Fixed reasons are stored as their title alone.
        if (!"Other".equals(selectedReason)) {
            return selectedReason;
        }
        // Whitespace-only input counts as empty. For example, "  bus broke  " becomes "Other: bus
        // broke".
        String typed = otherInput.getText() != null
                ? otherInput.getText().toString().trim() : "";
        return TextUtils.isEmpty(typed) ? null : "Other: " + typed;
    }
}
