package com.example.bits_conductor.ui.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalculatorEngineTest {

    private static CalculatorEngine keys(String... keys) {
        CalculatorEngine e = new CalculatorEngine();
        for (String k : keys) {
            if (k.equals("=")) e.evaluate();
            else if (k.equals(".")) e.inputDot();
            else if (k.matches("\\d")) e.inputDigit(k);
            else e.inputOperator(k);
        }
        return e;
    }

    @Test
    public void foldsLeftToRightWithoutPrecedence() {
        CalculatorEngine e = keys("2", CalculatorEngine.PLUS, "3", CalculatorEngine.TIMES, "4", "=");
        assertEquals("20", e.getDisplay());
        assertEquals("2+3×4 =", e.getExpression());
    }

    @Test
    public void chainingOffAResultUsesItUnrounded() {
        assertEquals("1", keys("1", CalculatorEngine.DIVIDE, "3", "=", CalculatorEngine.TIMES, "3", "=").getDisplay());
    }

    @Test
    public void decimalsAreTrimmedAndDivisionByZeroIsAnError() {
        assertEquals("0.3", keys(".", "1", CalculatorEngine.PLUS, ".", "2", "=").getDisplay());
        CalculatorEngine e = keys("8", CalculatorEngine.DIVIDE, "0", "=");
        assertEquals("Error", e.getDisplay());
        e.inputDigit("7");
        assertEquals("7", e.getDisplay());
    }
}
