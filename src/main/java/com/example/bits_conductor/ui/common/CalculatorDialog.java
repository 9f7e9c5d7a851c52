package com.example.bits_conductor.ui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.example.bits_conductor.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The shared calculator keypad bottom sheet (simple operators, evaluated left to
 * right: {@code + − × ÷ = . ⌫ C}).
 *
 * <p>
 * Hosts open it with {@link #show(Context)}. {@link #prewarm(Context)} builds
 * the keypad during main-thread idle time so the first open skips inflation;
 * otherwise the first use pays a one-time inflation cost.
 * </p>
 *
 * <p>
 * One sheet is kept per host Context; entries go away with the Context.
 * </p>
 */
public final class CalculatorDialog {

    /**
     * Keeps the dialog, its engine and the redraw step together so show() can reset and repaint a
     * cached sheet without inflating it again.
     */
    private static final class Built {
        final BottomSheetDialog dialog;
        final CalculatorEngine engine;
        final Runnable render;

        Built(BottomSheetDialog dialog, CalculatorEngine engine, Runnable render) {
            this.dialog = dialog;
            this.engine = engine;
            this.render = render;
        }
    }

    /** Hosts → their dedicated calculator sheet (entries vanish with the Context). */
    private static final Map<Context, Built> CACHE = new WeakHashMap<>();

    private CalculatorDialog() {
    }

    /**
     * Opens the calculator at full height on a fresh (empty) expression.
     */
    public static void show(Context context) {
        // The cached sheet keeps its engine state between opens. Clearing it and then rendering
        // makes every open start from an empty expression.
        Built built = get(context);
        built.engine.clear();
        built.render.run();
        // Set on every open, so the sheet opens at full height even if it was dragged before it
        // was dismissed.
        built.dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        built.dialog.show();
    }

    /**
     * Builds the keypad on an idle main-thread tick so a later tap skips the
     * inflation work.
     */
    public static void prewarm(Context context) {
        Looper.myQueue().addIdleHandler(() -> {
            // A finishing Activity is skipped because its sheet would never be shown. Contexts
            // that are not Activities are always built.
            if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                get(context);
            }
            // Returning false removes the idle handler after its first run.
            return false; // one-shot
        });
    }

    private static Built get(Context context) {
        Built cached = CACHE.get(context);
        if (cached != null) {
            return cached;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_calculator, null, false);
        CalculatorEngine engine = new CalculatorEngine();
        TextView expressionView = view.findViewById(R.id.calcExpression);
        TextView displayView = view.findViewById(R.id.calcDisplay);

        Runnable render = () -> {
            expressionView.setText(engine.getExpression());
            displayView.setText(engine.getDisplay());
        };
        // First paint shows "0" with an empty expression line, before any key is pressed.
        render.run();

        View.OnClickListener keyPress = v -> {
            // Keys are dispatched by their visible label, so relabelling a button in the layout
            // changes what it does.
            String key = ((TextView) v).getText().toString().trim();
            handleKey(engine, key);
            render.run();
        };
        // Walks nested groups. Only clickable TextViews become keys.
        wireKeys(view.findViewById(R.id.calcKeypad), keyPress);

        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        BottomSheetBehavior<?> behavior = dialog.getBehavior();
        // Dragging the sheet down closes it instead of leaving it at peek height.
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        view.findViewById(R.id.calcClose).setOnClickListener(v -> dialog.dismiss());
        // Create the dialog's window and views now so the first show() is fast.
        dialog.create();

        Built built = new Built(dialog, engine, render);
        CACHE.put(context, built);
        // The dialog holds its Context, so the weak key alone is never cleared: the entry is
        // dropped when the host is destroyed.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) CACHE.remove(context);
            });
        }
        return built;
    }

    private static void wireKeys(ViewGroup parent, View.OnClickListener listener) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                wireKeys((ViewGroup) child, listener);
            } else if (child instanceof TextView && child.isClickable()) {
                child.setOnClickListener(listener);
            }
        }
    }

    private static void handleKey(CalculatorEngine engine, String label) {
        switch (label) {
            case CalculatorEngine.TIMES:
            case "x":
            case "X":
            case "*":
                engine.inputOperator(CalculatorEngine.TIMES);
                break;
            case CalculatorEngine.DIVIDE:
            case "/":
                engine.inputOperator(CalculatorEngine.DIVIDE);
                break;
            case CalculatorEngine.PLUS:
                engine.inputOperator(CalculatorEngine.PLUS);
                break;
            case CalculatorEngine.MINUS:
            case "-":
                engine.inputOperator(CalculatorEngine.MINUS);
                break;
            case "=":
                engine.evaluate();
                break;
            case ".":
                engine.inputDot();
                break;
            case "⌫":
            case "DEL":
                engine.backspace();
                break;
            case "C":
                engine.clear();
                break;
            default:
                if (label.length() == 1 && Character.isDigit(label.charAt(0))) {
                    engine.inputDigit(label);
                }
                break;
        }
    }
}
