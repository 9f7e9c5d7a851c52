package com.example.bits_conductor.ui.common;

import java.util.Locale;

/**
 * Small decimal calculator state machine backing the shared bottom-sheet keypad.
 *
 * <p>Supports the four basic operators with left-to-right evaluation (no
 * precedence), consecutive binary ops (the running total folds as you go),
 * digit → operator → digit → =, decimal entry, backspace, clear, and a live
 * expression line ("12+3") above the running display ("3"). Divide by zero
 * surfaces as "Error" and resets on the next clear/digit. Output is kept to
 * six decimals with trailing zeros stripped.</p>
 *
 * <p>Pure Java — no Android dependencies.</p>
 */
public final class CalculatorEngine {

    /**
     * Counts digits only, not the dot. "0.12345678901" already holds 12 digits and takes no more.
     */
    private static final int MAX_DIGITS = 12;

    public static final String PLUS = "+";
    /**
     * U+2212, not the ASCII hyphen. endsWithOperator compares single characters against these
     * constants, so expr must only ever hold these four symbols.
     */
    public static final String MINUS = "−";
    public static final String TIMES = "×";
    public static final String DIVIDE = "÷";

    private final StringBuilder expr = new StringBuilder();
    private String current = "0";
    private double accumulator = 0d;
    private String pendingOp = null;
    private boolean freshInput = true;   // next digit starts a new number
    private boolean showedResult = false; // last key was "=" (next digit restarts)
    private boolean error = false;

    public String getDisplay() {
        return error ? "Error" : current;
    }

    /** The typed-so-far expression line shown above the result ("12+3"). */
    public String getExpression() {
        if (error) {
            return "";
        }
        if (showedResult) {
            return expr.toString();
        }
        // When freshInput is set, current still holds an operand that expr already contains. After
        // "12+", for example, the line reads "12+" and not "12+12".
        return expr.toString() + (freshInput ? "" : current);
    }

    public void inputDigit(String digit) {
        if (error) {
            clear();
        }
        if (showedResult) {
            startFreshExpression();
        }
        if (freshInput) {
            current = digit;
            freshInput = false;
            return;
        }
        if (current.equals("0")) {
            current = digit; // no leading zeros
            return;
        }
        // Digits beyond the limit are dropped silently.
        if (digitCount(current) < MAX_DIGITS) {
            current += digit;
        }
    }

    public void inputDot() {
        if (error) {
            clear();
        }
        if (showedResult) {
            startFreshExpression();
        }
        if (freshInput) {
            // A leading dot becomes "0." so the value always parses.
            current = "0.";
            freshInput = false;
            return;
        }
        if (!current.contains(".")) {
            current += ".";
        }
    }

    public void inputOperator(String op) {
        if (error) {
            // Operators are ignored while in error. Only a digit, dot, backspace or clear leaves
            // that state.
            return;
        }
        if (showedResult) {
            // Chain off the previous result: result op ... The accumulator still holds it
            // unrounded, so it is not read back from the display.
            expr.setLength(0);
            expr.append(current).append(op);
            pendingOp = op;
            freshInput = true;
            showedResult = false;
            return;
        }
        // With an empty expr this test is false. A first operator therefore folds the displayed
        // "0", giving "0+".
        if (freshInput && endsWithOperator()) {
            // Repeated operator with nothing in between: just swap the symbol.
            expr.setLength(expr.length() - 1);
            expr.append(op);
            pendingOp = op;
            return;
        }
        // Fold the pending operation into the accumulator, left to right.
        double value = parse(current);
        // Evaluation has no precedence: "2+3×4" folds to 5 at "×" and shows 20 at "=".
        if (pendingOp != null) {
            double result = apply(accumulator, value, pendingOp);
            // On divide by zero, expr and accumulator are left as they were. Only the error flag
            // changes what is shown.
            if (error) {
                return;
            }
            accumulator = result;
        } else {
            accumulator = value;
        }
        expr.append(current).append(op);
        pendingOp = op;
        freshInput = true;
    }

    public void evaluate() {
        if (error || pendingOp == null) {
            // A lone number followed by "=" does nothing.
            return;
        }
        if (freshInput) {
            // "5 + =" drops the dangling operator and shows the running total.
            if (endsWithOperator()) {
                expr.setLength(expr.length() - 1);
            }
            expr.append(" =");
            current = format(accumulator);
            pendingOp = null;
            showedResult = true;
            return;
        }
        double value = parse(current);
        double result = apply(accumulator, value, pendingOp);
        if (error) {
            return;
        }
        expr.append(current).append(" =");
        // format sets error when the result is too large or not finite. The display then reads
        // "Error" and the expression line goes blank.
        current = format(result);
        accumulator = result;
        pendingOp = null;
        showedResult = true;
    }

    public void backspace() {
        // After "=" or an error there is nothing to edit, so the whole expression is cleared.
        if (error || showedResult) {
            clear();
            return;
        }
        if (freshInput) {
            return; // right after an operator: nothing entered to delete
        }
        // "0." backspaces to "0". One more backspace restarts the number.
        if (current.length() <= 1) {
            current = "0";
            freshInput = true; // deleting the last digit starts the number afresh
        } else {
            current = current.substring(0, current.length() - 1);
        }
    }

    public void clear() {
        expr.setLength(0);
        current = "0";
        accumulator = 0d;
        pendingOp = null;
        freshInput = true;
        showedResult = false;
        error = false;
    }

    /**
     * Unlike clear(), this leaves error alone. Both callers have already cleared it.
     */
    private void startFreshExpression() {
        expr.setLength(0);
        accumulator = 0d;
        pendingOp = null;
        showedResult = false;
        current = "0";
        freshInput = true;
    }

    private boolean endsWithOperator() {
        if (expr.length() == 0) {
            return false;
        }
        // A one-character check is enough because every operator constant is a single character.
        String last = expr.substring(expr.length() - 1);
        return last.equals(PLUS) || last.equals(MINUS) || last.equals(TIMES) || last.equals(DIVIDE);
    }

    private double apply(double left, double right, String op) {
        switch (op) {
            case PLUS:
                return left + right;
            case MINUS:
                return left - right;
            case TIMES:
                return left * right;
            case DIVIDE:
                if (right == 0d) {
                    error = true;
                    return 0d;
                }
                return left / right;
            default:
                return right;
        }
    }

    private double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /** Clean six-decimal formatting: integral values have no trailing ".0". */
    private String format(double value) {
        // Anything at or above 1e15 in magnitude, plus NaN and infinity, becomes "Error". This
        // also sets the error flag, so the next digit or clear resets the engine.
        if (Double.isNaN(value) || Double.isInfinite(value) || Math.abs(value) >= 1e15d) {
            error = true;
            return "Error";
        }
        // Integral values print without a fraction: 6.0 becomes "6".
        if (value == Math.rint(value)) {
            return String.format(Locale.US, "%d", (long) value);
        }
        // 0.1+0.2 gives "0.300000", which becomes "0.3". 2÷3 gives "0.666667".
        String fixed = String.format(Locale.US, "%.6f", value);
        if (fixed.contains(".")) {
            fixed = fixed.replaceAll("0+$", "");
            fixed = fixed.replaceAll("\\.$", "");
        }
        return fixed;
    }

    private int digitCount(String s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                count++;
            }
        }
        return count;
    }
}
