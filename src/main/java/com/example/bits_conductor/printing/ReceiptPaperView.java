package com.example.bits_conductor.printing;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.example.bits_conductor.R;

import java.util.List;

/**
 * The on-screen "paper" form of a receipt: the same 32-column text the printer gets
 * ({@link ReceiptFormatter#toDisplayText}), in a monospaced font sized so a full line fits the
 * width, on a paper background. Rule lines are drawn in the lighter rule colour.
 */
public final class ReceiptPaperView extends TextView {

    /** Characters on one printed line. */
    private static final int COLUMNS = 32;
    /** Largest text size, in sp, on a wide screen. */
    private static final float MAX_TEXT_SP = 14f;

    private final float maxTextPx;

    private ReceiptPaperView(Context context) {
        super(context);
        maxTextPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MAX_TEXT_SP,
                getResources().getDisplayMetrics());
    }

    /** A new parentless view of the receipt; its height wraps the text. */
    public static View render(Context context, List<ReceiptLine> lines) {
        ReceiptPaperView view = new ReceiptPaperView(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padH = Math.round(14 * density);
        int padV = Math.round(18 * density);
        view.setBackgroundResource(R.drawable.receipt_paper_background);
        view.setPadding(padH, padV, padH, padV);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextColor(context.getColor(R.color.receipt_ink));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, MAX_TEXT_SP);
        view.setIncludeFontPadding(false);
        view.setText(paperText(context, ReceiptFormatter.toDisplayText(lines)));
        return view;
    }

    private static CharSequence paperText(Context context, String text) {
        // The formatter ends every line with '\n'; the last one would only add a blank line.
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        SpannableString paper = new SpannableString(text);
        int rule = context.getColor(R.color.receipt_rule);
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            if (isRule(text.substring(start, end))) {
                paper.setSpan(new ForegroundColorSpan(rule), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = end + 1;
        }
        return paper;
    }

    /** A line made only of '-', '_' or '=' (dividers and the rules around totals). */
    private static boolean isRule(String line) {
        if (line.isEmpty()) {
            return false;
        }
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c != '-' && c != '_' && c != '=') {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size the text so one full line, plus a column of slack, fits the width; never past
        // MAX_TEXT_SP.
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && available > 0) {
            float charWidthPerPx = getPaint().measureText("M") / getTextSize();
            float size = Math.min(maxTextPx, available / ((COLUMNS + 1) * charWidthPerPx));
            if (Math.abs(size - getTextSize()) > 0.5f) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
